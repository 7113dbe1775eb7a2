package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.tibco.ep.dtm.ha.mappers.ClassMapper;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Managed policy looked up by its unique name through the "ByName" key. Subclasses supply mapper
 * creation, activation and rebalancing, while this class holds the partition properties and quorum
 * classes applied to zones that use it.
 */
@Managed
@Key(name="ByName", fields = "dataDistributionPolicyName", unique = true)
public abstract class DataDistributionPolicy {
    
 /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(DataDistributionPolicy.class);
    
    /**
     * Name of policy 
     */
    final String             dataDistributionPolicyName;

    // Error messages
    static final String      DATADISTRIBUTIONPOLICY_DOESNT_EXIST = "Data distribution policy ''{0}'' does not exist";
    static final String      INVALID_QUORUM_CLASS = "Quorum class ''{0}'' does not exist";
    static final String      INVALID_QUORUM_SUBCLASS = "Quorum class ''{0}'' is not a subclass of QuorumNotifier";
    public static final String ERROR_DUPLICATE_MAPPER = "Data mapper ''{0}'' is referenced more than once";
    
    /**
     * These defaults apply until setPartitionProperties replaces them. broadcastUpdates is not
     * part of that set and changes only through setBroadcastUpdates.
     */
    private boolean          forceReplication = false;                                                                           //<   default is false
    private long             objectsLockedPerTransaction = 1000;
    private long             numberOfThreads = 1;
    private Partition.Properties.ForeignAudit     foreignAudit = Partition.Properties.ForeignAudit.VERIFY_NODE_LIST;
    private Partition.Properties.ReplicaAudit     replicaAudit = Partition.Properties.ReplicaAudit.WAIT_ACTIVE;
    private PartitionManager.DisableAction    disableAction = PartitionManager.DisableAction.LEAVE_CLUSTER_FORCE;
    private PartitionManager.EnableAction     enableAction = PartitionManager.EnableAction.JOIN_CLUSTER;
    private Partition.Properties.RemoteEnableAction remoteEnableAction = Partition.Properties.RemoteEnableAction.LEAVE_DISABLED;
    private boolean broadcastUpdates = true;

    /**
     * Stays null until the first quorum class is added, so readers must treat null as "no custom
     * quorum classes".
     */
    private String[]         customQuorum;

    // Track mappers being activated to ensure only one policy references each mapper
    private static final HashMap<String, String> globalMappers = new HashMap<String, String>();
    /**
     * Both maps are static, so every policy in this JVM shares them. Each maps a mapper name to
     * the name of the policy that claims it. pendingMappers holds only the claims made since the
     * last startValidateMapper.
     */
    private static final HashMap<String, String> pendingMappers = new HashMap<String, String>();
    
    // Set when the partition properties or broadcast updates setting change
    private boolean propertiesUpdated = false;

    /**
     * Set to true by setPartitionProperties and setBroadcastUpdates. Nothing in this class clears
     * it.
     */
    void setPropertiesUpdated( final boolean value ) {
        propertiesUpdated = value;
    }

    boolean getPropertiesUpdated() {
        return propertiesUpdated;
    }
  	  	
    
    // Constructors
    DataDistributionPolicy( @KeyField(fieldName="dataDistributionPolicyName") String dataDistributionPolicyName ) {
        this.dataDistributionPolicyName = dataDistributionPolicyName;
    }

    /**
     * Get existing DataDistributionPolicy for given name.
     * @param dataDistributionPolicyName to lookup. Cannot be null.
     * @return an existing DataDistributionPolicy
     * @throws HighAvailabilityException
     */
    public static DataDistributionPolicy get( String dataDistributionPolicyName ) throws HighAvailabilityException {
        assert(dataDistributionPolicyName != null);
        KeyManager<DataDistributionPolicy> keyManager = new KeyManager<DataDistributionPolicy>();
        KeyQuery<DataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DataDistributionPolicy.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("dataDistributionPolicyName", dataDistributionPolicyName);
        keyQuery.defineQuery(keyFieldValueList);
        // The result is write-locked, so exists() also takes a write lock on any policy it finds.
        DataDistributionPolicy policy = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (policy == null) {
            throw new HighAvailabilityException(MessageFormat.format(DATADISTRIBUTIONPOLICY_DOESNT_EXIST, dataDistributionPolicyName));
        }
        return policy;
    }

