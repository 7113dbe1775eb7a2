// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.switchconfig;

/**
 * Configuration is not valid.
 */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Creates the exception.
     * @param message the message
     * @param cause the cause
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
