/*
 * Policy that stores mapper definitions and a partition count, and leaves the creation of
 * partitions to a per-zone balancer when a zone is activated. Each mapper is checked when it is
 * defined, then saved as ManagedMap entries owned by the policy and keyed by mapper name.
 * activate(zone) validates the stored mappers again, sets up the zone's balancer and partitions,
 * and only then installs the mappers for that zone. getPartitions, deactivatePartitions and
 * isRebalancing walk the policy's zones and skip any zone that has no balancer in this JVM.
 * Round-robin mappers are always refused.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.ha.mappers.CustomMapper;
import com.tibco.ep.dtm.ha.mappers.DynamicPartitionMapper;
import com.tibco.ep.dtm.ha.mappers.PartitionBalancer;
import com.tibco.ep.dtm.ha.mappers.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data distribution policy that places a fixed number of partitions per availability zone on the
 * zone's active nodes by consistent hashing, and places them again when nodes come and go.
 */
@Managed
public class DynamicDataDistributionPolicy extends DataDistributionPolicy {

    private static final Logger logger = LoggerFactory.getLogger(DynamicDataDistributionPolicy.class);

    /**
     * The doubled quotes print as single quotes, so formatting with "M" gives "Round robin mapper
     * 'M' is not valid for consistent hashing".
     */
    static final String INVALID_ROUND_ROBIN = "Round robin mapper ''{0}'' is not valid for consistent hashing";
    static final String INVALID_CUSTOM_METHOD = "Class ''{0}'' has no static method ''{1}'' taking the object to map";

    // Names of the ManagedMaps that remember the mappers: the key is the mapped class name.
    private static final String KEY_MAPPERS = "keyMappers";
    private static final String FIELD_MAPPERS = "fieldMappers";
    /**
     * A custom mapper needs two values, so it uses two maps under the same mapper name: one map
     * for the class and one for the method.
     */
    private static final String CUSTOM_CLASSES = "customClasses";
    private static final String CUSTOM_METHODS = "customMethods";

    /**
     * Node name patterns (regular expressions); null means every node.
     */
    private String primaryNodePattern;
    /**
     * Both patterns stay null until setNodePattern is called; getNodePattern turns null into ".*".
     */
    private String backupNodePattern;

    /**
     * This value is read only when a zone's balancer is created. With 4, zone ExampleZone gets
     * partitions ExampleZone_0 to ExampleZone_3.
     */
    private long numberOfPartitions = 1;

    DynamicDataDistributionPolicy(@KeyField(fieldName = "dataDistributionPolicyName") String dataDistributionPolicyName) {
        super(dataDistributionPolicyName);
    }

