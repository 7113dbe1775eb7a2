/*
 * Exposes a management target named "partition" whose commands turn plain text arguments into
 * high-availability partition operations. The define and migrate commands parse arguments the same
 * way. Fixed keywords are mapped through switches to Partition.Properties enum values, and the
 * comma-separated replica and replica-type lists are paired into a ReplicaNode array. The result
 * is handed to PartitionManager.definePartition or Partition.migrate. The enable, disable and
 * update commands look partitions up by name and apply an action or new properties. The display
 * command declares its columns in setDisplayColumns and then adds one row per partition through
 * displayOnePartition, which turns the enums back into the same keywords. Library exceptions and
 * rejected keywords are reported through commandFailed, using messages built from the ERROR_
 * format strings.
 */
package com.tibco.ep.dtm.ha.admin;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.highavailability.NodeMismatch;
import com.kabira.platform.highavailability.NotActiveNode;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.kabira.platform.highavailability.ReplicaNode;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.management.ColumnType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * This class implements the partition management interface.
 */
@ManagementTarget(
        name = PartitionTarget.TARGET_NAME, description = "Manage object partitions.",
        managedEntities = {ManagedEntity.PARTITIONS}
)
public class PartitionTarget extends Target {
    /**
     * Target name
     */
    public static final String TARGET_NAME = "partition";

    // Each message is a String.format template: the partition or zone name fills the first
    // placeholder and localNode fills the second, so the text always names the node that was
    // asked.
    static final String ERROR_PARTITION_NOT_FOUND = "Partition %s does not exist on node %s";
    static final String ERROR_ZONE_NOT_FOUND = "Availability zone %s does not exist on node %s";
    // These option-error templates take one argument, the rejected text exactly as supplied, so an
    // operator sees what was typed, for example "Invalid type option 'Force' ...".
    static final String ERROR_INVALID_REMOTE_ENABLE_ACTION = "Invalid remoteenableaction option '%s' provided, valid values are enablepartition or leavedisabled.";
    static final String ERROR_INVALID_REPLICA_AUDIT = "Invalid replicaAudit option '%s' provided, valid values are ignorereplica, discardreplica, or waitactive.";
    static final String ERROR_INVALID_SPARSE_AUDIT = "Invalid sparseAudit option '%s' provided, valid values are verifynodelist or ignorenodelist.";
    static final String ERROR_INVALID_DISABLE_ACTION = "Invalid type option '%s' provided, valid values are normal or force.";
    static final String ERROR_INVALID_ENABLE_ACTION = "Invalid type option '%s' provided, valid values are normal, purge, or merge.";

    // Read once when the class is initialised and shared by every command; it is null if the
    // system property is unset. It names the node in not-found messages and is migrate's default
    // active node.
    private static final String localNode = System.getProperty("com.kabira.platform.node.name");

