/*
 * Keeps, for each availability zone, a fixed set of partitions named zone_0 to zone_N-1, taken
 * from the policy's partition count. These partitions sit on a hash circle that maps data bytes to
 * a partition. Each balancer is registered in a static map keyed by zone name, and its partitions
 * are placed as soon as it is created. Placement hashes each partition name over the nodes that
 * match the primary pattern to pick the active node, and makes every other node matching the
 * backup pattern a synchronous replica. It defines and enables partitions that are not active and
 * migrates those whose nodes differ. The add, remove and admin paths all share this placement;
 * only the admin path forces migration of every active partition.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.kabira.platform.highavailability.ReplicaNode;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.dtm.ha.admin.Report;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places the partitions of one availability zone: the partitions sit on a consistent hash circle
 * that maps data to them, and each partition's active node is chosen by consistent hashing of its
 * name over the zone's primary nodes, with the other backup nodes as replicas. One balancer exists
 * per zone in this JVM, found by zone name.
 */
class ConsistentHashBalancer
{
    /**
     * Each partition or node is placed this many times on its circle.
     */
    private static final int NUMBER_OF_CLONES = 100;

    /**
     * This map is shared by all threads and is only read or written while synchronized on itself.
     * It holds one balancer per zone name, and a later create for the same zone replaces the
     * earlier entry.
     */
    private static final HashMap<String, ConsistentHashBalancer> m_balancers =
            new HashMap<String, ConsistentHashBalancer>();

    static final Logger m_logger = LoggerFactory.getLogger(ConsistentHashBalancer.class);

    private final PartitionBalancer m_pb;
    /**
     * These names are fixed at construction, so changing the policy's partition count later has no
     * effect on this balancer.
     */
    private final String[] m_partitions;
    /**
     * The circle holds only partitions and is filled once in the constructor. Because it never
     * changes afterwards, a given piece of data keeps mapping to the same partition while nodes
     * come and go.
     */
    private final ConsistentHash<VirtualPartition> m_hash =
            new ConsistentHash<VirtualPartition>(NUMBER_OF_CLONES);

    private ConsistentHashBalancer(PartitionBalancer pb, String[] partitions)
    {
        m_pb = pb;
        m_partitions = partitions;
        for (String partition : partitions)
        {
            m_hash.add(new VirtualPartition(partition));
        }
    }

    /**
     * Create the balancer of a zone, start following node membership and place the zone's
     * partitions on the nodes known now.
     */
    static ConsistentHashBalancer create(PartitionBalancer pb, AvailabilityZone zone)
        throws HighAvailabilityException
    {
        DynamicDataDistributionPolicy policy =
            (DynamicDataDistributionPolicy) zone.getDataDistributionPolicy();
        // The long count is cast to int for the array size. A count of 4 in zone ExampleZone gives
        // the names ExampleZone_0, ExampleZone_1, ExampleZone_2 and ExampleZone_3.
        String[] partitions = new String[(int) policy.getNumberOfPartitions()];
        for (int i = 0; i < partitions.length; i++)
        {
            partitions[i] = zone.getName() + "_" + i;
        }
        ConsistentHashBalancer balancer = new ConsistentHashBalancer(pb, partitions);
        NodeNotifier.getOrCreate();
        synchronized (m_balancers)
        {
            // The balancer is registered before placement, so it can be found by zone name even
            // when placement returns early because there is no primary node.
            m_balancers.put(zone.getName(), balancer);
        }
        PartitionProperties properties = policy.getpartitionProperties();
        // Only the listed settings are copied from the policy into the platform properties. The
        // enable action is passed to place separately.
        Partition.Properties partitionProperties = new Partition.Properties();
        partitionProperties.forceReplication(properties.getForceReplication());
        partitionProperties.setObjectsLockedPerTransaction(properties.getObjectsLockedPerTransaction());
        partitionProperties.setNumberOfThreads(properties.getNumberOfThreads());
        partitionProperties.setForeignAudit(properties.getForeignAudit());
        partitionProperties.setReplicaAudit(properties.getReplicaAudit());
        partitionProperties.setRemoteEnableAction(properties.getRemoteEnableAction());
        partitionProperties.broadcastUpdates(policy.getBroadcastUpdates());
        // With migrateAll false, a partition that is already active on the computed nodes is left
        // alone.
        balancer.place(zone, partitionProperties, properties.getEnableAction(), false);
        return balancer;
    }

    static ConsistentHashBalancer get(String availabilityZoneName)
    {
        synchronized (m_balancers)
        {
            return m_balancers.get(availabilityZoneName);
        }
    }

    /**
     * The active nodes of the cluster.
     */
    static ArrayList<String> getNodes()
    {
        // The copy gives the caller a list it can change, which the fixed-size Arrays.asList view
        // would not allow.
        return new ArrayList<String>(Arrays.asList(ActiveNode.getAll()));
    }

    /**
     * The partition of the zone's circle for the first length bytes of data, null for an unknown zone.
     */
    static VirtualPartition getPartition(String availabilityZoneName, byte[] data, int length)
    {
        ConsistentHashBalancer balancer = get(availabilityZoneName);
        // Only the first length bytes of data are hashed. An unknown zone gives null rather than
        // an exception.
        return (balancer == null) ? null : balancer.m_hash.get(MurmurHash3.hash(data, length));
    }

    String[] getPartitions()
    {
        // A copy is returned so callers cannot rename the balancer's partitions.
        return m_partitions.clone();
    }

