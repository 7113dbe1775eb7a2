// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * Lock taken on objects a query returns (accepted, changes nothing).
 */
public enum LockMode {
    /** No lock. */
    NOLOCK,
    /** Shared lock. */
    READLOCK,
    /** Exclusive lock. */
    WRITELOCK
}
