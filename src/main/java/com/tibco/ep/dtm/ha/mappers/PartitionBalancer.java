package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Shutdown;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.swbuiltin.EngineServices;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.dtm.ha.admin.Report;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the main entry point for the consistent hash balancing and is instantiated once per availability zone.
 *
 */
@Managed
@KeyList(keys={@Key(name="ByAvailabilityZone",unique=true,ordered=false,fields={"availabilityZone"})})
public class PartitionBalancer
{
    /**
     * availability zone
     */
    final AvailabilityZone availabilityZone;
    // Cached name, used for ConsistentHashBalancer lookups and transaction descriptions.
    final String availabilityZoneName;

    private RebalanceNodeNotifier  m_nodeNotifier;

    static final Logger m_logger = LoggerFactory.getLogger(PartitionBalancer.class);

    /**
    *
    * Create a new partition balancer for the availability zone
    *
    */
    public static void createPartitionBalancer(AvailabilityZone availabilityZone)
    {
        // use a key to see if there is an existing table entry
        KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // The unique ByAvailabilityZone key means repeated calls leave exactly one balancer per
        // zone.
        PartitionBalancer pb = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        assert(pb != null);
    }

    /**
    *
    * Initialize the partitions of the availability zone, replacing any
    * node notifier left over for the zone.
    *
    * @param availabilityZone
    *            {@link AvailabilityZone}
    *
    * @see ConsistentHashBalancer
    */
    public static void initializePartitions(AvailabilityZone availabilityZone)
    throws HighAvailabilityException
    {
        // Requires createPartitionBalancer to have run for this zone; find returns null otherwise.
        PartitionBalancer pb = find(availabilityZone);
        pb.initialize(availabilityZone);
    }

    /**
    *
    * get the list of nodes that are part of the availability zone partitioning configuration:
    * the known nodes plus the local node, filtered by the primary/backup node patterns.
    *
    * @return a list of nodes that are in the partitioning hierarchy
    *
    * @see ConsistentHashBalancer
    */
    public String[] getKnownNodes()
    {
        ArrayList<String> nodes = new ArrayList<String>();
        ArrayList<String> allNodes = ConsistentHashBalancer.getNodes();

        // The local node is always considered, even when ConsistentHashBalancer.getNodes does not
        // list it.
        if(!allNodes.contains(System.getProperty("com.kabira.platform.node.name")))
        {
            allNodes.add(System.getProperty("com.kabira.platform.node.name"));
        }
        for(String nodeName : allNodes)
        {
            if(isNodePartOf(nodeName))
            {
                nodes.add(nodeName);
            }
        }

        // Order follows getNodes; a local node added above comes last.
        return nodes.toArray(new String[0]);
    }

    /**
     * Determines whether a node is part of the primary or backup nodes
     *
     * @param nodeName
     *            The name of the node to be checked
     *
     * @return {@code TRUE} if primary or backup node.
     *
     */
    public boolean isNodePartOf(String nodeName)
    {
        //get availability zone - if no data distribution policy assume primary/backup
        DynamicDataDistributionPolicy policy=null;
        try {
            // A missing policy (exception) or a null policy counts every node as a member.
            policy = (DynamicDataDistributionPolicy)availabilityZone.getDataDistributionPolicy();
        } catch (HighAvailabilityException e) {
            return true;
        }
        if (policy==null){
            return true;
        }

        //check patterns against node name
        String primaryPattern = policy.getNodePattern(RegionType.PRIMARY);
        String backupPattern = policy.getNodePattern(RegionType.BACKUP);

        //check if in either zone
        if((primaryPattern!=null) && (Pattern.matches(primaryPattern, nodeName))){
            return true;
        }
        else if((backupPattern!=null) && (Pattern.matches(backupPattern, nodeName))) {
            return true;
        }
        return false;
    }