    /**
     * Define or redefine a partition.
     * @param activenode      The node that is initially active.
     * @param name            Partition name.
     * @param broadcastupdates If true, automatically broadcast the partition definition to all nodes in the cluster.
     * @param forcereplication Set to enable replication to existing replica nodes.
     * @param numberofthreads Number of threads to use to perform migrations.
     * @param objectspertransaction Number of objects to process in a single transaction.
     * @param remoteenableaction A Properties.RemoteEnableAction enumeration value.
     * @param replicas        Comma-separated replica node list.
     * @param replicatypes    Comma-separated replication type list, in same order as the replica nodes.
     *                        Valid values are synchronous or asynchronous.
     * @param restorefromnode The node to restore from when recovering from a multi-master scenario.
     * @param sparseaudit     A Properties.ForeignAudit enumeration value.
     * @param replicaaudit    A Properties.ReplicaAudit enumeration value.
     */
    @Command(
            description = "Define, or redefine, a partition",
            visible = false
    )
    public void define(
            @Parameter(name = "activenode", required = true, description = "Active node.") String activenode,
            @Parameter(name = "name", required = true, description = "Partition name.") String name,
            @Parameter(name = "broadcastupdates", required = false,
                    description = "Whether or not to broadcast partition definition updates to all nodes in the cluster.",
                    defaultValue = @Default("true")) Boolean broadcastupdates,
            @Parameter(name = "forcereplication", required = false,
                    description = "Whether to migrate objects to pre-existing replica nodes.",
                    defaultValue = @Default("false")) Boolean forcereplication,
            @Parameter(name = "numberofthreads", required = false,
                    description = "Number of threads to use in partition migrations.",
                    defaultValue = @Default("1")) Long numberofthreads,
            @Parameter(name = "objectspertransaction", required = false,
                    description = "Objects locked per transaction when migrating partitions.",
                    defaultValue = @Default("1000")) Long objectspertransaction,
            @Parameter(name = "remoteenableaction", required = false,
                    description = "Valid values are enablepartition or leavedisabled.",
                    defaultValue = @Default("enablepartition")) String remoteenableaction,
            @Parameter(name = "replicas", required = false, description = "Comma-separated replica node list.") String replicas,
            @Parameter(name = "replicatypes", required = false,
                    description = "Comma-separated replication type list.  Valid values are synchronous or asynchronous.",
                    defaultValue = @Default("synchronous")) String replicatypes,
            @Parameter(name = "restorefromnode", required = false,
                    description = "The node to restore from when recovering from a multi-master scenario.") String restorefromnode,
            @Parameter(name = "sparseaudit", required = false,
                    description = "Valid values are verifynodelist or ignorenodelist",
                    defaultValue = @Default("verifynodelist")) String sparseaudit,
            @Parameter(name = "replicaaudit", required = false,
                    description = "Valid values are discardreplica, or waitactive",
                    defaultValue = @Default("waitactive")) String replicaaudit
    ) {
        // set the properties
        final Partition.Properties partitionProperties = new Partition.Properties();

        // set the replica nodes/types, if any
        ReplicaNode[] replicaNodes = null;

        // These four values are boxed and are copied into a fresh Properties object. Nothing is
        // validated here, so range checks on thread count or batch size rest with
        // PartitionManager.definePartition.
        partitionProperties.broadcastUpdates(broadcastupdates);
        partitionProperties.forceReplication(forcereplication);
        partitionProperties.setNumberOfThreads(numberofthreads);
        partitionProperties.setObjectsLockedPerTransaction(objectspertransaction);

        // Matching is exact and case-sensitive. Only "enablepartition" and "leavedisabled" select
        // an enum value, and anything else, such as "EnablePartition", reaches the default branch
        // and is reported with the rejected text.
        switch (remoteenableaction) {
            case "enablepartition":
                partitionProperties.setRemoteEnableAction(Partition.Properties.RemoteEnableAction.ENABLE_PARTITION);
                break;
            case "leavedisabled":
                partitionProperties.setRemoteEnableAction(Partition.Properties.RemoteEnableAction.LEAVE_DISABLED);
                break;
            default:
                commandFailed(String.format(ERROR_INVALID_REMOTE_ENABLE_ACTION, remoteenableaction));
                break;
        }

        // The regex drops whitespace around each comma, so "synchronous , asynchronous" becomes
        // ["synchronous", "asynchronous"]. A null or empty argument leaves the list null, which
        // later makes every replica synchronous.
        List<String> replicaTypeList = null;
        if (replicatypes != null && replicatypes.length() > 0) {
            replicaTypeList = Arrays.asList(replicatypes.split("\\s*,\\s*"));
        }

        // When replicas is null or empty, replicaNodes stays null and definePartition receives
        // null instead of an empty array.
        if (replicas != null && replicas.length() > 0) {
            final List<String> replicaList = Arrays.asList(replicas.split("\\s*,\\s*"));
            // The size check matters because String.split drops trailing empty strings: replicas
            // "," splits to zero elements, and replicaNodes then stays null.
            if (replicaList.size() > 0) {
                replicaNodes = new ReplicaNode[replicaList.size()];
                for (int i = 0; i < replicaList.size(); i++) {
                    // Replication types are applied by position only when both lists have the same
                    // length; otherwise every replica is synchronous. For replicas "B,C" with
                    // types "synchronous,asynchronous", B is synchronous and C asynchronous, but
                    // with types "asynchronous" alone both are synchronous. Any entry other than
                    // exactly "asynchronous", such as "async", silently means synchronous.
                    if (replicaTypeList == null
                            || (replicaTypeList.size() != replicaList.size())
                            || (!replicaTypeList.get(i).equals("asynchronous"))
                    ) {
                        replicaNodes[i] = new ReplicaNode(replicaList.get(i), ReplicaNode.ReplicationType.SYNCHRONOUS);
                    } else {
                        replicaNodes[i] = new ReplicaNode(replicaList.get(i), ReplicaNode.ReplicationType.ASYNCHRONOUS);
                    }
                }
            }
        }

        // Set only when non-empty, so an omitted restore node leaves whatever Partition.Properties
        // holds by default.
        if (restorefromnode != null && restorefromnode.length() > 0) {
            partitionProperties.restoreFromNode(restorefromnode);
        }

        // The sparseaudit argument feeds the ForeignAudit property. Only "verifynodelist" and
        // "ignorenodelist" are accepted, and the same keywords are printed back by
        // displayOnePartition.
        switch (sparseaudit) {
            case "verifynodelist":
                partitionProperties.setForeignAudit(Partition.Properties.ForeignAudit.VERIFY_NODE_LIST);
                break;
            case "ignorenodelist":
                partitionProperties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
                break;
            default:
                commandFailed(String.format(ERROR_INVALID_SPARSE_AUDIT, sparseaudit));
                break;
        }
        // Only "discardreplica" and "waitactive" are matched here; any other text, in any case,
        // goes to the default branch and is reported.
        switch (replicaaudit) {
            case "discardreplica":
                partitionProperties.setReplicaAudit(Partition.Properties.ReplicaAudit.DISCARD_REPLICA);
                break;
            case "waitactive":
                partitionProperties.setReplicaAudit(Partition.Properties.ReplicaAudit.WAIT_ACTIVE);
                break;
            default:
                commandFailed(String.format(ERROR_INVALID_REPLICA_AUDIT, replicaaudit));
                break;
        }

        // Defines or redefines the partition with the chosen active node and the replica array,
        // which may be null. Validation and availability failures from the library are reported
        // with the library's own message.
        try {
            PartitionManager.definePartition(name, partitionProperties, activenode, replicaNodes);
        } catch (IllegalArgumentException | NotActiveNode | ResourceUnavailableException e) {
            commandFailed(e.getMessage());
        }

        commandComplete();
    }

