package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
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
        KeyManager<NodeNotifier> keyManager = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> keyQuery =
            keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);

        // Returns the existing notifier or creates one keyed by "Notifier", so repeated calls
        // never create a second one.
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }


    /**
     * Delete this notifier
     *
     */
    static void delete()
    {
        KeyManager<NodeNotifier> keyManager = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> keyQuery =
            keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);

        // A write lock is taken because the object is deleted; when no notifier exists the call
        // does nothing.
        NodeNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (notifier != null)
        {
            ManagedObject.delete(notifier);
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
