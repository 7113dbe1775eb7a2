package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.annotation.KeyField;

/**
 * Custom hash routers provide a means for an incoming method call to be
 * directed to a named partition. Applications must define a custom
 * router implementing each of the methods described below, allowing the
 * distributed router framework to otherwise create, configure and maintain
 * custom routers on all participating engines.
 * <p>
 * Applications must create custom routers using the router builder
 * utility application. Applications then create instances of these
 * custom routers using the framework router builder.
 */
public abstract class HashRouter extends PartitionedGroupRouter {

    /**
     * Constructor. All instances of this class must provide a public constructor
     * that accepts a single String argument and performs no actions.
     * <p>
     * A key field that should be of type {@code String} and contain the router name
     * must be identified in the constructor.
     * 
     * @param routerName name of the router, never null
     */
    protected HashRouter(@KeyField(fieldName="m_routerName")String routerName) {
        super(routerName);
    }

    /**
     * Constructor
     * @param routerName the name of the router that is being created
     * @param partitionNames an array of the names of the partitions available to be routed to.
     */
    protected HashRouter(@KeyField(fieldName="m_routerName")String routerName, String[] partitionNames) {
        super(routerName);
    }


    /**
     * Select an explicit partition from an array of partition names. The method performs
     * calculations based on the order of the partitions.
     * @param keyId Numeric id used to select a partition
     * @return Name of the selected partition
     */
    public String getPartition(int keyId) {
        // floorMod keeps the index in range for negative keys. With 4 partitions, keyId 10 gives 2
        // and keyId -1 gives 3. An empty partition array throws ArithmeticException. m_partitions
        // is null until configure has run.
        int pidx = Math.floorMod(keyId, this.m_partitions.length);
        assert (pidx < this.m_partitions.length);
        return m_partitions[pidx];
    }

    @Override
    public String getRouterType() {
        return "HashRouter";
    }

    /**
     * Forward a request to the partition selected by the given key.
     * 
     * @param requestType type of request to send: asynchronous or synchronous
     * @param keyId Numeric key which will be hashed to find a partition to forward it to
     * @param xml request payload
     */
    public void sendRequest(RequestType requestType, int keyId, byte[] xml) {
        // The same keyId always maps to the same partition, as long as the partition array and its
        // order stay unchanged.
        sendRequest(requestType, getPartition(keyId), xml);
    }
}