    /**
     * Disable a partition.
     * @param name The partition name.
     * @param type Valid values are normal or force.
     */
    @Command(
            description = "disable partition",
            visible = false
    )
    public void disable(
            @Parameter(name = "name", required = true, description = "Partition name.") String name,
            @Parameter(name = "type", required = true, description = "normal or force",
                    defaultValue = @Default("normal")) String type) {
        // PartitionNotFound from this lookup is turned into the templated not-found message naming
        // the local node, rather than the library's message.
        try {
            final Partition partition = PartitionManager.getPartition(name);

            // "normal" maps to DisableAction.LEAVE_CLUSTER and "force" maps to
            // LEAVE_CLUSTER_FORCE; the comparison is exact and case-sensitive.
            if (type.equals("normal")) {
                partition.disable(PartitionManager.DisableAction.LEAVE_CLUSTER);
            } else if (type.equals("force")) {
                partition.disable(PartitionManager.DisableAction.LEAVE_CLUSTER_FORCE);
            } else {
                commandFailed(String.format(ERROR_INVALID_DISABLE_ACTION, type));
            }
        } catch (PartitionNotFound e) {
            commandFailed(String.format(ERROR_PARTITION_NOT_FOUND, name, localNode));
        } catch (ResourceUnavailableException e) {
            commandFailed(e.getMessage());
        }

        commandComplete();
    }

    /**
     * Display partitions.
     * @param name The partition name.
     * @param zone The availability zone name.
     */
    @Command(
            description = "display partition"
    )
    public void display(
            @Parameter(name = "name", required = false, description = "Partition name.") String name,
            @Parameter(name = "zone", required = false, description = "Zone name") String zone
    ) {
        // The columns must be declared before any row is added, because each addRow call in
        // displayOnePartition supplies values in this column order.
        setDisplayColumns();

        // A non-empty zone takes precedence: when both zone and name are given, the name is
        // ignored and every partition of the zone is listed.
        if ((zone != null) && (zone.length() > 0)) {
            // Existence is checked first so an unknown zone is reported and the command returns,
            // instead of passing the name to getOrCreate.
            if (!AvailabilityZone.exists(zone)) {
                commandFailed(String.format(ERROR_ZONE_NOT_FOUND, zone, localNode));
                return;
            }

            final AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(zone);
            try {
                // Partitions come from the zone's data distribution policy. A
                // HighAvailabilityException ends the listing silently, and rows already added stay
                // in the output.
                for (String partitionName : availabilityZone.getDataDistributionPolicy().getPartitions()) {
                    displayOnePartition(PartitionManager.getPartition(partitionName));
                }
            } catch (HighAvailabilityException ignored) {
                // ignore
            }
        } else if ((name != null) && (name.length() != 0)) {
            // A single named partition gives at most one row; if the name is unknown, the
            // templated not-found message is reported.
            try {
                final Partition partition = PartitionManager.getPartition(name);
                displayOnePartition(partition);
            } catch (PartitionNotFound e) {
                commandFailed(String.format(ERROR_PARTITION_NOT_FOUND, name, localNode));
            }
        } else {
            // With neither filter given, every partition known to PartitionManager produces one
            // row.
            for (Partition partition : PartitionManager.getPartitions()) {
                displayOnePartition(partition);
            }
        }

        commandComplete();
    }

