// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

/**
 * The operation must run on the partition's active node.
 */
public class NotActiveNode extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public NotActiveNode(String message) {
        super(message);
    }
}
