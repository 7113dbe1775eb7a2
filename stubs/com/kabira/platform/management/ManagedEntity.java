// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.management;

/**
 * The kinds of entity a management target manages.
 */
public enum ManagedEntity {
    /** Availability zones. */
    AVAILABILITY_ZONE,
    /** Partitions. */
    PARTITIONS,
    /** Operators. */
    OPERATORS
}
