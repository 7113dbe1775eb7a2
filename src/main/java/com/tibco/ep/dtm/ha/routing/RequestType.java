package com.tibco.ep.dtm.ha.routing;

/**
 * The request types that can be sent to another engine.
 */
public enum RequestType {
    /**
     * A synchronous request; the calling thread blocks on the
     * invocation of the request.
     */
    SYNCHRONOUS,
    /**
     * An asynchronous request; the calling thread does not block
     * on the invocation of the request.
     */
    ASYNCHRONOUS
}
