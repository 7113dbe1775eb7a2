/*
 * Tracks which cluster nodes are running and prompts every ClusterNotifier to re-evaluate when
 * that changes. active and unavailable override NodeNotifier callbacks and hand the remote node
 * name to addNode, which waits until that node's ClusterNode record can be read from it, or to
 * removeNode, which deletes the record. Both then call invokeNotifier on each ClusterNotifier in
 * the extent. Creating the notifier sets up a cache for ClusterNode and registers the local node.
 */
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.NodeNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Key(name = ClusterNodeNotifier.BYNAME_KEY_NAME, fields = ClusterNodeNotifier.NAME_FIELD_NAME, unique = true)
public class ClusterNodeNotifier extends NodeNotifier
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterNodeNotifier.class);
    private final String name;

    static final String CLUSTER_NAME = "Cluster";
    private static final String NODENAME = System.getProperty("com.kabira.platform.node.name");
    static final String NAME_FIELD_NAME = "name";
    static final String BYNAME_KEY_NAME = "ByName";

    /**
     * Adds ClusterNode to a cache sized at 100 percent, then registers the local node under
     * CLUSTER_NAME with the current time.
     */
    ClusterNodeNotifier(@KeyField(fieldName = NAME_FIELD_NAME)
            String name)
    {
        this.name = name;
        CacheManager.Cache cache = CacheManager.getOrCreateCache("Cluster node notifier");
        cache.setSizePercent(100);
        cache.addClass(ClusterNode.class);
        ClusterNode.getOrCreate(ClusterNodeNotifier.CLUSTER_NAME, NODENAME);
    }

    /**
     * Only one notifier exists, keyed by the fixed CLUSTER_NAME; ClusterNotifier's constructor
     * calls this, so creating a ClusterNotifier also creates the notifier and local node record if
     * they are absent.
     */
    static ClusterNodeNotifier getOrCreate()
    {
        final KeyManager<ClusterNodeNotifier> keyManager = new KeyManager<ClusterNodeNotifier>();
        final KeyQuery<ClusterNodeNotifier> keyQuery = keyManager.createKeyQuery(ClusterNodeNotifier.class, BYNAME_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(NAME_FIELD_NAME, CLUSTER_NAME);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    @Override
    public void active(String remoteNode)
    {
        LOGGER.debug("ClusterNodeNotifier: active " + remoteNode);
        addNode(remoteNode);
    }

    @Override
    public void unavailable(String remoteNode)
    {
        LOGGER.debug("ClusterNodeNotifier: unavailable " + remoteNode);
        removeNode(remoteNode);
    }

    /**
     * The local node's record is created here if missing, while a remote node's record is only
     * read from that node, and notifiers run only once it is found.
     */
    @Asynchronous
    private void addNode(String remoteNode)
    {
        ClusterNode node;
        if (remoteNode.equals(NODENAME))
        {
            node = ClusterNode.getOrCreate(CLUSTER_NAME, remoteNode);
        }
        else
        {
            node = ClusterNode.get(CLUSTER_NAME, remoteNode, true);
        }
        if (node != null)
        {
            invokeNotifiers();
        }
        else
        {
            // Remote node not yet visible, retry after a short wait
            try
            {
                // Waits 200 ms and tries again until the remote record appears. An interrupt ends
                // the retries.
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
            addNode(remoteNode);
        }

    }

    /**
     * Runs for a node that is gone; its record is deleted if present and the notifiers are
     * recomputed either way, so that node drops out of each active list.
     */
    @Asynchronous
    void removeNode(String remoteNode)
    {
        LOGGER.debug("ClusterNodeNotifier: removeNode " + remoteNode);

        // The node is gone, so its record is looked up without asking that node.
        ClusterNode node = ClusterNode.get(CLUSTER_NAME, remoteNode, false);
        if (node != null)
        {
            try
            {
                ManagedObject.delete(node);
            }
            catch (NullPointerException e)
            {

            }
        }

        invokeNotifiers();
    }

    /**
     * Each ClusterNotifier recomputes its own active list using its own processingNodeCount.
     */
    private void invokeNotifiers()
    {
        for (ClusterNotifier clusterNotifier : ManagedObject.extent(ClusterNotifier.class, LockMode.READLOCK))
        {
            clusterNotifier.invokeNotifier();
        }
    }
}
