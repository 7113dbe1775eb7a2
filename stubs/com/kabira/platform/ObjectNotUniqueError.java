// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * Unique key values are already held by an object of another class.
 */
public class ObjectNotUniqueError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public ObjectNotUniqueError(String message) {
        super(message);
    }
}