    /**
     * Get the policy with the given name, creating it if absent.
     */
    public static DynamicDataDistributionPolicy getOrCreate(String dataDistributionPolicyName) {
        KeyManager<DynamicDataDistributionPolicy> keyManager = new KeyManager<DynamicDataDistributionPolicy>();
        KeyQuery<DynamicDataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DynamicDataDistributionPolicy.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("dataDistributionPolicyName", dataDistributionPolicyName);
        keyQuery.defineQuery(keyFieldValueList);
        // If a policy with this name already exists, it is returned write-locked. A caller that
        // configures it again simply overwrites the earlier settings.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Set the pattern of the node names that may hold the given region type.
     * @param regionType PRIMARY for active nodes, BACKUP for replica nodes
     * @param pattern regular expression; null means every node
     */
    public void setNodePattern(RegionType regionType, String pattern) {
        // Any value other than PRIMARY, null included, sets the backup pattern.
        if (regionType == RegionType.PRIMARY) {
            primaryNodePattern = pattern;
        } else {
            backupNodePattern = pattern;
        }
    }

    /**
     * Get the pattern of the node names that may hold the given region type.
     */
    public String getNodePattern(RegionType regionType) {
        String pattern = (regionType == RegionType.PRIMARY) ? primaryNodePattern : backupNodePattern;
        // With no pattern set, ".*" is returned, so the balancer's Pattern.matches accepts every
        // node name.
        return (pattern == null) ? ".*" : pattern;
    }

    /**
     * Set the number of partitions created in each zone that uses this policy.
     */
    public void setNumberOfPartitions(long numberOfPartitions) {
        // No range check is made here. Zero gives a zone with no partitions. A zone that is
        // already active keeps the partition count it was created with.
        this.numberOfPartitions = numberOfPartitions;
    }

    public long getNumberOfPartitions() {
        return numberOfPartitions;
    }

    @Override
    public void createHashMapperByField(String mapperName, String mappingField) throws HighAvailabilityException {
        try {
            // The field is validated before anything is stored, so a bad definition leaves no
            // entry behind. Only the message of the ConfigurationException is kept.
            Utils.validateField(mapperName, mappingField);
        } catch (ConfigurationException e) {
            throw new HighAvailabilityException(e.getMessage());
        }
        // Defining the same mapper name again replaces its field instead of adding a second entry.
        ManagedMap.getOrCreate(this, FIELD_MAPPERS, mapperName, mappingField);
    }

    @Override
    public void createHashMapperByKey(String mapperName, String keyName) throws HighAvailabilityException {
        try {
            Utils.validateKey(mapperName, keyName);
        } catch (ConfigurationException e) {
            throw new HighAvailabilityException(e.getMessage());
        }
        ManagedMap.getOrCreate(this, KEY_MAPPERS, mapperName, keyName);
    }

    @Override
    public void createCustomMapper(String mapperName, String className, String methodName) throws HighAvailabilityException {
        try {
            // Any reflective failure, whether the class is missing or the method is, gives the
            // same message.
            CustomMapper.findMethod(className, methodName);
        } catch (ReflectiveOperationException e) {
            throw new HighAvailabilityException(MessageFormat.format(INVALID_CUSTOM_METHOD, className, methodName));
        }
        // Both entries are written under the same mapper name, and activate relies on this to pair
        // them.
        ManagedMap.getOrCreate(this, CUSTOM_CLASSES, mapperName, className);
        ManagedMap.getOrCreate(this, CUSTOM_METHODS, mapperName, methodName);
    }

    @Override
    public void createRoundRobinMapper(String mapperName) throws HighAvailabilityException {
        // Every call fails, so no round-robin mapper is ever stored.
        throw new HighAvailabilityException(MessageFormat.format(INVALID_ROUND_ROBIN, mapperName));
    }

    @Override
    public List<String> getPartitions() {
        List<String> partitions = new ArrayList<String>();
        for (AvailabilityZone zone : getAvailabilityZones()) {
            // Zones not activated in this JVM have no balancer and add nothing. For example, one
            // active zone with 4 partitions yields a list of 4 names.
            if (PartitionBalancer.find(zone) != null) {
                partitions.addAll(Arrays.asList(PartitionBalancer.getPartitions(zone.getName())));
            }
        }
        return partitions;
    }

    @Override
    public void setPartitionNotifier(PartitionNotifier pNotifier, String pName) {
        // Only the partition name is used. The partition must already be defined with
        // PartitionManager, as it is once a zone has been activated.
        PartitionManager.getPartition(pName).setNotifier(pNotifier);
    }

    @Override
    void activate(AvailabilityZone zone) throws HighAvailabilityException {
        logger.debug("policy:" + getName() + " activate zone " + zone.getName());
        // All four maps are read once at the start, so validation and installation work on the
        // same set of entries.
        List<ManagedMap> keyMappers = ManagedMap.getAll(this, KEY_MAPPERS);
        List<ManagedMap> fieldMappers = ManagedMap.getAll(this, FIELD_MAPPERS);
        List<ManagedMap> customMappers = ManagedMap.getAll(this, CUSTOM_CLASSES);
        List<ManagedMap> customMethods = ManagedMap.getAll(this, CUSTOM_METHODS);

        // Every stored class name, whether from a key, field or custom mapper, is validated
        // between the start and end calls. This happens before any balancer or partition is set up
        // for the zone.
        startValidateMapper();
        for (List<ManagedMap> mappers : List.of(keyMappers, fieldMappers, customMappers)) {
            for (ManagedMap mapper : mappers) {
                validateMapper(mapper.getKey());
            }
        }
        endValidateMapper();

        // Mappers are installed only after the zone's balancer and partitions have been set up.
        PartitionBalancer.createPartitionBalancer(zone);
        PartitionBalancer.initializePartitions(zone);

        for (ManagedMap mapper : keyMappers) {
            // The entry key is the mapped class name and its value is the key name, installed for
            // this zone.
            DynamicPartitionMapper.installSingleMapper(mapper.getKey(), mapper.getValue(), zone);
        }
        for (ManagedMap mapper : fieldMappers) {
            DynamicPartitionMapper.installSingleFieldMapper(mapper.getKey(), mapper.getValue(), zone);
        }
        // The class and method entries of a custom mapper are created together, so they pair by index.
        for (int i = 0; i < customMappers.size(); i++) {
            CustomMapper.installMapper(customMappers.get(i).getKey(), customMappers.get(i).getValue(),
                    customMethods.get(i).getValue());
        }
    }

    @Override
    void deactivatePartitions() {
        // Zones without a balancer are skipped, so calling this twice, or before activation, does
        // nothing for them.
        for (AvailabilityZone zone : getAvailabilityZones()) {
            if (PartitionBalancer.find(zone) != null) {
                PartitionBalancer.deactivatePartitions(zone);
            }
        }
    }

    @Override
    boolean isRebalancing(String partitionName) {
        for (AvailabilityZone zone : getAvailabilityZones()) {
            // The balancer check comes first. The answer reflects the whole zone's re-balancing
            // state, not that of the single partition.
            if (PartitionBalancer.find(zone) != null
                    && Arrays.asList(PartitionBalancer.getPartitions(zone.getName())).contains(partitionName)
                    && PartitionBalancer.isRebalancing(zone.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-balance the zone's partitions; null values are replaced by the policy's values and no
     * restore node.
     */
    @Override
    void rebalance(AvailabilityZone currentZone, Long threads, Long chunksize, String from,
            PartitionManager.EnableAction enableAction) {
        PartitionBalancer balancer = PartitionBalancer.find(currentZone);
        if (balancer == null) {
            // An inactive zone is only logged. The caller gets no exception and nothing is
            // re-balanced.
            logger.warn("Availability zone {} is not active, nothing to re-balance", currentZone.getName());
            return;
        }
        // For example, threads null with chunksize 500 uses the policy's thread count and 500
        // objects per transaction. A null from becomes "", which means no restore node.
        PartitionProperties properties = getpartitionProperties();
        balancer.asyncRebalance(
                (threads != null) ? threads : properties.getNumberOfThreads(),
                (chunksize != null) ? chunksize : properties.getObjectsLockedPerTransaction(),
                (from != null) ? from : "",
                enableAction);
    }
}
