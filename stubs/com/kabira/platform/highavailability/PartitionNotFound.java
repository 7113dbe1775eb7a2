// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

/**
 * A partition name is not defined.
 */
public class PartitionNotFound extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public PartitionNotFound(String message) {
        super(message);
    }
}
