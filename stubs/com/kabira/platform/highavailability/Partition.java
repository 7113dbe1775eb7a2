// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;

/**
 * A partition: its name, state, nodes and properties. State changes stamp the time and call the
 * partition's notifier; no data moves. Guarded by the {@link PartitionManager} class monitor.
 */
public class Partition {
    private static final Logger LOGGER = LoggerFactory.getLogger(Partition.class);

    /**
     * Partition states.
     */
    public enum State {
        /** Defined, not yet enabled. */
        INITIAL,
        /** Enabled. */
        ACTIVE,
        /** Moving to new nodes. */
        MIGRATING,
        /** Copying to replicas. */
        REPLICATING,
        /** Disabled. */
        UNAVAILABLE,
        /** Being updated. */
        UPDATING
    }

    /**
     * Partition status as seen from this node.
     */
    public enum Status {
        /** Defined, this node is its active node or a replica. */
        LOCAL_DEFINED,
        /** Enabled, this node is its active node or a replica. */
        LOCAL_ENABLED,
        /** Disabled on this node. */
        LOCAL_DISABLED,
        /** Defined, this node holds no copy. */
        REMOTE_DEFINED,
        /** Enabled, this node holds no copy. */
        REMOTE_ENABLED
    }

    /**
     * Partition properties.
     */
    public static class Properties {
        /**
         * How the node list is audited.
         */
        public enum ForeignAudit {
            /** Verify the node list. */
            VERIFY_NODE_LIST,
            /** Ignore the node list. */
            IGNORE_NODE_LIST
        }

        /**
         * What a replica does when the partition is enabled.
         */
        public enum ReplicaAudit {
            /** Discard the replica. */
            DISCARD_REPLICA,
            /** Wait for the active node. */
            WAIT_ACTIVE
        }

        /**
         * What a remote node does when the partition is enabled.
         */
        public enum RemoteEnableAction {
            /** Enable the partition. */
            ENABLE_PARTITION,
            /** Leave the partition disabled. */
            LEAVE_DISABLED
        }

        // Null until set: the caller's own default (such as a policy's value) applies.
        private Boolean m_broadcastUpdates;
        private Boolean m_forceReplication;
        private Long m_numberOfThreads;
        private Long m_objectsLockedPerTransaction;
        private RemoteEnableAction m_remoteEnableAction = RemoteEnableAction.ENABLE_PARTITION;
        private ForeignAudit m_foreignAudit = ForeignAudit.VERIFY_NODE_LIST;
        private ReplicaAudit m_replicaAudit = ReplicaAudit.WAIT_ACTIVE;
        private String m_restoreFromNode;

        /**
         * Creates properties: the flags and numbers stay unset, the options take their defaults.
         */
        public Properties() {
        }

        // A copy, so that a partition does not share its properties with the caller.
        Properties copy() {
            final Properties copy = new Properties();
            copy.m_broadcastUpdates = m_broadcastUpdates;
            copy.m_forceReplication = m_forceReplication;
            copy.m_numberOfThreads = m_numberOfThreads;
            copy.m_objectsLockedPerTransaction = m_objectsLockedPerTransaction;
            copy.m_remoteEnableAction = m_remoteEnableAction;
            copy.m_foreignAudit = m_foreignAudit;
            copy.m_replicaAudit = m_replicaAudit;
            copy.m_restoreFromNode = m_restoreFromNode;
            return copy;
        }

        /**
         * @param broadcastUpdates whether definition updates go to every node
         */
        public void broadcastUpdates(Boolean broadcastUpdates) {
            m_broadcastUpdates = broadcastUpdates;
        }

        /**
         * @param forceReplication whether objects are copied to existing replicas
         */
        public void forceReplication(Boolean forceReplication) {
            m_forceReplication = forceReplication;
        }

        /**
         * @param numberOfThreads threads used by migrations
         */
        public void setNumberOfThreads(Long numberOfThreads) {
            m_numberOfThreads = numberOfThreads;
        }

