// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * A key name is not declared by a type.
 */
public class KeyUnknownKeyNameError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public KeyUnknownKeyNameError(String message) {
        super(message);
    }
}
