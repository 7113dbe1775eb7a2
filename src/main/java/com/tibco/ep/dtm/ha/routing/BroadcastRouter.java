package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Shutdown;
import com.kabira.platform.annotation.KeyField;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast Routers provide a means for an incoming method call to be sent to
 * all participating nodes utilizing the routing framework. A Broadcast router
 * keeps its list of nodes up to date based on <code>
 * com.kabira.platform.highavailability.NodeNotifier</code> triggers. When an additional node becomes
 * active it is added to the list, and when any node becomes unavailable it is
 * removed from the list. Requests are sent through the <code>NodeDispatcher</code>
 * of each listed node.
 * <p>
 * Note: A failed request to a node is only logged; it is <b>not</b> re-routed to another node.
 */
public abstract class BroadcastRouter extends Router implements DeleteTrigger{
    final static Logger m_logger = LoggerFactory.getLogger(BroadcastRouter.class);


    /**
     * Keeps m_router.m_nodes in step with cluster membership. Both callbacks build a new array and
     * swap it in rather than editing the old one. A sendRequest loop already running keeps
     * iterating its own array.
     */
    private static class NodeNotifier extends com.kabira.platform.highavailability.NodeNotifier {
        BroadcastRouter m_router;
        NodeNotifier(BroadcastRouter router){
            m_router = router;
        }
        @Override
        public void active(String remoteNode) {
            ArrayList<String> nodes = new ArrayList<String>(Arrays.asList(m_router.m_nodes));
            nodes.add(remoteNode);
            m_router.m_nodes = nodes.toArray(new String[0]);
        }
        @Override
        public void unavailable(String remoteNode) {
            ArrayList<String> nodes = new ArrayList<String>(Arrays.asList(m_router.m_nodes));
            // remove(Object) drops only the first matching entry. A name not in the list leaves it
            // unchanged.
            nodes.remove(remoteNode);
            m_router.m_nodes = nodes.toArray(new String[0]);
        }
    }

    /**
     * One slot, filled with the local node name in the constructor, so the local node is a
     * broadcast target from the start.
     */
    private String[] m_nodes = new String[1];
    private NodeNotifier m_nodeNotifier;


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
    protected BroadcastRouter(@KeyField(fieldName="m_routerName") String routerName) {
        super(routerName);
        m_nodes[0] = System.getProperty("com.kabira.platform.node.name");
        m_nodeNotifier = new NodeNotifier(this);

        // The notifier is deleted when the engine shuts down, even if this router is never
        // deleted.
        Shutdown.deleteOnExit(m_nodeNotifier);
    }

    @Override
    public void uponDelete() {
        // The shutdown hook may already have deleted the notifier. The isEmpty check avoids
        // deleting it a second time.
        if(!ManagedObject.isEmpty(m_nodeNotifier))
            ManagedObject.delete(m_nodeNotifier);
    }

    /**
     * Since Broadcast routers send the same message to all participating nodes, message will be 
     * broadcast to all participating nodes irrespective of the namePrefix(targetName) passed to sendRequest in the router proxy
     */
    @Override
    public String getRouterType() {
        return "Broadcast";
    }

    /**
     * Message will be sent to all participating nodes irrespective of the namePrefix(targetName) parameter passed in
     * 
     * {@inheritDoc}
     */
    @Override
    public void sendRequest(RequestType requestType, String namePrefix, byte[] buffer) {
        sendRequest(requestType, buffer);        
    }

    public void sendRequest(RequestType requestType, byte[] buffer) {
        // Only ResourceUnavailableException is caught per node. Any other exception ends the loop,
        // and the remaining nodes get nothing.
        for(String nodeName: m_nodes){
            try{
                final NodeDispatcher disp = NodeDispatcher.get(m_routerName, nodeName);
                sendRequest(requestType, disp, buffer);
            }
            catch(ResourceUnavailableException ex){
                // log and continue with the remaining nodes
                m_logger.warn("Broadcast request to node {} failed", nodeName, ex);
            }
        }
    }
}
