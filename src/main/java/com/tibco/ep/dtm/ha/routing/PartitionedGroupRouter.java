package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.annotation.KeyField;

/**
 * Custom routers provide a means for an incoming method call to be directed
 * to a named partition. Applications must define a custom router
 * implementing each of the methods described below, allowing the distributed
 * router framework to otherwise create, configure and maintain custom
 * routers on all participating participants.
 * 
 * <p>Applications must create custom routers using the router builder utility
 * application. Applications then create instances of these custom routers
 * using the framework router builder.
 */
public abstract class PartitionedGroupRouter extends Router {
    
    /**
     * The name of the availability zone that this router belongs to.
     */
    private String m_availabilityZoneName;

    /**
     * The names of the partitions that this router can route to. This is set in the configure method.
     */
    protected String[] m_partitions;

    /**
     * 
     * @param availabilityZoneName Name of availability zone on partition engines that will be handling the requests
     * @param partitionNames names of the partitions that this router can route to
     */
    public void configure(String availabilityZoneName, String[] partitionNames) {
        // The fields are set before configure() so that any override run from it already sees the
        // zone and the partitions.
        m_availabilityZoneName = availabilityZoneName;
        // The caller's array is stored as is, not copied, so later changes to it change routing.
        // Until this runs, m_partitions is null.
        m_partitions = partitionNames;
        configure();
    }

    /**
     * Constructor. All instances of this class must provide a public constructor
     * that accepts a single String argument and performs no actions.
     * 
     * <p>A key field that should be of type {@code String} and in which the
     * framework will place the name of the router must be identified in the
     * constructor.
     * 
     * @param routerName
     */
    protected PartitionedGroupRouter(@KeyField(fieldName = "m_routerName") String routerName) {
        super(routerName);
    }

    /**
     * Get the availability zone (on the partition engine) that the custom router is configured with
     */
    @Override
    public String getRouterAvailabilityZone() {
        return m_availabilityZoneName;
    }


    /**
     * Get the array of partition names (previously set in the configure method).
     */
    public String[] getPartitionNames() {
        // Returns the stored array itself. Changing its contents changes the partitions this
        // router uses.
        return m_partitions;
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
        // The dispatcher is fetched or created on each call. Any partition name gets a dispatcher,
        // even one not listed in m_partitions.
        final PartitionDispatcher disp = PartitionDispatcher.get(partitionName);
        sendRequest(requestType, disp, xml);
    }
}
