// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * Order of query results by the key's fields.
 */
public enum KeyOrderedBy {
    /** Smallest first. */
    ASCENDING,
    /** Largest first. */
    DESCENDING
}
