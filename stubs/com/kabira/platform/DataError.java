// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * A type is unknown or not managed, or an object can't be made.
 */
public class DataError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public DataError(String message) {
        super(message);
    }
}
