package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends the Dispatcher class and provides a means to route
 * requests to a node. It is used by broadcast and custom node routers.
 * One <code>NodeDispatcher</code> object exists per node; these objects
 * are held in a shared memory cache.
 */
@Key(name=NodeDispatcher.KEY_NAME, fields={"m_nodeName"}, unique=true, ordered=true)
public class NodeDispatcher extends Dispatcher {
    // Unique key on m_nodeName: at most one dispatcher exists per node name.
    static final String KEY_NAME = "ByNodeName";
    private static final String CACHE_NAME = "Distributed Router Node Dispatching";
    static final Logger m_logger = LoggerFactory.getLogger(NodeDispatcher.class);
    
    protected final String m_nodeName;
    
    private static class NodeNotifier extends com.kabira.platform.highavailability.NodeNotifier {

        @Override public void active(String remoteNode) {}
        /**
         * When a node goes away, its dispatcher is flushed from this engine's cache. A later
         * lookup then does not use the cached copy.
         */
        @Override public void unavailable(String remoteNode) {
            // flush NodeDispatcher
            m_logger.debug("node {} unavailable, checking cache on engine {}", remoteNode, System.getProperty("com.kabira.platform.engine.name"));
            final KeyManager<NodeDispatcher> km = new KeyManager<NodeDispatcher>();
            final KeyQuery<NodeDispatcher> kq = km.createKeyQuery(NodeDispatcher.class,NodeDispatcher.KEY_NAME);
            final KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_nodeName", remoteNode);
            kq.defineQuery(fvl);
            // The key is unique, so this gives one result or null. Null means nothing for that
            // node is held here.
            NodeDispatcher nd = kq.getSingleResult(LockMode.WRITELOCK);
            if(null != nd){
                m_logger.debug("flushing node instance from shared memory");
                CacheManager.CacheFlusher.flush(nd);
            }
        }
    }

    // Each construction also creates a NodeNotifier, so every dispatcher created adds one more
    // notifier.
    NodeDispatcher(@KeyField(fieldName="m_nodeName") String nodeName) {
        m_nodeName = nodeName;
        // register a notifier that flushes stale dispatchers
        new NodeNotifier();
    }

    /**
     * Get dispatcher for node nodeName.
     * 
     * @param routerName
     * @param nodeName
     * @return NodeDispatcher for given node
     * @throws ResourceUnavailableException if no dispatcher exists for the node
     */
    static NodeDispatcher get(final String routerName, final String nodeName) {
        final KeyManager<NodeDispatcher> km = new KeyManager<NodeDispatcher>();
        final KeyQuery<NodeDispatcher> kq = km.createKeyQuery(NodeDispatcher.class, KEY_NAME);
        final KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_nodeName", nodeName);
        // Define key query, scoped to the target node with distribution auditing
        final QueryScope qs = new QueryScope(new String[] { nodeName } );
        qs.setAuditMode(QueryScope.AuditMode.AUDIT_DISTRIBUTION);
        kq.setQueryScope(qs);
        kq.defineQuery(fvl);
        NodeDispatcher disp = kq.getSingleResult(LockMode.READLOCK);
        // Null means NodeDispatcher.initialize has not run on that node, for example because no
        // NodeRouter was configured there.
        if (disp == null){
            throw new ResourceUnavailableException("Could not find dispatcher for router " + routerName + 
                    " on node " + nodeName + ", make sure that routing configuration has been activated on that node.");
        }
        return disp;
    }

    /**
     * Initialize the cache that holds NodeDispatcher instances and create the
     * dispatcher for the local node.
     */
    public static void initialize() {
        NodeDispatcher.m_logger.debug("Initializing NodeDispatcher resources for this JVM");
        CacheManager.Cache cache = CacheManager.getOrCreateCache(CACHE_NAME);
        cache.addClass(NodeDispatcher.class);
        cache.setSizePercent(100);
        // Create the node dispatcher for this node
        String localNode = System.getProperty("com.kabira.platform.node.name");
        final KeyManager<NodeDispatcher> km = new KeyManager<NodeDispatcher>();
        final KeyQuery<NodeDispatcher> kq = km.createKeyQuery(NodeDispatcher.class, KEY_NAME);
        final KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_nodeName", localNode);
        // Define key query
        kq.defineQuery(fvl);
        // Get or create NodeDispatcher for the local node
        final NodeDispatcher nodeDispatcher = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        assert(null != nodeDispatcher);
    }
}
