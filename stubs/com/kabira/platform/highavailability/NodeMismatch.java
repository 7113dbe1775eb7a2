// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

/**
 * The partition's node list does not match.
 */
public class NodeMismatch extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public NodeMismatch(String message) {
        super(message);
    }
}