    // One builder is reused, and reset() is called before each later column so settings do not
    // carry over. The first column marks "name" as the unique identifier parameter, tying each row
    // to the name argument of the partition commands. The order here must match the array built in
    // displayOnePartition.
    private void setDisplayColumns() {
        final ColumnInfo.Builder builder = new ColumnInfo.Builder();
        setColumns(List.of(
                builder.withName("Partition Name").withType(ColumnType.STRING).withUniqueIdentifierParameter("name").build(),
                builder.reset().withName("Partition State").withType(ColumnType.STRING).build(),
                builder.reset().withName("Partition Status").withType(ColumnType.STRING).build(),
                builder.reset().withName("Last State Change Time").withType(ColumnType.TIMESTAMP).build(),
                builder.reset().withName("Active Node").withType(ColumnType.STRING).build(),
                builder.reset().withName("Replica Nodes").withType(ColumnType.STRING).build(),
                builder.reset().withName("Replicate To Existing").withType(ColumnType.BOOLEAN).build(),
                builder.reset().withName("Object Batch Size").withType(ColumnType.LONG).build(),
                builder.reset().withName("Number Of Threads").withType(ColumnType.LONG).build(),
                builder.reset().withName("Restore From Node").withType(ColumnType.STRING).build(),
                builder.reset().withName("Mapped Types").withType(ColumnType.STRING).build(),
                builder.reset().withName("Broadcast Definition Updates").withType(ColumnType.STRING).build(),
                builder.reset().withName("Foreign Audit Option").withType(ColumnType.STRING).build(),
                builder.reset().withName("Replica Audit Option").withType(ColumnType.STRING).build(),
                builder.reset().withName("Remote Enable Action").withType(ColumnType.STRING).build(),
                builder.reset().withName("Availability Zone").withType(ColumnType.STRING).build()
        ));
    }

    /**
     * Enable a partition.
     * @param name The partition name.
     * @param type Valid values are normal, purge, or merge.
     */
    @Command(
            description = "enable partition",
            visible = false
    )
    public void enable(
            @Parameter(name = "name", required = true, description = "Partition name.") String name,
            @Parameter(name = "type", required = true, description = "normal, purge, or merge",
                    defaultValue = @Default("normal")) String type) {
        // As in disable, a missing partition gives the templated message, while resource and
        // node-mismatch errors pass through the library's message.
        try {
            final Partition partition = PartitionManager.getPartition(name);

            // "normal" maps to JOIN_CLUSTER_RESTORE, "purge" to JOIN_CLUSTER_PURGE and "merge" to
            // plain JOIN_CLUSTER, so the keyword names do not mirror the enum names.
            if (type.equals("normal")) {
                partition.enable(PartitionManager.EnableAction.JOIN_CLUSTER_RESTORE);
            } else if (type.equals("purge")) {
                partition.enable(PartitionManager.EnableAction.JOIN_CLUSTER_PURGE);
            } else if (type.equals("merge")) {
                partition.enable(PartitionManager.EnableAction.JOIN_CLUSTER);
            } else {
                commandFailed(String.format(ERROR_INVALID_ENABLE_ACTION, type));
            }
        } catch (PartitionNotFound e) {
            commandFailed(String.format(ERROR_PARTITION_NOT_FOUND, name, localNode));
        } catch (ResourceUnavailableException e) {
            commandFailed(e.getMessage());
        } catch (NodeMismatch e) {
            commandFailed(e.getMessage());
        }

        commandComplete();
    }

