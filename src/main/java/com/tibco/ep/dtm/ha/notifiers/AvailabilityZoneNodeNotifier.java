/*
 * Keeps one notifier per availability zone that tracks which nodes are in the zone and tells that
 * zone's AvailabilityZoneNotifier instances whether this node is among them. join and leave pass a
 * remote node name to addNode and removeNode, which create or delete its AvailabilityZoneNode
 * record and then call invokeNotifiers. invokeNotifiers reads the zone's node list, stores it on
 * each notifier and calls join or leave on a notifier only when its active flag changes.
 * initialize adds AvailabilityZoneNode to a cache sized at 100 percent.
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
import com.kabira.platform.annotation.Managed;

/**
 * Each instance represents one notifier for an Availability Zone.
 */
@Managed
@Key(name = AvailabilityZoneNodeNotifier.BYNAME_KEY_NAME, fields = AvailabilityZoneNodeNotifier.AVAILABILITYZONE_FIELD_NAME, unique = true)
public class AvailabilityZoneNodeNotifier
{
    private final String availabilityZoneName;
    /**
     * Name of the local node, read once from a system property; the constructor registers it and
     * invokeNotifiers looks for it in the node list.
     */
    private static final String NODENAME = System.getProperty("com.kabira.platform.node.name");

    static final String AVAILABILITYZONE_FIELD_NAME = "availabilityZoneName";
    static final String BYNAME_KEY_NAME = "ByName";

    /**
     * Creating the notifier also registers the local node in the zone, so the zone's node list
     * holds this node as soon as its notifier exists.
     */
    AvailabilityZoneNodeNotifier(
        @KeyField(fieldName = AvailabilityZoneNodeNotifier.AVAILABILITYZONE_FIELD_NAME) String availabilityZoneName)
    {
        this.availabilityZoneName = availabilityZoneName;
        AvailabilityZoneNode.getOrCreate(this.availabilityZoneName, NODENAME);
    }

    /**
     * Finds or creates the zone's only notifier, unique on ByName; null is passed because the zone
     * name in the query is the only constructor field.
     */
    static AvailabilityZoneNodeNotifier getOrCreate(String availabilityZoneName)
    {
        final KeyManager<AvailabilityZoneNodeNotifier> keyManager = new KeyManager<AvailabilityZoneNodeNotifier>();
        final KeyQuery<AvailabilityZoneNodeNotifier> keyQuery = keyManager.createKeyQuery(
            AvailabilityZoneNodeNotifier.class, AvailabilityZoneNodeNotifier.BYNAME_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AvailabilityZoneNodeNotifier.AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Returns null when no notifier exists for the zone and never creates one.
     */
    public static AvailabilityZoneNodeNotifier get(String availabilityZoneName)
    {
        final KeyManager<AvailabilityZoneNodeNotifier> keyManager = new KeyManager<AvailabilityZoneNodeNotifier>();
        final KeyQuery<AvailabilityZoneNodeNotifier> keyQuery = keyManager.createKeyQuery(
            AvailabilityZoneNodeNotifier.class, AvailabilityZoneNodeNotifier.BYNAME_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AvailabilityZoneNodeNotifier.AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        return keyQuery.getSingleResult(LockMode.READLOCK);
    }

    public void join(String remoteNode)
    {
        addNode(availabilityZoneName, remoteNode);
    }

    public void leave(String remoteNode)
    {
        removeNode(availabilityZoneName, remoteNode);
    }

    /**
     * Registers the node if it is not yet present, then recomputes every notifier of the zone; a
     * repeated join keeps the node's original upTime and so its place in the order.
     */
    @Asynchronous
    void addNode(String availabilityZoneName, String remoteNode)
    {
        AvailabilityZoneNode.getOrCreate(availabilityZoneName, remoteNode);

        invokeNotifiers(availabilityZoneName);
    }

    @Asynchronous
    void removeNode(String availabilityZoneName, String remoteNode)
    {
        AvailabilityZoneNode node = AvailabilityZoneNode.get(this.availabilityZoneName, remoteNode);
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

        invokeNotifiers(availabilityZoneName);
    }

    /**
     * For each notifier registered for the zone, refreshes its node list and applies any state
     * change. Example: list [A, B] with local node B and an inactive notifier sets active and
     * calls join; a later list [A] sets inactive and calls leave; [A, B] again while active calls
     * neither.
     */
    private void invokeNotifiers(String availabilityZoneName)
    {
        for (AvailabilityZoneNotifier notifier : AvailabilityZoneNotifier.get(availabilityZoneName))
        {
            // Get current active nodes
            String[] activeNodes = AvailabilityZoneNode.getActiveNodes(availabilityZoneName);

            // Update notifier class
            notifier.setActiveNodes(activeNodes);

            // found stays false when the local node is absent, including for an empty list, and
            // then leave runs only if the notifier was active.
            boolean found = false;
            for (String nodeName : activeNodes)
            {
                if (nodeName.equals(NODENAME))
                {
                    found = true;
                    if (!notifier.isActive())
                    {
                        notifier.setActive(true);
                        notifier.join();
                    }
                }
            }

            if (!found && notifier.isActive())
            {
                notifier.setActive(false);
                notifier.leave();
            }
        }
    }

    /**
     * Creates the cache holding the availability zone nodes.
     */
    public static void initialize()
    {
        // The cache is looked up by name or created, so repeated calls reuse the same cache.
        final CacheManager.Cache cache = CacheManager.getOrCreateCache("Availability zone notifier");
        cache.setSizePercent(100);
        cache.addClass(AvailabilityZoneNode.class);
    }

    @Override
    public String toString()
    {
        return "AvailabilityZoneNodeNotifier ["
                + (availabilityZoneName != null ? "availabilityZoneName=" + availabilityZoneName : "") + "]";
    }
}
