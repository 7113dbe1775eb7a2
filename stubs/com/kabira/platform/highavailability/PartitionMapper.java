// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

import com.kabira.platform.annotation.Managed;

/**
 * Maps an object of a managed class to the name of its partition.
 */
@Managed
public abstract class PartitionMapper {
    /**
     * Names the partition of an object.
     * @param obj the object
     * @return the partition name
     */
    public abstract String getPartition(Object obj);

    /**
     * Mapper installation properties.
     */
    public static class Properties {
        /**
         * How the mapper is audited when installed.
         */
        public enum Audit {
            /** Defer the audit. */
            VERIFY_DEFER_INSTALL,
            /** Verify the partitioning. */
            VERIFY_PARTITIONING
        }

        private final Audit m_audit;

        /**
         * Creates the properties.
         * @param audit the audit option
         */
        public Properties(Audit audit) {
            m_audit = audit;
        }
    }
}
