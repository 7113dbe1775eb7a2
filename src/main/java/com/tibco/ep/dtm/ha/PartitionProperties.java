package com.tibco.ep.dtm.ha;

import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

/**Class describes partition characteristics.  Partitions are created to hold a set of 
 * object regions, specified as part an availability zone.
 * 
 *
 */
public final class PartitionProperties {

	/**
	 * Every field has a default, so a new instance is usable without any setter call. Setters
	 * store values unchanged and check nothing against the other fields, so any combination,
	 * including null for the enum fields, is kept as given.
	 */
	private boolean forceReplication = false;

	private long objectsLockedPerTransaction = 1000;

	private long numberOfThreads = 1;

	/**
	 * By default node lists are verified on join, so a foreign node missing from the configured
	 * list fails verification unless this is changed.
	 */
	private Partition.Properties.ForeignAudit foreignAudit = Partition.Properties.ForeignAudit.VERIFY_NODE_LIST;

	/**
	 * By default a join that meets contention waits for the result rather than failing at once.
	 */
	private Partition.Properties.ReplicaAudit replicaAudit = Partition.Properties.ReplicaAudit.WAIT_ACTIVE;

	private PartitionManager.DisableAction disableAction = PartitionManager.DisableAction.LEAVE_CLUSTER_FORCE;

	private PartitionManager.EnableAction enableAction = PartitionManager.EnableAction.JOIN_CLUSTER;

	private Partition.Properties.RemoteEnableAction remoteEnableAction = Partition.Properties.RemoteEnableAction.LEAVE_DISABLED;

	/** Constructor */
	public PartitionProperties () {
	}

	/** If true, force replication occurs when the partition is joined. Default is false.  Must be true is there is no 
	 * syncUpdate replicator.
	 * 
	 * @param forceReplication
	 */
	public void setForceReplication(boolean forceReplication) {
		this.forceReplication = forceReplication;
	}

	/** Get the force replication indicator
	 * 
	 * @return true if forced replication occurs when the partition is joined
	 */
	public boolean getForceReplication() {
		return this.forceReplication;
	}

	/** The maximum number of objects that are locked in one transaction when a region is replicated 
	 * during synchronization.   The default is 1000. The transactions occur frequently enough
	 * to limit impact, but with good throughput.   This limit can be lowered to reduce the impact on 
	 * other transactions competing for the same objects.  Lowering the limit increases synchronization
	 * time. Setting a very large number is ok, since locks are implied by locks in ThreadManager, the
	 * batch size is very likely to be much smaller anyway.  For a replicator this represents maximum number
	 * of updates that will be accepted for each transaction.
	 * 
	 * @param objectsLockedPerTransaction
	 * @throws HighAvailabilityException
	 */
	public void setObjectsLockedPerTransaction(long objectsLockedPerTransaction) throws HighAvailabilityException {
		// The value is stored as given, with no range check here, so zero or negative values are
		// kept and this method itself never throws.
		this.objectsLockedPerTransaction = objectsLockedPerTransaction;
	}

	/** Get objects locked per transaction value.
	 * 
	 * @return defined value
	 */
	public long getObjectsLockedPerTransaction() {
		return this.objectsLockedPerTransaction;
	}

	/** The number of EMS threads dedicated to replicating this partition. The 
	 * default is 1. A higher value can give better throughput, however it would 
	 * give less responsiveness to other partitions that are also consuming
	 * background thread time. For a replicator this represents the number of 
	 * threads available for receiving updates.
	 * 
	 * @param numberOfThreads
	 * @throws HighAvailabilityException
	 */
	public void setNumberOfThreads(long numberOfThreads) throws HighAvailabilityException {
		// Like the lock limit, this is stored unchanged, and a value below 1 is not rejected here.
		this.numberOfThreads = numberOfThreads;
	}

	/** Get the value for number of threads. 
	 * 
	 * @return defined value
	 */
	public long getNumberOfThreads() {
		return this.numberOfThreads;
	}

	/** Defines auditing with regard to foreign nodes in the partition list when joining the partition.  Not applicable for 
	 * regions that are replicators.  If regions of type primary or backup are homed elsewhere, their
	 * nodes are added the partition's node list.
	 * <p>
	 * None indicates that no auditing occurs when the partition is joined.
	 * <p>
	 * Verify node list indicates that the node list must match. If any nodes are in the partition list,
	 * they must be in the Partition.Properties node list to verify successfully.
	 * <p>
	 * Set node list means the partition list is set to the Partition.Properties node list even if there are 
	 * nodes in the partition list that aren't in the Partition.Properties node list. If there are such nodes,
	 * they are not removed from the partition list unless PartitionManager:Mode:LEAVE is specified and they have
	 * become inactive.
	 * @param foreignAudit the foreign audit policy.
	 */
	public void setForeignAudit(Partition.Properties.ForeignAudit foreignAudit) {
		this.foreignAudit = foreignAudit;
	}