    /**
    *
    * This method deactivates the partitions managed by the consistent hash balancer
    * and deletes the partition balancer of the availability zone.
    *
    * @param availabilityZone
    *            {@link AvailabilityZone}
    */
    public static void deactivatePartitions(AvailabilityZone availabilityZone)
    {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone.getName());
        try {
            // With no policy set, deactivation is skipped, but the balancer record is still
            // deleted below.
            balancer.deactivatePartitions((DynamicDataDistributionPolicy) availabilityZone.getDataDistributionPolicy());
        } catch (HighAvailabilityException e) {
            //no data distribution policy
        }

        // use a key to see if there is an existing table entry
        KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        PartitionBalancer pb = kq.getSingleResult(LockMode.WRITELOCK);
        // Tolerates a zone that has no balancer.
        if(pb!=null)
        {
            // The notifier is deleted before the balancer that owns it; it is skipped when isEmpty
            // reports it absent.
            if(!ManagedObject.isEmpty(pb.m_nodeNotifier)){
                ManagedObject.delete(pb.m_nodeNotifier);
            }
            ManagedObject.delete(pb);
        }
    }

    /**
     * Delete a partition balancer
     *
     * @param availabilityZone
     *            {@link AvailabilityZone}
     */
    public static void cleanup(AvailabilityZone availabilityZone)
    {
        KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // Expects a balancer to exist for the zone.
        PartitionBalancer pb = kq.getSingleResult(LockMode.WRITELOCK);
        if (!ManagedObject.isEmpty(pb.m_nodeNotifier)) {
            ManagedObject.delete(pb.m_nodeNotifier);
        }
        ManagedObject.delete(pb);
    }


    /**
     * Get partition mapping information.
     *
     * @param availabilityZone
     *            {@link AvailabilityZone}
     *
     * @return The current mapping information, or <code>null</code>
     */
    public static Report report(String availabilityZone)
    {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone);
        // Returns null when no hash balancer is registered under this zone name.
        return balancer == null ? null : balancer.report();
    }


    /**
     * Is an availability zone rebalancing
     *
     * @param availabilityZone
     *            The name of the availability zone name to check
     *
     * @return {@code TRUE} if the availability zone is currently rebalancing,
     *             {@code FALSE} if it is not or cannot be found.
     */
    public static boolean isRebalancing(String availabilityZone)
    {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone);
        if (balancer == null)
        {
            // An unknown zone is reported as not rebalancing.
            m_logger.warn("could not find {} in hash", availabilityZone);
            return false;
        }
        assert(balancer != null);
        return balancer.isRebalancing();
    }


    /**
     * Get partition names for a particular zone
     *
     * @param availabilityZone
     *            {@link AvailabilityZone}
     *
     * @return Array of partition names
     */
    public static String[] getPartitions(String availabilityZone)
    {
        ConsistentHashBalancer balancer =
            ConsistentHashBalancer.get(availabilityZone);
        // Expects a hash balancer to be registered for the zone.
        return balancer.getPartitions();
    }


    /**
     *  Perform a rebalance on an availability zone
     *
     *
     * @param numberofthreads
     *            Replication thread count
     *
     * @param objectspertransaction
     *            Number of objects per transaction
     *
     * @param restorefromnode
     *            Node name to restore from
     *
     * @param enableAction
     *            How to enable the partition
     *
     */
    @Asynchronous
    public void asyncRebalance(long numberofthreads,
        long objectspertransaction,
        String restorefromnode,
        PartitionManager.EnableAction enableAction)
    {
        // Runs asynchronously in its own transaction; the description labels it.
        Transaction.setTransactionDescription("asyncRebalance " + availabilityZoneName);

        m_logger.debug("asyncRebalance called for {}", availabilityZoneName);

        // Nothing is done while the engine is shutting down.
        if (EngineServices.isStopping())
        {
            return;
        }

        //get availability zone - if no data distribution policy don't do anything
        DataDistributionPolicy policy;
        try {
             policy = availabilityZone.getDataDistributionPolicy();
        } catch (HighAvailabilityException e1) {
            m_logger.warn("Cannot rebalance, data distribution policy not set");
            return;
        }
        // The thread count and objects per transaction come from the arguments; the other settings
        // come from the zone's policy. The foreign audit is always IGNORE_NODE_LIST.
        PartitionProperties  properties = policy.getpartitionProperties();

        Partition.Properties partitionProperties = new Partition.Properties();

        partitionProperties.forceReplication(properties.getForceReplication());
        partitionProperties.setObjectsLockedPerTransaction(objectspertransaction);
        partitionProperties.setNumberOfThreads(numberofthreads);
        partitionProperties.setReplicaAudit(properties.getReplicaAudit());
        partitionProperties.setRemoteEnableAction(properties.getRemoteEnableAction());
        partitionProperties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
        // An empty string means no restore node; the argument must not be null.
        if(restorefromnode.length() > 0)
        {
            partitionProperties.restoreFromNode(restorefromnode);
        }

        ConsistentHashBalancer balancer =
            ConsistentHashBalancer.get(availabilityZoneName);
        // A failed rebalance is logged, and asyncRebalanceDone still runs afterwards.
        try {
            balancer.rebalanceAdmin(availabilityZone, partitionProperties, enableAction);
        } catch (HighAvailabilityException e) {
            m_logger.warn("Availability zone '{}' re-balancing failed: {}", availabilityZoneName, e.getMessage());
        }
        asyncRebalanceDone();
    }


    // hide constructor

    /**
     * @param availabilityZone
     *            The availability zone this object will track
     *            mappings for
     */
    PartitionBalancer(@KeyField(fieldName="availabilityZone")
        AvailabilityZone availabilityZone)
    {
        this.availabilityZone = availabilityZone;
        this.availabilityZoneName = availabilityZone.getName();
    }

    String getPartitionByKey(Object obj, String keyName)
    {

        // The bytes of the named key are hashed by ConsistentHashBalancer to pick a virtual
        // partition.
        byte[] keyData = KeyManager.getKeyData(obj, keyName);

        VirtualPartition vpartition =
            ConsistentHashBalancer.getPartition(availabilityZoneName, keyData, keyData.length);

        // Null when the zone's hash gives no virtual partition.
        if(vpartition == null)
        {
            return null;
        }
        return vpartition.m_name;
    }

    String getPartitionByField(Object obj, int fieldIndex, String fieldClass)
    {

        ByteBuffer buf = new ByteBuffer();
        // Only the first position() bytes of the buffer are hashed.
        buf.getFieldData(obj, fieldIndex, fieldClass);

        VirtualPartition vpartition =
            ConsistentHashBalancer.getPartition(availabilityZoneName,buf.array(), buf.position());

        if(vpartition == null)
        {
            return null;
        }
        return vpartition.m_name;
    }

    Partition findPartition(byte[] keyData, int keyLen)
    {
        VirtualPartition vpartition =
            ConsistentHashBalancer.getPartition(availabilityZoneName,keyData, keyLen);
        // Maps the virtual partition name to the platform Partition; null when the zone's hash
        // gives no virtual partition.
        return (vpartition == null) ? null : PartitionManager.getPartition(vpartition.m_name);

    }

    // re-balance partitions for this zone in an async fashion
    void rebalancePartitions(NodeAction nodeAction)
    {
        // The rebalancing flag is set first; asyncRebalancePartitions clears it through
        // asyncRebalanceDone when it finishes.
        asyncRebalanceStart();
        asyncRebalancePartitions(nodeAction);
    }

    // this runs asynchronously
    @Asynchronous
    void  asyncRebalancePartitions(NodeAction nodeAction)
    {
        Transaction.setTransactionDescription("asyncRebalancePartitions " + availabilityZoneName);

        if (EngineServices.isStopping())
        {
            asyncRebalanceDone();
            return;
        }

        if (nodeAction == NodeAction.ADD_NODE)
        {
            m_logger.info("Availability zone '{}' re-balancing started due to node added",
                availabilityZoneName);
        }
        else
        {
            m_logger.info("Availability zone '{}' re-balancing started due to node removed",
                availabilityZoneName);
        }

        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZoneName);


        //get availability zone - if no data distribution policy don't do anything
        DynamicDataDistributionPolicy policy = null;
        try {
             // The zone's policy is cast to DynamicDataDistributionPolicy; a missing policy ends
             // the rebalance here.
             policy = (DynamicDataDistributionPolicy)availabilityZone.getDataDistributionPolicy();
        } catch (HighAvailabilityException e1) {
            asyncRebalanceDone();
            return;
        }
        PartitionProperties partitionProperties = policy.getpartitionProperties();

        Partition.Properties properties = new Partition.Properties();

        properties.forceReplication(partitionProperties.getForceReplication());
        // Unlike asyncRebalance, every setting here comes from the policy's partition properties.
        properties.setObjectsLockedPerTransaction(
            partitionProperties.getObjectsLockedPerTransaction());
        properties.setNumberOfThreads(partitionProperties.getNumberOfThreads());
        properties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
        properties.setReplicaAudit(partitionProperties.getReplicaAudit());
        properties.setRemoteEnableAction(partitionProperties.getRemoteEnableAction());

        if (nodeAction == NodeAction.ADD_NODE)
        {
            try {
                balancer.rebalanceAdd(availabilityZone,
                    properties,
                    partitionProperties.getEnableAction());
            } catch (HighAvailabilityException e) {
                //do nothing
            }
        }
        else
        {
            // wait a moment before re-balancing after a node removal
            try
            {
                // Waits one second before rebalancing after a node removal; an interrupt is
                // ignored and the rebalance proceeds.
                Thread.sleep(1000);
            }
            catch (InterruptedException e){}

            try {
                balancer.rebalanceRemove(availabilityZone,
                    properties,
                    partitionProperties.getEnableAction());
            } catch (HighAvailabilityException e) {
                //do nothing
            }
        }
        asyncRebalanceDone();
    }

    boolean isRebalancing()
    {
        return m_rebalancing;
    }

    // asynchronously indicate rebalancing completed for this zone
    @Asynchronous
    void asyncRebalanceDone()
    {
        Transaction.setTransactionDescription("asyncRebalanceDone " + availabilityZoneName);

        m_logger.info("Availability zone '{}' re-balancing completed", availabilityZoneName);

        // Cleared in a separate asynchronous transaction, as asyncRebalanceStart sets it.
        m_rebalancing = false;
    }

    @Asynchronous
    void asyncRebalanceStart()
    {
        m_rebalancing = true;
    }

    // find the partition balancer for this zone
    public static PartitionBalancer find(AvailabilityZone availabilityZone)
    {

        // use a key to see if there is an existing table entry
        KeyManager<PartitionBalancer> km = new KeyManager<PartitionBalancer>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // A read lock only; returns null when no balancer exists for the zone.
        return kq.getSingleResult(LockMode.READLOCK);

    }

    // initialize this partition balancer object
    private void initialize(AvailabilityZone zone)
        throws HighAvailabilityException
    {

        //clean up old notifiers if they were already present
        for(RebalanceNodeNotifier oldNotifer : ManagedObject.extent(RebalanceNodeNotifier.class))
        {
            if(oldNotifer.getAvailabilityZoneName().equals(zone.getName()))
            {
                ManagedObject.delete(oldNotifer);
            }
        }

        // The hash balancer is created before the notifier, so an unavailable-node event can find
        // it.
        ConsistentHashBalancer.create(this, zone);

        m_nodeNotifier = new RebalanceNodeNotifier(this);

        // The notifier is deleted when the node shuts down.
        Shutdown.deleteOnExit(m_nodeNotifier);
    }


    // Changed only by asyncRebalanceStart and asyncRebalanceDone.
    private boolean m_rebalancing;
}
