// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * Nodes a query runs on; one store stands for the whole cluster, so a scope narrows nothing.
 */
public class QueryScope {
    /** The whole cluster. */
    public static final QueryScope QUERY_CLUSTER = new QueryScope();

    /**
     * Audit of the scope (accepted, changes nothing).
     */
    public enum AuditMode {
        /** Audit that the type is distributed. */
        AUDIT_DISTRIBUTION
    }

    /**
     * Creates a scope of no node in particular.
     */
    public QueryScope() {
    }

    /**
     * Creates a scope over the given nodes.
     * @param nodes node names
     */
    public QueryScope(String[] nodes) {
    }

    /**
     * Adds a node to the scope (accepted, changes nothing).
     * @param nodeName the node name
     */
    public void addNode(String nodeName) {
    }

    /**
     * Sets the audit mode (accepted, changes nothing).
     * @param auditMode the audit mode
     */
    public void setAuditMode(AuditMode auditMode) {
    }
}