    /**
     * Migrate a partition.
     * @param name            The partition name.
     * @param activenode      Active node; the local node is used if not given.
     * @param forcereplication Set to enable replication to existing replica nodes.
     * @param numberofthreads Number of threads to use to perform migrations.
     * @param objectspertransaction Number of objects to process in a single transaction.
     * @param replicas        Comma-separated replica node list.
     * @param replicatypes    Comma-separated replication type list, in same order as
     *                        the replica nodes.  Valid values are synchronous or asynchronous.
     * @param sparseaudit     A Properties.ForeignAudit enumeration value.
     * @param replicaaudit    A Properties.ReplicaAudit enumeration value.
     */
    @Command(
            description = "migrate partition",
            visible = false
    )
    public void migrate(
            @Parameter(name = "name", required = true, description = "Partition name.") String name,
            @Parameter(name = "activenode", required = false, description = "Active node.") String activenode,
            @Parameter(name = "forcereplication", required = false,
                    description = "Whether to migrate objects to pre-existing replica nodes.",
                    defaultValue = @Default("false")) Boolean forcereplication,
            @Parameter(name = "numberofthreads", required = false,
                    description = "Number of threads to use in partition migrations.",
                    defaultValue = @Default("1")) Long numberofthreads,
            @Parameter(name = "objectspertransaction", required = false,
                    description = "Objects locked per transaction when migrating partitions.",
                    defaultValue = @Default("1000")) Long objectspertransaction,
            @Parameter(name = "replicas", required = false, description = "Comma-separated replica node list.") String replicas,
            @Parameter(name = "replicatypes", required = false,
                    description = "Comma-separated replication type list.  Valid values are synchronous or asynchronous.",
                    defaultValue = @Default("synchronous")) String replicatypes,
            @Parameter(name = "sparseaudit", required = false,
                    description = "Valid values are verifynodelist or ignorenodelist",
                    defaultValue = @Default("verifynodelist")) String sparseaudit,
            @Parameter(name = "replicaaudit", required = false,
                    description = "Valid values are ignorereplica, discardreplica, or waitactive",
                    defaultValue = @Default("waitactive")) String replicaaudit
    ) {
        // A null or empty activenode falls back to localNode, so running migrate with only a name
        // makes the node that runs the command the active node.
        String thisActiveNode = activenode;
        if (thisActiveNode == null || thisActiveNode.length() == 0) {
            thisActiveNode = localNode;
        }

        // set the properties
        final Partition.Properties partitionProperties = new Partition.Properties();

        // set the replica nodes/types, if any
        ReplicaNode[] replicaNodes = null;

        // Unlike define, this sets only replication forcing, thread count and batch size.
        // Broadcast, remote enable action and restore node are not set on this Properties object.
        partitionProperties.forceReplication(forcereplication);
        partitionProperties.setNumberOfThreads(numberofthreads);
        partitionProperties.setObjectsLockedPerTransaction(objectspertransaction);
        // The replica list and replica-type list are parsed and paired exactly as in define. For
        // example, replicas "B,C" with types "asynchronous" gives two synchronous replicas because
        // the list lengths differ.
        List<String> replicaTypeList = null;
        if (replicatypes != null && replicatypes.length() > 0) {
            replicaTypeList = Arrays.asList(replicatypes.split("\\s*,\\s*"));
        }
        if (replicas != null && replicas.length() > 0) {
            final List<String> replicaList = Arrays.asList(replicas.split("\\s*,\\s*"));
            if (replicaList.size() > 0) {
                replicaNodes = new ReplicaNode[replicaList.size()];
                for (int i = 0; i < replicaList.size(); i++) {
                    if (replicaTypeList == null
                            || (replicaTypeList.size() != replicaList.size())
                            || (!replicaTypeList.get(i).equals("asynchronous"))
                    ) {
                        replicaNodes[i] = new ReplicaNode(replicaList.get(i), ReplicaNode.ReplicationType.SYNCHRONOUS);
                    } else {
                        replicaNodes[i] = new ReplicaNode(replicaList.get(i), ReplicaNode.ReplicationType.ASYNCHRONOUS);
                    }
                }
            }
        }

        // Audit keywords are matched as in define; unrecognised text is reported through the same
        // templates.
        switch (sparseaudit) {
            case "verifynodelist":
                partitionProperties.setForeignAudit(Partition.Properties.ForeignAudit.VERIFY_NODE_LIST);
                break;
            case "ignorenodelist":
                partitionProperties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
                break;
            default:
                commandFailed(String.format(ERROR_INVALID_SPARSE_AUDIT, sparseaudit));
                break;
        }
        switch (replicaaudit) {
            case "discardreplica":
                partitionProperties.setReplicaAudit(Partition.Properties.ReplicaAudit.DISCARD_REPLICA);
                break;
            case "waitactive":
                partitionProperties.setReplicaAudit(Partition.Properties.ReplicaAudit.WAIT_ACTIVE);
                break;
            default:
                commandFailed(String.format(ERROR_INVALID_REPLICA_AUDIT, replicaaudit));
                break;
        }

        // The partition is looked up first so that an unknown name gives the templated message.
        // The migration then receives the new properties, the resolved active node and the replica
        // array, which may be null.
        try {
            final Partition partition = PartitionManager.getPartition(name);
            partition.migrate(partitionProperties, thisActiveNode, replicaNodes);
        } catch (PartitionNotFound e) {
            commandFailed(String.format(ERROR_PARTITION_NOT_FOUND, name, localNode));
        } catch (NotActiveNode | IllegalArgumentException e) {
            commandFailed(e.getMessage());
        }

        commandComplete();
    }

