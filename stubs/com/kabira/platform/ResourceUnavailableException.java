// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * A resource (router, partition, ...) can't be used now.
 */
public class ResourceUnavailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     */
    public ResourceUnavailableException(String message) {
        super(message);
    }
}
