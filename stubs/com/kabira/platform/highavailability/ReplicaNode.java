// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

/**
 * A replica node of a partition with its replication type.
 */
public class ReplicaNode {
    /**
     * How a replica receives updates.
     */
    public enum ReplicationType {
        /** Updated in the same transaction. */
        SYNCHRONOUS,
        /** Updated after the transaction. */
        ASYNCHRONOUS
    }

    private final String m_nodeName;
    private final ReplicationType m_replicationType;

    /**
     * Creates a replica node.
     * @param nodeName the node name
     * @param replicationType the replication type
     */
    public ReplicaNode(String nodeName, ReplicationType replicationType) {
        m_nodeName = nodeName;
        m_replicationType = replicationType;
    }

    /**
     * @return the node name
     */
    public String getNodeName() {
        return m_nodeName;
    }

    /**
     * @return the replication type
     */
    public ReplicationType getReplicationType() {
        return m_replicationType;
    }
}