        /**
         * @param objectsLockedPerTransaction objects handled per transaction by migrations
         */
        public void setObjectsLockedPerTransaction(Long objectsLockedPerTransaction) {
            m_objectsLockedPerTransaction = objectsLockedPerTransaction;
        }

        /**
         * @param remoteEnableAction what a remote node does on enable
         */
        public void setRemoteEnableAction(RemoteEnableAction remoteEnableAction) {
            m_remoteEnableAction = remoteEnableAction;
        }

        /**
         * @param foreignAudit how the node list is audited
         */
        public void setForeignAudit(ForeignAudit foreignAudit) {
            m_foreignAudit = foreignAudit;
        }

        /**
         * @param replicaAudit what a replica does on enable
         */
        public void setReplicaAudit(ReplicaAudit replicaAudit) {
            m_replicaAudit = replicaAudit;
        }

        /**
         * @param nodeName the node to restore from after a multi-master event
         */
        public void restoreFromNode(String nodeName) {
            m_restoreFromNode = nodeName;
        }

        /**
         * @return whether definition updates go to every node, null if not set
         */
        public Boolean getBroadcastUpdates() {
            return m_broadcastUpdates;
        }

        /**
         * @return whether objects are copied to existing replicas, null if not set
         */
        public Boolean getForceReplication() {
            return m_forceReplication;
        }

        /**
         * @return threads used by migrations, null if not set
         */
        public Long getNumberOfThreads() {
            return m_numberOfThreads;
        }

        /**
         * @return objects handled per transaction by migrations, null if not set
         */
        public Long getObjectsLockedPerTransaction() {
            return m_objectsLockedPerTransaction;
        }

        /**
         * @return what a remote node does on enable
         */
        public RemoteEnableAction getRemoteEnableAction() {
            return m_remoteEnableAction;
        }

        /**
         * @return how the node list is audited
         */
        public ForeignAudit getForeignAudit() {
            return m_foreignAudit;
        }

        /**
         * @return what a replica does on enable
         */
        public ReplicaAudit getReplicaAudit() {
            return m_replicaAudit;
        }

        /**
         * @return the node to restore from, or null
         */
        public String getRestoreFromNode() {
            return m_restoreFromNode;
        }
    }

    private final String m_name;
    private Properties m_properties;
    private String m_activeNode;
    private ReplicaNode[] m_replicas;
    private State m_state;
    private Date m_lastStateChangeTime;
    private PartitionNotifier m_notifier;

    // A new partition, in state INITIAL.
    Partition(String name, Properties properties, String activeNode, ReplicaNode[] replicas) {
        m_name = name;
        m_state = State.INITIAL;
        m_lastStateChangeTime = new Date();
        redefine(properties, activeNode, replicas);
    }

    // A copy of another partition, handed to notifiers as the old partition.
    private Partition(Partition other) {
        m_name = other.m_name;
        m_properties = other.m_properties.copy();
        m_activeNode = other.m_activeNode;
        m_replicas = other.m_replicas;
        m_state = other.m_state;
        m_lastStateChangeTime = other.m_lastStateChangeTime;
        m_notifier = other.m_notifier;
    }

    // Sets the definition, keeping the state. Called with the PartitionManager monitor held.
    void redefine(Properties properties, String activeNode, ReplicaNode[] replicas) {
        m_properties = properties.copy();
        m_activeNode = activeNode;
        m_replicas = (replicas == null) ? new ReplicaNode[0] : replicas.clone();
    }

    /**
     * @return the partition name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the current state
     */
    public State getCurrentState() {
        synchronized (PartitionManager.class) {
            return m_state;
        }
    }

