// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

import com.kabira.platform.annotation.Managed;

/**
 * Receives the state changes of the partition it is set on.
 */
@Managed
public abstract class PartitionNotifier {
    /**
     * A partition changed state.
     * @param oldPartition a copy of the partition before the change
     * @param newPartition the partition after the change
     */
    protected abstract void stateChange(Partition oldPartition, Partition newPartition);
}
