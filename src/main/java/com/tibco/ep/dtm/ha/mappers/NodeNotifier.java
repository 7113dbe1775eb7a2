package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

/**
 * Watch for nodes becoming active or unavailable in the cluster: this is used by zones to maintain
 * a list of active nodes for use with zone affinity mapping.
 *
 */
@Key(name="ByName", fields="name", unique=true)
class NodeNotifier extends com.kabira.platform.highavailability.NodeNotifier
{
    final String name;

    /**
     * Every lookup uses this one key value and ByName is unique, so at most one NodeNotifier
     * exists.
     */
    private static final String key = "Notifier";

    NodeNotifier(@KeyField(fieldName = "name") String name)
    {
        this.name = name;
    }


    /**
     * Get this single notifier or create a new one
     *
     * @return {@code NodeNotifier}
     */
    static NodeNotifier getOrCreate()
    {
        com.kabira.platform.KeyManager<NodeNotifier> keyManager = new com.kabira.platform.KeyManager<NodeNotifier>();
        com.kabira.platform.KeyQuery<NodeNotifier> keyQuery =
            keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        com.kabira.platform.KeyFieldValueList keyFieldValueList = new com.kabira.platform.KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);

        // Returns the existing notifier or creates one keyed by "Notifier", so repeated calls
        // never create a second one.
        return keyQuery.getOrCreateSingleResult(com.kabira.platform.LockMode.NOLOCK, null);
    }


    /**
     * Delete this notifier
     *
     */
    static void delete()
    {
        com.kabira.platform.KeyManager<NodeNotifier> keyManager = new com.kabira.platform.KeyManager<NodeNotifier>();
        com.kabira.platform.KeyQuery<NodeNotifier> keyQuery =
            keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        com.kabira.platform.KeyFieldValueList keyFieldValueList = new com.kabira.platform.KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);

        // A write lock is taken because the object is deleted; when no notifier exists the call
        // does nothing.
        NodeNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (notifier != null)
        {
            com.kabira.platform.ManagedObject.delete(notifier);
        }
    }

    protected void active(String remoteNode)
    {
        // Records the remote node as an ActiveNode; unavailable removes it again.
        ActiveNode.getOrCreate(remoteNode);
    }


    protected void unavailable(String remoteNode)
    {
        ActiveNode.delete(remoteNode);
    }
}