    /**
     * Update partitions.
     * @param names           A comma-separated list of partition names.
     * @param numberofthreads Number of threads to use to perform migrations.
     * @param objectspertransaction Number of objects to process in a single transaction.
     */
    @Command(
            description = "Update partitions",
            visible = false
    )
    public void update(
            @Parameter(name = "names", required = true, description = "Comma-separated list of partitions.") String names,
            @Parameter(name = "numberofthreads", required = false,
                    description = "Number of threads to use in partition migrations.",
                    defaultValue = @Default("1")) Long numberofthreads,
            @Parameter(name = "objectspertransaction", required = false,
                    description = "Objects locked per transaction when migrating partitions.",
                    defaultValue = @Default("1000")) Long objectspertransaction
    ) {
        // set the properties
        final Partition.Properties partitionProperties = new Partition.Properties();
        // A single Properties object holding only the thread count and batch size is shared by
        // every partition named in the list.
        partitionProperties.setNumberOfThreads(numberofthreads);
        partitionProperties.setObjectsLockedPerTransaction(objectspertransaction);

        // Names are split on commas with surrounding whitespace dropped, so "p1, p2" gives two
        // lookups. Errors are caught separately for each name, and each is reported with that name
        // or the library's message.
        final List<String> nameList = Arrays.asList(names.split("\\s*,\\s*"));
        // The guard matters for input such as ",", which splits to zero names, so no partition is
        // looked up.
        if (nameList.size() > 0) {
            for (int i = 0; i < nameList.size(); i++) {
                try {
                    final Partition partition = PartitionManager.getPartition(nameList.get(i));
                    partition.update(partitionProperties);
                } catch (PartitionNotFound e) {
                    commandFailed(String.format(ERROR_PARTITION_NOT_FOUND, nameList.get(i), localNode));
                } catch (NotActiveNode | IllegalArgumentException | NodeMismatch e) {
                    commandFailed(e.getMessage());
                }
            }
        }

        commandComplete();
    }