    /**
     * Check if DataDistributionPolicy with given name exists.
     * @param dataDistributionPolicyName to lookup. Cannot be null.
     * @return true if an existing DataDistributionPolicy with given name is found, false otherwise
     */
    public static boolean exists(String dataDistributionPolicyName) {
        assert(dataDistributionPolicyName != null);
        // Any HighAvailabilityException from get() counts as "not found" here.
        try {
            get(dataDistributionPolicyName);
            return true;
        } catch (HighAvailabilityException e) {
            return false;
        }
    }

    /**
     * Getter for data mapping policy name.
     * @return Data mapping policy name
     */
    public String getName() {
        return dataDistributionPolicyName;
    }
    
    /**
     * Set the optional partition properties associated with the
     * data distribution policy which will be applied when creating
     * associated partitions.
     *
     * The data distrubution policy specifies the properties of the
     * partitions created in the zones activated with this policy.
     * Each partition created can have its own tuning properties.
     */
    public void setPartitionProperties(PartitionProperties properties) {
        logger.debug("policy:"+ dataDistributionPolicyName + " setPartitionProperties properties:" + properties);
        forceReplication = properties.getForceReplication();
        objectsLockedPerTransaction = properties.getObjectsLockedPerTransaction();
        numberOfThreads = properties.getNumberOfThreads();
        foreignAudit = properties.getForeignAudit();
        replicaAudit = properties.getReplicaAudit();
        disableAction = properties.getDisableAction();
        enableAction = properties.getEnableAction();
        remoteEnableAction = properties.getRemoteEnableAction();
        // Only the fields listed above are copied. broadcastUpdates keeps its current value.
        setPropertiesUpdated( true );
    }

    /**
     * Get the optional partition properties associated with the
     * data distribution policy which will be applied when creating
     * associated partitions.
     *
     */
    public PartitionProperties getpartitionProperties() {
        // Builds a new PartitionProperties on each call, so changing the result does not change
        // this policy until it is passed back to setPartitionProperties.
        PartitionProperties properties = new PartitionProperties();
        properties.setForceReplication(forceReplication);
        try {
            // The values come either from an earlier setPartitionProperties call or from the field
            // defaults above, which is why the setter exceptions are swallowed.
            properties.setObjectsLockedPerTransaction(objectsLockedPerTransaction);
        }
        catch(HighAvailabilityException e) {
            //Shouldn't occur
        }
        try {
            properties.setNumberOfThreads(numberOfThreads);
        }
        catch(HighAvailabilityException e) {
            //Shouldn't occur
        }
        properties.setForeignAudit(foreignAudit);
        properties.setReplicaAudit(replicaAudit);
        properties.setDisableAction(disableAction);
        properties.setEnableAction(enableAction);
        properties.setRemoteEnableAction(remoteEnableAction);
        return properties;
    }

    /**
     * Turn on broadcastUpdates for the replica Partition
     * @param broadcastUpdates - broadcastUpdates for the replica
     * Partition
     */
    public void setBroadcastUpdates(final boolean broadcastUpdates) {
        this.broadcastUpdates = broadcastUpdates;
        setPropertiesUpdated( true );
    }

    /**
     * Get broadcastUpdates for the replica Partition
     */
    public boolean getBroadcastUpdates() {
        return this.broadcastUpdates;
    }

    
    /**
     * Create a data mapper that will map based on the hash of a field in the class mapped
     * 
     * @param mapperName    the name of the data mapper - must be unique within the containing
     *                      Zone
     * @param mappingField  the field to be used for hashing to determine its mapping
     * 
     * An alias to the global data mapper can be created within the partition or
     * a local data mapper can be created.  These operations are performed by
     * the DataDistributionPartition class but the data mapper defined by a 
     * containing Zone.
     */
    public abstract void createHashMapperByField( String mapperName, String mappingField ) throws HighAvailabilityException;

