package com.tibco.ep.dtm.ha;

/**
 * Order in which DataDistributionBranches are disabled.
 */
public enum DisableOrder {
    /**
     * DataDistributionBranches are disabled in reverse order.
     */
    REVERSE_ORDERED,
    /**
     * DataDistributionBranches are disabled with Replication DataDistributionBranches first then the locally mastered DataDistributionBranches
     */
    REVERSE_LOCAL_THEN_REMOTE
}
