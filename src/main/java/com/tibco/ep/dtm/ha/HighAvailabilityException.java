package com.tibco.ep.dtm.ha;

/**
 * Checked exception reported by the high-availability configuration and administration classes.
 */
public class HighAvailabilityException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param message describing the failure
     */
    public HighAvailabilityException(String message) {
        super(message);
    }
}
