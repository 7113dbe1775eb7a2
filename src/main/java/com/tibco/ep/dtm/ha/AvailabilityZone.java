package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Managed availability zone looked up by its unique name through the "ByName" key. A zone holds its
 * nodes with their quorum votes, the quorum settings and the data distribution policy that places
 * its partitions.
 */
@Managed
@KeyList(keys = {
        @Key(name = "ByName", fields = "name", unique = true),
        @Key(name = "ByPolicy", fields = "policy", unique = false)
})
public class AvailabilityZone {

    private static final Logger logger = LoggerFactory.getLogger(AvailabilityZone.class);

    static final String NO_DATADISTRIBUTIONPOLICY = "Availability zone ''{0}'' has no data distribution policy";

    // Name of the ManagedMap that holds the nodes: the key is the node name, the value its votes.
    private static final String NODES = "nodes";

    private final String name;
    private DataDistributionPolicy policy;
    private long percentageOfVotes = 0;
    private long minimumNumberOfVotes = 0;

    AvailabilityZone(@KeyField(fieldName = "name") String name) {
        this.name = name;
    }

    /**
     * Get an existing availability zone.
     * @param name to lookup
     * @return the zone, or null if none has this name
     */
    public static AvailabilityZone get(String name) {
        return query(name).getSingleResult(LockMode.READLOCK);
    }

    /**
     * Check if an availability zone with the given name exists.
     */
    public static boolean exists(String name) {
        return get(name) != null;
    }

    /**
     * Get the availability zone with the given name, creating it if absent.
     */
    public static AvailabilityZone getOrCreate(String name) {
        return query(name).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    private static KeyQuery<AvailabilityZone> query(String name) {
        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery;
    }

    public String getName() {
        return name;
    }

    /**
     * Add a node to the zone, or change its votes.
     * @param nodeName the node
     * @param votes the node's votes toward quorum
     */
    public void addNode(String nodeName, long votes) {
        ManagedMap.getOrCreate(this, NODES, nodeName, Long.toString(votes));
    }

    /**
     * Remove a node from the zone; an unknown node is ignored.
     */
    public void deleteNode(String nodeName) {
        for (ManagedMap m : ManagedMap.getAll(this, NODES)) {
            if (m.getKey().equals(nodeName)) {
                ManagedObject.delete(m);
            }
        }
    }

    /**
     * The zone's nodes in the order they were added.
     */
    public String[] getNodes() {
        List<String> nodes = new ArrayList<String>();
        for (ManagedMap m : ManagedMap.getAll(this, NODES)) {
            nodes.add(m.getKey());
        }
        return nodes.toArray(new String[0]);
    }

    /**
     * The votes of a node, 0 for a node that is not in the zone.
     */
    public long getNodeVotes(String nodeName) {
        for (ManagedMap m : ManagedMap.getAll(this, NODES)) {
            if (m.getKey().equals(nodeName)) {
                return Long.parseLong(m.getValue());
            }
        }
        return 0;
    }

    /**
     * Quorum holds while the active nodes carry at least this percentage of the votes. 0 means the
     * minimum number of votes is used instead.
     */
    public void setPercentageOfVotes(long percentageOfVotes) {
        this.percentageOfVotes = percentageOfVotes;
    }

    public long getPercentageOfVotes() {
        return percentageOfVotes;
    }

    /**
     * Quorum holds while the active nodes carry at least this many votes; used when no percentage
     * is set.
     */
    public void setMinimumNumberOfVotes(long minimumNumberOfVotes) {
        this.minimumNumberOfVotes = minimumNumberOfVotes;
    }

    public long getMinimumNumberOfVotes() {
        return minimumNumberOfVotes;
    }

    public void setDataDistributionPolicy(DataDistributionPolicy policy) {
        this.policy = policy;
    }

    /**
     * Get the data distribution policy of the zone.
     * @throws HighAvailabilityException if none is set
     */
    public DataDistributionPolicy getDataDistributionPolicy() throws HighAvailabilityException {
        if (ManagedObject.isEmpty(policy)) {
            throw new HighAvailabilityException(MessageFormat.format(NO_DATADISTRIBUTIONPOLICY, name));
        }
        return policy;
    }

    /**
     * Activate the zone: its policy defines, enables and maps the partitions, then the quorum
     * manager starts.
     */
    public void activate() throws HighAvailabilityException {
        logger.debug("zone:" + name + " activate");
        getDataDistributionPolicy().activate(this);
        QuorumManager.activate(this);
    }

    /**
     * Deactivate the zone: the quorum manager stops, then the policy disables the partitions.
     */
    public void deactivate() throws HighAvailabilityException {
        logger.debug("zone:" + name + " deactivate");
        QuorumManager.deactivate(this);
        deactivatePartitions();
    }

    /**
     * Disable the partitions of the zone's policy.
     */
    public void deactivatePartitions() throws HighAvailabilityException {
        getDataDistributionPolicy().deactivatePartitions();
    }

    /**
     * Place the partitions again over the active nodes, with the thread and batch values of the
     * properties; values not set there come from the policy.
     */
    public void reBalance(Partition.Properties properties) throws HighAvailabilityException {
        DataDistributionPolicy current = getDataDistributionPolicy();
        current.rebalance(this, properties.getNumberOfThreads(), properties.getObjectsLockedPerTransaction(),
                null, current.getpartitionProperties().getEnableAction());
    }

    /**
     * Place the partitions again over the active nodes.
     * @param threads replication threads, null for the policy's value
     * @param chunksize objects locked per transaction, null for the policy's value
     * @param from node to restore from, null for none
     * @param enableAction how the partitions are enabled
     */
    public void reBalance(Long threads, Long chunksize, String from, PartitionManager.EnableAction enableAction)
            throws HighAvailabilityException {
        getDataDistributionPolicy().rebalance(this, threads, chunksize, from, enableAction);
    }

    /**
     * Is any partition of the zone's policy being re-balanced.
     */
    public boolean isRebalancing() {
        try {
            DataDistributionPolicy current = getDataDistributionPolicy();
            for (String partitionName : current.getPartitions()) {
                if (current.isRebalancing(partitionName)) {
                    return true;
                }
            }
        } catch (HighAvailabilityException e) {
            // no policy, nothing to re-balance
        }
        return false;
    }

    /**
     * The quorum state: "Not Enabled", "Active" or "Disabled".
     */
    public String getQuorumStatus() {
        return QuorumManager.getStatus(this);
    }
}