    /**
     * Create a data mapper that will map based on the hash of the primary key
     * of the class mapped
     * 
     * @param mapperName    the name of the data mapper - must be unique within the containing
     *                      Zone
     * @param keyName  the key used to determine the mapping
     * 
     * An alias to the global data mapper can be created within the partition or
     * a local data mapper can be created.  These operations are performed by
     * the DataDistributionPartition class but the data mapper defined by a 
     * containing Zone.
     */
    public abstract void createHashMapperByKey( String mapperName, String keyName ) throws HighAvailabilityException;

    /**
     * Create a data mapper that will map based on the result of calling a static 
     * method in the class to be mapped that returns the partition name for an 
     * instance of this class.
     * 
     * @param mapperName    the name of the data mapper - must be unique within the containing
     *                      Zone
     * @param className     the class name in which to call the method
     * @param methodName    the actual method to call to determine the partition to which
     *                      a particular object of the class should be mapped
     * 
     * In order to be valid, the class must conform to a particular contract which
     * is defined in the ClassMapper class.
     * 
     * An alias to the global data mapper can be created within the partition or
     * a local data mapper can be created.  These operations are performed by
     * the DataDistributionPartition class but the data mapper defined by a 
     * containing Zone.
     */
    public abstract void createCustomMapper( String mapperName, String className, String methodName ) throws HighAvailabilityException;

    /**
     * Create a data mapper that will map based on the round robin distribution across
     * available partitions of an instance of the class mapped.
     * 
     * @param mapperName    the name of the data mapper - must be unique within the containing
     *                      Zone
     * 
     * An alias to the global data mapper can be created within the partition or
     * a local data mapper can be created.  These operations are performed by
     * the DataDistributionPartition class but the data mapper defined by a 
     * containing Zone.

     * @throws HighAvailabilityException if the round robin mapper isn't valid for this policy
     */
    public abstract void createRoundRobinMapper( String mapperName ) throws HighAvailabilityException;
    
    /**
     * Gets all the availability zones that use this policy
     */
    public List<AvailabilityZone> getAvailabilityZones() {
        ArrayList<AvailabilityZone> zones = new ArrayList<AvailabilityZone>();
        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByPolicy");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("policy", this);
        keyQuery.defineQuery(keyFieldValueList);
        // Zones are read-locked, and an empty list means no zone references this policy.
        for(AvailabilityZone zone : keyQuery.getResults(LockMode.READLOCK)) {
            zones.add(zone);
        }  
        return zones;
    }

    /**
     * Gets all the partition names that have been assigned to
     * all the DataDistributionBranches of the policy
     */
    public abstract List<String> getPartitions();
    
    /**
     * 
     * Find the partition to use based on the supplied object to be used for
     * data mapping.  If there is no mapper ({@link ClassMapper}) registered
     * for the class, then a null value is returned.
     * @param cls the class for which the partition is to be found
     * @param data the object used to determine partition by data mapper
     * 
     * @return partition to use, null if none
     */
    public static Partition findPartition(Class<?> cls, Object data ) {
        KeyManager<ClassMapper> km = new KeyManager<ClassMapper>();
        KeyQuery<ClassMapper> kq = km.createKeyQuery(ClassMapper.class, "ByClassName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_className", cls.getName());
        kq.defineQuery(fvl);
        // A class has at most one mapper under "ByClassName". With none, the lookup returns null
        // and no partition is chosen.
        ClassMapper mapper = kq.getSingleResult(LockMode.READLOCK);
        if (mapper == null)
        {
        	logger.debug("No mapper found for class '{}'", cls.getName());
        	return null;
        }
        return mapper.findPartition(data);
    }
    