    /**
     * @return the status as seen from this node: LOCAL when this node is the active node or a
     *         replica
     */
    public Status getCurrentStatus() {
        synchronized (PartitionManager.class) {
            final String localNode = System.getProperty("com.kabira.platform.node.name");
            boolean local = localNode != null && localNode.equals(m_activeNode);
            for (ReplicaNode replica : m_replicas) {
                local = local || replica.getNodeName().equals(localNode);
            }
            switch (m_state) {
                case INITIAL:
                    return local ? Status.LOCAL_DEFINED : Status.REMOTE_DEFINED;
                case UNAVAILABLE:
                    return Status.LOCAL_DISABLED;
                default:
                    return local ? Status.LOCAL_ENABLED : Status.REMOTE_ENABLED;
            }
        }
    }

    /**
     * @return the time of the last state change
     */
    public Date getLastStateChangeTime() {
        synchronized (PartitionManager.class) {
            return m_lastStateChangeTime;
        }
    }

    /**
     * @return the active node
     */
    public String getActiveNode() {
        synchronized (PartitionManager.class) {
            return m_activeNode;
        }
    }

    /**
     * @return the replica node names, in definition order
     */
    public String[] getReplicaNodes() {
        synchronized (PartitionManager.class) {
            final String[] names = new String[m_replicas.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = m_replicas[i].getNodeName();
            }
            return names;
        }
    }

    /**
     * @param nodeName a replica node name
     * @return that replica, or null if the node is no replica
     */
    public ReplicaNode getReplicaNode(String nodeName) {
        synchronized (PartitionManager.class) {
            for (ReplicaNode replica : m_replicas) {
                if (replica.getNodeName().equals(nodeName)) {
                    return replica;
                }
            }
            return null;
        }
    }

    /**
     * @return the partition properties
     */
    public Properties getProperties() {
        synchronized (PartitionManager.class) {
            return m_properties;
        }
    }

    /**
     * Sets the notifier called on each state change.
     * @param notifier the notifier
     */
    public void setNotifier(PartitionNotifier notifier) {
        synchronized (PartitionManager.class) {
            m_notifier = notifier;
        }
    }

    /**
     * Enables the partition: it becomes ACTIVE.
     * @param action how it joins the cluster
     */
    public void enable(PartitionManager.EnableAction action) {
        changeState(State.ACTIVE, null, null, null);
    }

    /**
     * Disables the partition: it becomes UNAVAILABLE.
     * @param action how it leaves the cluster
     */
    public void disable(PartitionManager.DisableAction action) {
        changeState(State.UNAVAILABLE, null, null, null);
    }

    /**
     * Moves the partition to a new active node and replicas, with new properties.
     * @param properties the new properties
     * @param activeNode the new active node
     * @param replicas the new replicas, or null for none
     */
    public void migrate(Properties properties, String activeNode, ReplicaNode[] replicas) {
        changeState(null, properties, activeNode, replicas);
    }

    /**
     * Updates the thread count and batch size of the partition.
     * @param properties holds the new thread count and batch size
     */
    public void update(Properties properties) {
        synchronized (PartitionManager.class) {
            m_properties.setNumberOfThreads(properties.getNumberOfThreads());
            m_properties.setObjectsLockedPerTransaction(properties.getObjectsLockedPerTransaction());
        }
    }

    // Applies a state change (a null state keeps the state, a null active node keeps the
    // definition), stamps the time and calls the notifier, outside the monitor, with a copy of the
    // old partition.
    private void changeState(State state, Properties properties, String activeNode, ReplicaNode[] replicas) {
        final Partition old;
        final PartitionNotifier notifier;
        synchronized (PartitionManager.class) {
            old = new Partition(this);
            if (state != null) {
                m_state = state;
            }
            if (activeNode != null) {
                redefine(properties, activeNode, replicas);
            }
            m_lastStateChangeTime = new Date();
            notifier = m_notifier;
        }
        LOGGER.info("Partition {}: {} on {} -> {} on {}",
                m_name, old.m_state, old.m_activeNode, getCurrentState(), getActiveNode());
        if (notifier != null) {
            notifier.stateChange(old, this);
        }
    }
}
