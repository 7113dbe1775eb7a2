package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.KeyField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Round Robin router provides a means for an incoming method call to be
 * directed to a partition in a round robin dispatched manner.
 * The dispatch algorithm simply cycles through the configured partition
 * names, selecting each partition in turn.
 * 
 * A list of partitions that this router is able to route to must be provided when it is configured.
 */
public abstract class RoundRobinRouter extends PartitionedGroupRouter {
    final static Logger m_logger = LoggerFactory.getLogger(RoundRobinRouter.class);

    private static class Selector {
        int index = 0;
    }

    /**
     * Selector provides a means for the router to maintain a dispatch index.
     * It is held by reference and created on first use.
     */
    @ByReference
    private Selector m_selector;
    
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
    protected RoundRobinRouter(@KeyField(fieldName="m_routerName")String routerName) {
        super(routerName);
        // Left null here; getPartition creates the selector on its first call.
        m_selector = null;
        m_logger.debug("RoundRobinRouter created on engine {}", System.getProperty("com.kabira.platform.engine.name"));
    }

    /**
     * Constructor
     */
    protected RoundRobinRouter(@KeyField(fieldName="m_routerName")String routerName, String[] partitions) {
        super(routerName);
    }

    /**
     * Select a partition from an array of partition names. The method performs
     * round-robin calculations based on the order of the partitions.
     * @return Name of the selected partition
     */
    public String getPartition() {
        Selector selector = m_selector;

        // The constructor leaves m_selector null, so create the selector on first use
        if (selector == null) selector = new Selector();

        // configure must have supplied at least one partition. With an empty array, the index
        // lookup throws.
        assert(selector.index < this.m_partitions.length);
        String partitionName = m_partitions[selector.index];
        // The index cycles through the array. With 3 partitions, successive calls return indices
        // 0, 1, 2, 0, 1, and so on.
        ++selector.index;
        if (selector.index >= this.m_partitions.length){
            selector.index = 0;
        }

        // Keep the selector if none has been stored yet
        if (m_selector == null){
            m_logger.debug("RoundRobinRouter Selector created on engine {}", System.getProperty("com.kabira.platform.engine.name"));
            m_selector = selector;
        }
        return partitionName;
    }

    @Override
    public String getRouterType() {
        return "Round Robin";
    }

    /**
     * Forward a request to the next partition. 
     * 
     * @param requestType type of request to send: asynchronous or synchronous
     * @param xml request payload
     */
    public void sendRequest(RequestType requestType, byte[] xml) {
        this.sendRequest(requestType, getPartition(), xml);
    }
}
