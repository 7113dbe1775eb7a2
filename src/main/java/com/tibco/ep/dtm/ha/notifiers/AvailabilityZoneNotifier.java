package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import java.util.Arrays;

/**
 * Base class that contains the return value of isActive and the active
 * nodes of an availability zone. Notifies when the current node joins or
 * leaves the active nodes of the zone. Subclass to implement the actual
 * join and leave methods for performing the related work.
 */
@Managed
@Key(name = AvailabilityZoneNotifier.BYZONE_KEY_NAME, fields = AvailabilityZoneNotifier.AVAILABILITYZONE_FIELD_NAME, unique = false)
public abstract class AvailabilityZoneNotifier
{
    private final String availabilityZoneName;
    /**
     * Starts inactive with no members, so the first evaluation that finds the local node calls
     * join.
     */
    private boolean active = false;
    private String[] activeNodes = new String[0];
    private static final String NODENAME = System.getProperty("com.kabira.platform.node.name");

    static final String AVAILABILITYZONE_FIELD_NAME = "availabilityZoneName";
    static final String BYZONE_KEY_NAME = "ByZone";

    protected AvailabilityZoneNotifier(
        @KeyField(fieldName = AvailabilityZoneNotifier.AVAILABILITYZONE_FIELD_NAME) String availabilityZoneName)
    {
        // Ensures the zone's node notifier exists. If the zone lists the local node, an
        // asynchronous addNode is queued, and it evaluates every subscriber of the zone, this one
        // included. If the zone is unknown or does not list this node, this subscriber stays
        // inactive.
        this.availabilityZoneName = availabilityZoneName;

        // Create the Availability Zone Node Notifier
        AvailabilityZoneNodeNotifier nodeNotifier = AvailabilityZoneNodeNotifier
            .getOrCreate(availabilityZoneName);

        // Add this node if it is configured in the availability zone
        AvailabilityZone zone = AvailabilityZone.get(availabilityZoneName);
        if (zone != null)
        {
            for (String node : zone.getNodes())
            {
                if (node.equals(NODENAME))
                {
                    nodeNotifier.addNode(availabilityZoneName, node);
                }
            }
        }
    }

    /**
     * Results are read-locked and may be empty.
     */
    static Iterable<AvailabilityZoneNotifier> get(String availabilityZoneName)
    {
        final KeyManager<AvailabilityZoneNotifier> keyManager = new KeyManager<AvailabilityZoneNotifier>();
        final KeyQuery<AvailabilityZoneNotifier> keyQuery = keyManager.createKeyQuery(
            AvailabilityZoneNotifier.class,
            AvailabilityZoneNotifier.BYZONE_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AvailabilityZoneNotifier.AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getResults(LockMode.READLOCK);
    }

    /**
     * Activation or re-activation of the subscriber. Expected to
     * be overwritten by the subclass.
     */
    protected abstract void join();

    /**
     * Deactivation of the subscriber. Expected to be overwritten
     * by the subclass.
     */
    protected abstract void leave();

    /**
     * Getter returning the Availability Zone name
     */
    public String getAvailabilityZoneName()
    {
        return availabilityZoneName;
    }

    /**
     * Getter returning the current active nodes array
     */
    public String[] getActiveNodes()
    {
        // Returns the stored array itself, so changes made by the caller alter this object's
        // state.
        return activeNodes;
    }

    /**
     * The boolean value indicating whether current node is in the active
     * node group of this availability zone. Either join() or leave() will be called
     * if this value gets updated.
     */
    boolean isActive()
    {
        return active;
    }

    void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Set the current active nodes array
     */
    void setActiveNodes(String[] activeNodes)
    {
        this.activeNodes = activeNodes;
    }

    @Override
    public String toString()
    {
        return "AvailabilityZoneNotifier ["
                + (availabilityZoneName != null ? "availabilityZoneName=" + availabilityZoneName + ", " : "")
                + "active=" + active + ", " + (activeNodes != null ? "activeNodes=" + Arrays.toString(activeNodes) : "")
                + "]";
    }
}