    // Builds one display row for a partition by turning its state, status and property enums into
    // text. Any enum value not matched by a switch leaves null in that cell.
    private void displayOnePartition(Partition partition) {
        String currentState = null;
        // State labels are capitalised words, such as "Active" or "Migrating", not the enum
        // constant names.
        switch (partition.getCurrentState()) {
            case INITIAL:
                currentState = "Initial";
                break;
            case ACTIVE:
                currentState = "Active";
                break;
            case MIGRATING:
                currentState = "Migrating";
                break;
            case REPLICATING:
                currentState = "Replicating";
                break;
            case UNAVAILABLE:
                currentState = "Unavailable";
                break;
            case UPDATING:
                currentState = "Updating";
                break;
            default:
                break;
        }

        String currentStatus = null;
        // Status labels are camel-case forms of the enum names, for example LOCAL_ENABLED becomes
        // "LocalEnabled".
        switch (partition.getCurrentStatus()) {
            case LOCAL_DEFINED:
                currentStatus = "LocalDefined";
                break;
            case LOCAL_DISABLED:
                currentStatus = "LocalDisabled";
                break;
            case LOCAL_ENABLED:
                currentStatus = "LocalEnabled";
                break;
            case REMOTE_DEFINED:
                currentStatus = "RemoteDefined";
                break;
            case REMOTE_ENABLED:
                currentStatus = "RemoteEnabled";
                break;
            default:
                break;
        }

        // Builds "node:type" pairs joined by commas, with a comma added only before the second and
        // later entries. For example, replicas B (synchronous) and C (asynchronous) give
        // "B:synchronous,C:asynchronous". No replicas gives an empty string.
        String replicaNodes = "";
        for (String replicaNode : partition.getReplicaNodes()) {
            if (replicaNodes.length() > 0) {
                replicaNodes = replicaNodes + ",";
            }
            // Each replica's type is fetched by name from the partition, and anything other than
            // ASYNCHRONOUS is shown as synchronous.
            if (partition.getReplicaNode(replicaNode).getReplicationType() == ReplicaNode.ReplicationType.ASYNCHRONOUS) {
                replicaNodes = replicaNodes + replicaNode + ":asynchronous";
            } else {
                replicaNodes = replicaNodes + replicaNode + ":synchronous";
            }
        }

        // The keywords printed here are the same ones accepted by define and migrate, so a
        // displayed value can be passed straight back as an argument.
        String foreignAudit = null;
        switch (partition.getProperties().getForeignAudit()) {
            case IGNORE_NODE_LIST:
                foreignAudit = "ignorenodelist";
                break;
            case VERIFY_NODE_LIST:
                foreignAudit = "verifynodelist";
                break;
            default:
                break;
        }

        String replicaAudit = null;
        switch (partition.getProperties().getReplicaAudit()) {
            case DISCARD_REPLICA:
                replicaAudit = "discardreplica";
                break;
            case WAIT_ACTIVE:
                replicaAudit = "waitactive";
                break;
            default:
                break;
        }

        String enableAction = null;
        switch (partition.getProperties().getRemoteEnableAction()) {
            case ENABLE_PARTITION:
                enableAction = "enablepartition";
                break;
            case LEAVE_DISABLED:
                enableAction = "leavedisabled";
                break;
            default:
                break;
        }

        // Every AvailabilityZone is scanned under a read lock, and the name of each zone whose
        // distribution policy lists this partition is collected. For example, zones z1 and z2 both
        // holding p1 give "z1,z2". Zones with no partitions, or whose policy lookup throws, are
        // skipped.
        String availabilityZones = "";
        for (AvailabilityZone zone : ManagedObject.extent(AvailabilityZone.class, LockMode.READLOCK)) {
            try {
                final List<String> containedPartitions = zone.getDataDistributionPolicy().getPartitions();
                if (containedPartitions == null || containedPartitions.size() <= 0) {
                    continue;
                }

                for (String containedPartition : containedPartitions) {
                    if (containedPartition.equals(partition.getName())) {
                        if (availabilityZones.length() > 0) {
                            availabilityZones = availabilityZones + ",";
                        }
                        availabilityZones = availabilityZones + zone.getName();
                    }
                }
            } catch (HighAvailabilityException ignored) {
                // skip this zone
            }
        }

        // A new formatter is created on each call. It has no explicit time zone, so the timestamp
        // is rendered in the JVM's default zone as, for example, "2020-01-31 13:05:09".
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The sixteen values follow the order set in setDisplayColumns. The "Mapped Types" cell is
        // always empty. Booleans and longs become text through concatenation, for example "true"
        // or "1000", and the restore node may be null.
        addRow(
                new String[]{
                        partition.getName(),
                        currentState,
                        currentStatus,
                        dateFormat.format(partition.getLastStateChangeTime()),
                        partition.getActiveNode(),
                        replicaNodes,
                        "" + partition.getProperties().getForceReplication(),
                        "" + partition.getProperties().getObjectsLockedPerTransaction(),
                        "" + partition.getProperties().getNumberOfThreads(),
                        partition.getProperties().getRestoreFromNode(),
                        "",
                        "" + partition.getProperties().getBroadcastUpdates(),
                        foreignAudit,
                        replicaAudit,
                        enableAction,
                        availabilityZones
                }
        );
    }

}