    Report report()
    {
        Report report = new Report(new String[] {"Partition", "Active Node", "Replica Nodes"},
            new ColumnType[] {ColumnType.STRING, ColumnType.STRING, ColumnType.STRING});
        for (String name : m_partitions)
        {
            Partition partition = PartitionManager.getPartition(name);
            // Node names are read live from the PartitionManager, and the replicas are
            // comma-joined, for example "A,C".
            report.addRow(new String[] {name, partition.getActiveNode(),
                String.join(",", partition.getReplicaNodes())});
        }
        return report;
    }

    boolean isRebalancing()
    {
        return m_pb.isRebalancing();
    }

    void rebalanceAdd(AvailabilityZone zone, Partition.Properties properties,
        PartitionManager.EnableAction enableAction) throws HighAvailabilityException
    {
        // The add and remove paths place partitions in the same way; only the set of known nodes
        // at the time differs.
        place(zone, properties, enableAction, false);
    }

    void rebalanceRemove(AvailabilityZone zone, Partition.Properties properties,
        PartitionManager.EnableAction enableAction) throws HighAvailabilityException
    {
        place(zone, properties, enableAction, false);
    }

    /**
     * Place the partitions again on an administrator's request: every partition takes the given
     * properties, such as the thread count and the node to restore from.
     */
    void rebalanceAdmin(AvailabilityZone zone, Partition.Properties properties,
        PartitionManager.EnableAction enableAction) throws HighAvailabilityException
    {
        // migrateAll is true, so even active partitions whose nodes are unchanged are migrated
        // with the given properties.
        place(zone, properties, enableAction, true);
    }

    void rebalancePartitions(PartitionBalancer pb, NodeAction nodeAction)
    {
        pb.rebalancePartitions(nodeAction);
    }

    /**
     * Disable the zone's partitions and forget the zone.
     */
    void deactivatePartitions(DynamicDataDistributionPolicy policy)
    {
        // A single disable action from the policy applies to every partition.
        PartitionManager.DisableAction disableAction = policy.getpartitionProperties().getDisableAction();
        for (String name : m_partitions)
        {
            try
            {
                PartitionManager.getPartition(name).disable(disableAction);
            }
            catch (PartitionNotFound e)
            {
                // A missing partition is only logged, so the remaining partitions are still
                // disabled.
                m_logger.warn("Partition {} not found", name);
            }
        }
        synchronized (m_balancers)
        {
            // The entry is removed by value, so only this instance goes. A newer balancer
            // registered under the same zone name stays in the map.
            m_balancers.values().remove(this);
        }
    }

    /**
     * Place each partition: define and enable one not yet defined or not active, migrate one whose
     * nodes changed, or every active one when migrateAll is set.
     */
    private void place(AvailabilityZone zone, Partition.Properties properties,
        PartitionManager.EnableAction enableAction, boolean migrateAll) throws HighAvailabilityException
    {
        DynamicDataDistributionPolicy policy =
            (DynamicDataDistributionPolicy) zone.getDataDistributionPolicy();
        String primaryPattern = policy.getNodePattern(RegionType.PRIMARY);
        String backupPattern = policy.getNodePattern(RegionType.BACKUP);
        // A new node circle is built on every placement from the nodes known at that moment.
        ConsistentHash<String> primaries = new ConsistentHash<String>(NUMBER_OF_CLONES);
        List<String> backups = new ArrayList<String>();
        boolean hasPrimary = false;
        for (String node : m_pb.getKnownNodes())
        {
            if (Pattern.matches(primaryPattern, node))
            {
                primaries.add(node);
                hasPrimary = true;
            }
            // A node may match both patterns. It is then a candidate for active node and also a
            // replica of the partitions it does not own.
            if (Pattern.matches(backupPattern, node))
            {
                backups.add(node);
            }
        }
        if (!hasPrimary)
        {
            m_logger.warn("Availability zone '{}' has no primary node", zone.getName());
            // With no primary node nothing is defined or migrated, and no exception is thrown.
            return;
        }
        for (String name : m_partitions)
        {
            // The active node depends only on the partition name and the set of primaries. When a
            // node leaves, partitions owned by the nodes that remain generally keep their active
            // node.
            String activeNode = primaries.get(MurmurHash3.hash(name));
            List<ReplicaNode> replicas = new ArrayList<ReplicaNode>();
            List<String> replicaNames = new ArrayList<String>();
            for (String node : backups)
            {
                if (!node.equals(activeNode))
                {
                    // The replicas are all backups except the active node, in known-node order.
                    // With A, B and C matching both patterns and B active, the replicas are A and
                    // C.
                    replicas.add(new ReplicaNode(node, ReplicaNode.ReplicationType.SYNCHRONOUS));
                    replicaNames.add(node);
                }
            }
            ReplicaNode[] replicaNodes = replicas.toArray(new ReplicaNode[0]);
            Partition partition = null;
            try
            {
                partition = PartitionManager.getPartition(name);
            }
            catch (PartitionNotFound e)
            {
                // defined below
            }
            // An undefined partition, or one that is not ACTIVE, is defined again with the
            // computed nodes and then enabled.
            if (partition == null || partition.getCurrentState() != Partition.State.ACTIVE)
            {
                PartitionManager.definePartition(name, properties, activeNode, replicaNodes);
                PartitionManager.getPartition(name).enable(enableAction);
            }
            else if (migrateAll || !activeNode.equals(partition.getActiveNode())
                || !replicaNames.equals(Arrays.asList(partition.getReplicaNodes())))
            {
                // Reached when migrateAll is set, the active node differs, or the replica list
                // differs in content or order. Because the comparison is by list, a reordering
                // alone also causes a migration.
                m_logger.info("Partition {} placed on node {} with replicas {}", name, activeNode, replicaNames);
                partition.migrate(properties, activeNode, replicaNodes);
            }
        }
    }
}