    /**
     * Add a quorum class that implements QuorumNotifier.
     * The quorum class will be loaded into the modules handling the containing zone
     * @param className to be added
     */
    public void addQuorumNotifierClassName(String className) throws HighAvailabilityException {
        logger.debug("policy:"+ dataDistributionPolicyName + " addQuorumNotifierClassName " + className);
        // The class is checked before anything is stored, so customQuorum only ever holds names
        // that loaded and implement QuorumNotifier.
        try {
            Class<?> cls = Class.forName(className);
            if (!QuorumNotifier.class.isAssignableFrom(cls)) {
                throw new HighAvailabilityException( MessageFormat.format(INVALID_QUORUM_SUBCLASS, className) );
            }
        } catch (ClassNotFoundException e) {
            throw new HighAvailabilityException( MessageFormat.format(INVALID_QUORUM_CLASS, className) );
        }

       if(customQuorum == null) {
          customQuorum = new String[] {className};
          return;
       }

       // Grows the array by one and appends. For example, a length of 2 becomes 3 with className
       // at index 2. The same name can be added more than once.
       String[] newCustomQuorum = Arrays.copyOf(customQuorum, customQuorum.length + 1);
       newCustomQuorum[customQuorum.length] = className;

       customQuorum = newCustomQuorum;
       return;

    }
    
    
    public abstract void setPartitionNotifier(
    		PartitionNotifier pNotifier,
    		String pName);

    // Internal implementation methods
    
    /**
     * Activate a Zone using this DataDistributionPolicy
     * @param zone to activate
     * @throws HighAvailabilityException
     */
    abstract void activate(AvailabilityZone zone) throws HighAvailabilityException;

    /**
     * Deactivate all partitions associated with this DataDistributionPolicy
     */
    abstract void deactivatePartitions();

    /**
     * Is a partition belonging to this DataDistributionPolicy being rebalanced
     * @param partitionName to check
     * @return true if the policy is rebalancing the partition, false otherwise
     */
    abstract boolean isRebalancing(String partitionName);

    /**
     * Start a rebalance using this DataDistributionPolicy. The partitions of the associated
     * AvailabilityZone are placed again over its active nodes.
     * @param currentZone that is currently active
     * @param threads replication threads, null for the policy's value
     * @param chunksize objects locked per transaction, null for the policy's value
     * @param from node to restore from, null for none
     * @param enableAction how the partitions are enabled
     */
    abstract void rebalance(AvailabilityZone currentZone, Long threads,
        Long chunksize, String from, PartitionManager.EnableAction enableAction);

    /**
     * Returns the stored array itself, not a copy, and returns null when no quorum class was
     * added.
     */
    String[] getQuorumNotifierClassNames() {
       return this.customQuorum;
    }

    /**
     * Starts a validation pass. It first drops claims whose policy no longer exists or has no
     * name, which frees those mappers for other policies. It then clears any pending claims left
     * over from an unfinished earlier pass. Call it before validateMapper and endValidateMapper.
     */
    void startValidateMapper() {
        Iterator<Map.Entry<String, String>> it = globalMappers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // exists() runs a write-locked lookup of each claiming policy.
            if (entry.getValue() == null || exists(globalMappers.get(entry.getKey())) == false) {
                it.remove();
            }
        }
        pendingMappers.clear();
    }

    /**
     * Claims mapperName for this policy. The claim fails if another policy already holds the name,
     * whether committed or pending in this pass. A repeated claim by the same policy is allowed
     * and leaves the claim unchanged.
     */
    void validateMapper(String mapperName) throws HighAvailabilityException {
        if ( globalMappers.get(mapperName) != null ) {
            if (globalMappers.get(mapperName).equals(this.dataDistributionPolicyName) == false) {
                throw new HighAvailabilityException(MessageFormat.format(ERROR_DUPLICATE_MAPPER,mapperName));
            }
        }
        if ( pendingMappers.get(mapperName) != null ) {
            if (pendingMappers.get(mapperName).equals(this.dataDistributionPolicyName) == false) {
                throw new HighAvailabilityException(MessageFormat.format(ERROR_DUPLICATE_MAPPER,mapperName));
            }
        }
        // The claim is only pending. It becomes visible to later passes only after
        // endValidateMapper runs.
        pendingMappers.put(mapperName, this.dataDistributionPolicyName);
    }

    /**
     * Commits every claim made in this pass, so it should run only after all validateMapper calls
     * have succeeded. A pass that throws partway leaves its pending claims until the next
     * startValidateMapper clears them.
     */
    void endValidateMapper() {
        globalMappers.putAll(pendingMappers);
        pendingMappers.clear();
    }
}
