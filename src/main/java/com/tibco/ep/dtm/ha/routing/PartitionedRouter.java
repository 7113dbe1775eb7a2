package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.annotation.KeyField;

/**
 * Custom partitioned routers provide a means for an incoming method call to be
 * directed to a named partition. Applications must define a custom router
 * implementing each of the methods described below, allowing the distributed
 * router framework to otherwise create, configure and maintain custom routers
 * on all participating participants.
 * <p>
 * Applications must create custom routers using the router builder utility
 * application. Applications then create instances of these custom routers
 * using the framework router builder.
 * 
 */

public abstract class PartitionedRouter extends Router {

    /**
     * Constructor. All instances of this class must provide a public constructor
     * that accepts a single String argument and performs no actions.
     * 
     * <p>A key field that should be of type {@code String} and in which the
     * framework will place the name of the router must be identified in the
     * constructor.</p>
     * 
     * @param routerName
     */
    protected PartitionedRouter(@KeyField(fieldName="m_routerName") String routerName) {
        super(routerName);
    }

    @Override
    public String getRouterType() {
        // This is a type label only. This router keeps no partition list of its own.
        return "Custom Partitioned";
    }

    /**
     * Forward a request to another named partition.
     * 
     * @param requestType type of request to send: asynchronous or synchronous
     * @param partitionName Name of partition that should process the request
     * @param xml request payload
     */
    @Override
    public void sendRequest(RequestType requestType, String partitionName, byte[] xml) {
        // Any partition name is accepted. Its dispatcher is created on first use, without checking
        // any configured list.
        final PartitionDispatcher disp = PartitionDispatcher.get(partitionName);
        sendRequest(requestType, disp, xml);
    }
}
