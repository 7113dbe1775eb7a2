// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.tibco.ep.dtm.management;

/**
 * The type of a column in a management command's output.
 */
public enum ColumnType {
    /** Text. */
    STRING,
    /** true or false. */
    BOOLEAN,
    /** A whole number. */
    LONG,
    /** A point in time. */
    TIMESTAMP
}
