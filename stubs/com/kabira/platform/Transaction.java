// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction services; every unit of work is one transaction of the engine.
 */
public final class Transaction {
    private static final Logger logger = LoggerFactory.getLogger(Transaction.class);

    /**
     * Isolation level of a transaction (accepted, changes nothing).
     */
    public enum IsolationLevel {
        /** Serializable. */
        SERIALIZABLE,
        /** Read committed with snapshot reads. */
        READ_COMMITTED_SNAPSHOT
    }

    private Transaction() {
    }

    /**
     * Describes the current transaction (logged at DEBUG).
     * @param description the description
     */
    public static void setTransactionDescription(String description) {
        logger.debug("transaction: {}", description);
    }
}
