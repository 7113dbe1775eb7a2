// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines partitions and installs partition mappers. Partitions and mappers are kept in static
 * maps guarded by this class's monitor; no data moves between nodes.
 */
public final class PartitionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PartitionManager.class);

    // Partitions by name, in definition order.
    private static final Map<String, Partition> PARTITIONS = new LinkedHashMap<>();
    // Mappers by the name of the class they map.
    private static final Map<String, PartitionMapper> MAPPERS = new HashMap<>();

    /**
     * How a partition joins the cluster when enabled.
     */
    public enum EnableAction {
        /** Join, merging the data. */
        JOIN_CLUSTER,
        /** Join, discarding the local data. */
        JOIN_CLUSTER_PURGE,
        /** Join, restoring the data from the active node. */
        JOIN_CLUSTER_RESTORE
    }

    /**
     * How a partition leaves the cluster when disabled.
     */
    public enum DisableAction {
        /** Leave the cluster. */
        LEAVE_CLUSTER,
        /** Leave the cluster even if that loses the partition. */
        LEAVE_CLUSTER_FORCE
    }

    private PartitionManager() {
    }

    /**
     * Defines a new partition, or redefines an existing one keeping its state.
     * @param name the partition name
     * @param properties the partition properties
     * @param activeNode the active node
     * @param replicas the replica nodes, or null for none
     * @throws IllegalArgumentException if the name or the active node is null or empty
     */
    public static void definePartition(
            String name, Partition.Properties properties, String activeNode, ReplicaNode[] replicas) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("A partition name must be given");
        }
        if (activeNode == null || activeNode.isEmpty()) {
            throw new IllegalArgumentException("An active node must be given for partition " + name);
        }
        synchronized (PartitionManager.class) {
            final Partition partition = PARTITIONS.get(name);
            if (partition == null) {
                PARTITIONS.put(name, new Partition(name, properties, activeNode, replicas));
                LOGGER.info("Partition {} defined, active node {}", name, activeNode);
            } else {
                partition.redefine(properties, activeNode, replicas);
                LOGGER.info("Partition {} redefined, active node {}", name, activeNode);
            }
        }
    }

    /**
     * Finds a partition.
     * @param name the partition name
     * @return the partition
     * @throws PartitionNotFound if no partition has this name
     */
    public static synchronized Partition getPartition(String name) {
        final Partition partition = PARTITIONS.get(name);
        if (partition == null) {
            throw new PartitionNotFound("Partition " + name + " is not defined");
        }
        return partition;
    }

    /**
     * @return every defined partition, in definition order
     */
    public static synchronized Partition[] getPartitions() {
        return PARTITIONS.values().toArray(new Partition[0]);
    }

    /**
     * Installs the mapper of a class.
     * @param className the name of the mapped class
     * @param mapper the mapper
     * @param properties the mapper properties
     * @return the mapper replaced, or null
     */
    public static synchronized PartitionMapper setMapper(
            String className, PartitionMapper mapper, PartitionMapper.Properties properties) {
        LOGGER.info("Partition mapper {} set for {}", mapper, className);
        return MAPPERS.put(className, mapper);
    }

    /**
     * Installs the mapper of a class.
     * @param cls the mapped class
     * @param mapper the mapper
     * @param properties the mapper properties
     * @return the mapper replaced, or null
     */
    public static PartitionMapper setMapper(
            Class<?> cls, PartitionMapper mapper, PartitionMapper.Properties properties) {
        return setMapper(cls.getName(), mapper, properties);
    }

    /**
     * Finds the mapper of a class (HOST: used by the object store).
     * @param cls the class
     * @return the mapper set for the class or its nearest superclass, or null
     */
    public static synchronized PartitionMapper mapperFor(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            final PartitionMapper mapper = MAPPERS.get(c.getName());
            if (mapper != null) {
                return mapper;
            }
        }
        return null;
    }
}