	/** Get the foreign audit policy.
	 * @return the defined foreign audit policy.
	 */
	public Partition.Properties.ForeignAudit getForeignAudit() {
		return this.foreignAudit;
	}

	/** Defines auditing of insert operations on the replicas stored on this node during the join operation.
	 * <p>
	 * None indicates that no auditing occurs. The replica will have the same objects as the region on the remote node.
	 * New references can occur when reparenting a referenced object, during key conflict processing.
	 * <p>
	 * Expunge indicates that all object not also in the region are deleted.  Expunge should only 
	 * be used when the replica has been audited as recoverable and the last region leaves the cluster without 
	 * deleting the region, or when the SYSTEM leaves the cluster.  Use of expunge removes the need to inform the 
	 * replicas being removed that they are no longer replicas.
	 * <p>
	 * transfer stored replica to active region is disallowed if the replica list contains a membership list.  It 
	 * would add conflict processing come into effect unnecessarily.
	 * <p>
	 * Wait active indicates that the operation waits for the result if there is contention.  Both of the attempting 
	 * operations succeed, one of them gets DTM exceptionWrongState.   In that case, the properties fail and 
	 * the partition must be rejoined. If the application is expecting to concurrently activate replicas into the 
	 * same namespace, but does not join concurrently, Wait active should be specified.  
	 * <p>
	 * no wait indicates that the operation does not wait 
	 * to determine the result if one of those operations is already doing the audit. Wait no specifies that the join
	 * operation does not complete unless the replica has successfully been transferred to the active namespace
	 * or the audit otherwise determined moving it to be inappropriate. If an error occurs during audit processing
	 * the join fails. If the application is expecting to concurrently activate replicas into the same namespace and 
	 * would prefer to let one of the operations to succeed and fail the other, Wait no should be specified.
	 * @param replicaAudit
	 */
	public void setReplicaAudit(Partition.Properties.ReplicaAudit replicaAudit) {
		this.replicaAudit = replicaAudit;
	}

	/** Get the partition replica audit policy.
	 * @return the policy.
	 */
	public Partition.Properties.ReplicaAudit getReplicaAudit() {
		return this.replicaAudit;
	}

	/** Set the disable action.
	 * 
	 * @param disableAction The disable action.
	 */
	public void setDisableAction(PartitionManager.DisableAction disableAction) {
		this.disableAction = disableAction;
	}

	/** Get the disable action.
	 * 
	 * @return The disable action.
	 */
	public PartitionManager.DisableAction getDisableAction() {
		return this.disableAction;
	}

	/** Set the re-enable action for this node.
	 * 
	 * @param enableAction The enable action.
	 */
	public void setEnableAction(PartitionManager.EnableAction enableAction) {
		this.enableAction = enableAction;
	}

	/** Get the enable action.
	 * 
	 * @return The defined value.
	 */
	public PartitionManager.EnableAction getEnableAction() {
		return this.enableAction;
	}

	/** Set the remote enable action.  This parameter cannot be SYSTEM.
	 * 
	 * @param remoteEnableAction The enable action.
	 */
	public void setRemoteEnableAction(Partition.Properties.RemoteEnableAction remoteEnableAction) {
		// Any value, including null, is stored as given, with no check made here.
		this.remoteEnableAction = remoteEnableAction;
	}

	/** Get the remote enable action.
	 * 
	 * @return The defined value.
	 */
	public Partition.Properties.RemoteEnableAction getRemoteEnableAction() {
		return this.remoteEnableAction;
	}

	@Override
	public String toString() {
		// This lists every field in declaration order. A field added to the class has to be added
		// here too, or it will be missing from the string form.
		return "PartitionProperties [forceReplication=" + forceReplication
				+ ", objectsLockedPerTransaction=" + objectsLockedPerTransaction
				+ ", numberOfThreads=" + numberOfThreads + ", foreignAudit="
				+ foreignAudit + ", replicaAudit=" + replicaAudit 
				+ ", disableAction=" + disableAction
				+ ", enableAction=" + enableAction
				+ ", remoteEnableAction=" + remoteEnableAction
				+ "]";
	}
}
