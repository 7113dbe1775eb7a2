package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.annotation.KeyField;

/**
 * Custom node routers provide a means for an incoming method call to be
 * directed to a named node in the cluster. Applications must define a custom
 * router implementing each of the methods described below, allowing the
 * distributed router framework to otherwise create, configure and maintain
 * custom routers on all participating engines.
 * 
 * <p>Applications must create custom routers using the router builder
 * utility application. Applications then create instances of these
 * custom routers using the framework router builder.
 * 
 */

public abstract class NodeRouter extends Router {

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
    protected NodeRouter(@KeyField(fieldName="m_routerName")String routerName) {
        super(routerName); 
    }


    /**
     * Set up the node router to receive requests.
     */
    @Override
    public void configure() {
        // Base configuration runs first, then the local node dispatcher is created. Once configure
        // returns, other nodes can find this node through NodeDispatcher.get.
        super.configure();
        NodeDispatcher.initialize();
    }


    /**
     * Provides a user friendly name for this router type.
     */
    @Override
    public String getRouterType() {
        return "Custom Node";
    }

    /**
     * Forward a request to another node.
     * 
     * @param requestType type of request to send: asynchronous or synchronous
     * @param nodeName Node name target for the request
     * @param xml request payload
     */
    @Override
    public void sendRequest(RequestType requestType, String nodeName, byte[] xml) {
        // Throws ResourceUnavailableException when nodeName has no dispatcher. Nothing is retried
        // or re-routed here.
        final NodeDispatcher disp = NodeDispatcher.get(this.m_routerName,nodeName);
        sendRequest(requestType, disp, xml);
    }
}
