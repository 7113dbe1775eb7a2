/*
 * Provides administrative commands that display, rebalance and restore availability zones from the
 * local node. Each command treats a null or empty name as "every zone in the extent", otherwise
 * checks that the named zone exists, then calls into AvailabilityZone and reports the outcome
 * through commandFailed or commandComplete from Target. The threads and chunksize parameters are
 * parsed as longs only when they differ from a placeholder default text, so untouched defaults
 * leave those settings unset. Rebalance with wait set hands off to a pair of asynchronous methods
 * that call each other, checking rebalancing state every 500 ms until it has finished.
 */
package com.tibco.ep.dtm.ha.admin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.mappers.PartitionBalancer;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.List;

@ManagementTarget(name = AvailabilityZoneTarget.TARGET_NAME, description = "Manage availability zones.", managedEntities = ManagedEntity.AVAILABILITY_ZONE)
public class AvailabilityZoneTarget extends Target {

  public static final String TARGET_NAME = "availabilityzone";

  /**
   * Formatted with the zone name first and then the local node name.
   */
  static final String ERROR_ZONE_NOT_FOUND = "Availability zone %s does not exist on node %s";
  static final String INVALID_THREADS = "Invalid value for threads %s";
  static final String INVALID_CHUNK = "Invalid value for chunksize %s";

  /**
   * Read once when the class loads and used only in error messages.
   */
  private static final String localNode = System.getProperty("com.kabira.platform.node.name");

  /**
   * Sentinel default for threads and chunksize: a parameter equal to this text is treated as not
   * given and is not parsed.
   */
  private static final String DEFAULT_VALUE = "Value set in the data distribution policy.";

  /**
   * Default for the restore node: a from value equal to this text means no node was named.
   */
  private static final String DEFAULT_FROM_VALUE =
      "A cluster wide broadcast is used to find the current active node, and that node is used restore the availability zone.  If multiple active nodes are found, the first responder is chosen.";

  // values accepted by the restore action parameter
  enum EnableAction {
    /**
     * Mapped in restore as combine to JOIN_CLUSTER, replace to JOIN_CLUSTER_PURGE and merge, the
     * default, to JOIN_CLUSTER_RESTORE.
     */
    combine, replace, merge
  };


  /*
   * Display an availabilityzone. If name is not set will display all available availabilityzones.
   */
  @Command(description = "Display availability zone.")
  public void display(@Parameter(name = "name",
      description = "Availability zone name - if not set, all availability zones are displayed.",
      required = false) String name) {
    // Columns are declared before any row is added, so each addRow in displayOneZone must supply
    // values in this same five-column order.
    setDisplayColumns();
    if (name != null && name.length() > 0) {
      if (!AvailabilityZone.exists(name)) {
        commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
        return;
      }
      // The exists check above means this call looks up the existing zone rather than creating
      // one.
      AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(name);
      displayOneZone(availabilityZone);
    } else {
      // With no zones in the extent the command completes with only the column headings.
      for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
        displayOneZone(availabilityZone);
      }
    }
    commandComplete();
  }

  private void setDisplayColumns() {
    ColumnInfo.Builder builder = new ColumnInfo.Builder();
    // One builder is reused, and reset clears the previous column's settings; only the first
    // column carries the unique identifier parameter, tying each row to the command's name
    // parameter.
    setColumns(List.of(
        builder.withName("Availability Zone").withType(ColumnType.STRING)
            .withUniqueIdentifierParameter("name").build(),
        builder.reset().withName("Data Distribution Policy").withType(ColumnType.STRING).build(),
        builder.reset().withName("Nodes").withType(ColumnType.STRING).build(),
        builder.reset().withName("Quorum State").withType(ColumnType.STRING).build(),
        builder.reset().withName("Re-balancing").withType(ColumnType.BOOLEAN).build()));
  }


  /*
   * ReBalance an availabilityzone. If name is not set will rebalance all available availabilityzones.
   */
  @Command(description = "Rebalance data in an availability zone.")
  public void rebalance(@Parameter(name = "name",
      description = "Availability zone name - if not set, all availability zones are rebalanced.",
      required = false) String name,

      @Parameter(name = "threads",
          description = "Number of threads to use when sending data to remote nodes.",
          required = false,
          defaultValue = @Default(DEFAULT_VALUE)) String threads,

      @Parameter(name = "chunksize",
          description = "Number of objects locked per transaction when sending data to  remote nodes.",
          required = false,
          defaultValue = @Default(DEFAULT_VALUE)) String chunksize,

      @Parameter(
          name = "wait", description = "If true wait for rebalance to complete before returning.",
          required = false,
          defaultValue = @Default("false"))
      Boolean wait

  ) {

    // Fields not set here keep whatever the properties object holds by default, so only explicitly
    // given values override the policy.
    Partition.Properties partitionProperties = new Partition.Properties();
    // For example threads "4" sets four threads, while "four" throws NumberFormatException, fails
    // the command with INVALID_THREADS and starts no rebalance.
    if (!threads.equals(DEFAULT_VALUE)) {
      try {
        partitionProperties.setNumberOfThreads(Long.parseLong(threads));
      } catch (NumberFormatException e) {
        commandFailed(String.format(INVALID_THREADS, threads));
        return;
      }
    }
    if (!chunksize.equals(DEFAULT_VALUE)) {
      try {
        partitionProperties.setObjectsLockedPerTransaction(Long.parseLong(chunksize));
      } catch (NumberFormatException e) {
        commandFailed(String.format(INVALID_CHUNK, chunksize));
        return;
      }
    }
    if (name != null && name.length() > 0) {
      if (!AvailabilityZone.exists(name)) {
        commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
        return;
      }
      AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(name);
      try {
        // A HighAvailabilityException becomes a command failure carrying its message.
        availabilityZone.reBalance(partitionProperties);
      } catch (HighAvailabilityException e) {
        commandFailed(e.getMessage());
        return;
      }
      // When waiting, completion is reported later by the asynchronous poller instead of here.
      if (wait)
        waitrebalanceAsync(name);
      else
        commandComplete();

    } else {
      // The first zone that throws ends the loop, so zones earlier in the extent have already
      // started rebalancing while later ones are skipped.
      for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {

        try {
          availabilityZone.reBalance(partitionProperties);
        } catch (HighAvailabilityException e) {
          commandFailed(e.getMessage());
          return;
        }
      }
      // An empty name tells the poller to check every zone.
      if (wait)
        waitrebalanceAsync("");
      else
        commandComplete();
    }
  }


  /**
   * Checks one zone, or all zones when name is empty, and either completes the command or
   * schedules another check through waitrebalanceAsyncSleep.
   */
  @Asynchronous
  private void waitrebalanceAsync(String name) {
    boolean complete = false;

    if (name.length() > 0) {
      AvailabilityZone availabilityZone = AvailabilityZone.get(name);

      // get returns null here when the zone no longer exists, which fails the pending command
      // instead of polling forever.
      if (availabilityZone == null) {
        commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
        return;
      } else {
        if (availabilityZone.isRebalancing() == false)
          complete = true;
      }
    } else {
      // check all zones
      complete = true;
      // A single zone still rebalancing keeps the whole wait going.
      for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
        if (availabilityZone.isRebalancing())
          complete = false;
      }
    }

    // Not complete hands off to the sleeping method, which calls back into this one, so the two
    // alternate until every checked zone has stopped rebalancing.
    if (complete)
      commandComplete();
    else
      waitrebalanceAsyncSleep(name);
  }

  @Asynchronous
  private void waitrebalanceAsyncSleep(String name) {
    try {
      // Half a second between checks; an interruption only shortens this wait and polling
      // continues.
      Thread.sleep(500);
    } catch (InterruptedException e) {
      // do nothing
    }
    waitrebalanceAsync(name);
  }


  /*
   * Restore an availabilityzone. If name is not set will restore all available availabilityzones.
   */
  @Command(description = "Restore an availability zone following a multi-master event")
  public void restore(@Parameter(name = "name",
      description = "Availability zone name - if not set, all availability zones are restored.",
      required = false) String name,

      @Parameter(name = "threads",
          description = "Number of threads to use when sending data to remote nodes.",
          required = false,
          defaultValue = @Default(DEFAULT_VALUE)) String threads,

      @Parameter(name = "chunksize",
          description = "Number of objects locked per transaction when sending data to  remote nodes.",
          required = false,
          defaultValue = @Default(DEFAULT_VALUE)) String chunksize,

      @Parameter(name = "from",
          description = "Restore data from this node.  If not set a cluster wide broadcast is used to find the current active node, and that node is used restore the availability zone.  If multiple active nodes are found, the first responder is chosen.",
          required = false,
          defaultValue = @Default(DEFAULT_FROM_VALUE)) String from,


      @Parameter(name = "action", description = "Restore action.", required = false,
          defaultValue = @Default("merge")) EnableAction action

  ) {
    PartitionManager.EnableAction pmEnableAction;

    if (action == AvailabilityZoneTarget.EnableAction.combine) {
      pmEnableAction = PartitionManager.EnableAction.JOIN_CLUSTER;
    } else if (action == AvailabilityZoneTarget.EnableAction.replace) {
      pmEnableAction = PartitionManager.EnableAction.JOIN_CLUSTER_PURGE;
    } else {
      pmEnableAction = PartitionManager.EnableAction.JOIN_CLUSTER_RESTORE;
    }

    // Left null when the parameter kept its sentinel text, and passed to reBalance as null.
    Long threadsLong = null;
    Long chunksizeLong = null;
    if (!threads.equals(DEFAULT_VALUE)) {
      try {
        threadsLong = Long.parseLong(threads);
      } catch (NumberFormatException e) {
        commandFailed(String.format(INVALID_THREADS, threads));
        return;
      }
    }
    if (!chunksize.equals(DEFAULT_VALUE)) {
      try {
        chunksizeLong = Long.parseLong(chunksize);
      } catch (NumberFormatException e) {
        commandFailed(String.format(INVALID_CHUNK, chunksize));
        return;
      }
    }

    String realFrom = null;

    // Both a null from and the default explanatory text leave realFrom null, meaning no source
    // node is named.
    if ((from != null) && !from.equals(DEFAULT_FROM_VALUE)) {
      realFrom = from;
    }

    if (name != null && name.length() > 0) {
      if (!AvailabilityZone.exists(name)) {
        commandFailed(String.format(ERROR_ZONE_NOT_FOUND, name, localNode));
        return;
      }
      AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(name);
      try {
        availabilityZone.reBalance(threadsLong, chunksizeLong, realFrom, pmEnableAction);
      } catch (HighAvailabilityException e) {
        commandFailed(e.getMessage());
        return;
      }
    } else {
      // As in rebalance, the first failing zone stops the loop and later zones are not restored.
      for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {


        try {
          availabilityZone.reBalance(threadsLong, chunksizeLong, realFrom, pmEnableAction);
        } catch (HighAvailabilityException e) {
          commandFailed(e.getMessage());
          return;
        }
      }
    }
    // Reached only when every targeted zone's reBalance call returned without throwing.
    commandComplete();
  }



  private void displayOneZone(AvailabilityZone availabilityZone) {
    String availabilityZoneName = availabilityZone.getName();
    String policyName = "";

    // If the zone has no usable policy the exception is swallowed and the column shows an empty
    // name.
    try {
      policyName = availabilityZone.getDataDistributionPolicy().getName();
    } catch (HighAvailabilityException e) {
      // leave the policy name empty
    }

    // use the balancer's known nodes if a balancer exists
    String nodes = "";
    // The balancer's known nodes are preferred; without a balancer the zone's own node list is
    // shown, for example nodes A and B joined as "A,B".
    PartitionBalancer balancer = PartitionBalancer.find(availabilityZone);
    if (balancer != null)
      nodes = String.join(",", balancer.getKnownNodes());
    else
      nodes = String.join(",", availabilityZone.getNodes());

    String quorum = availabilityZone.getQuorumStatus();

    boolean reBalancing = availabilityZone.isRebalancing();

    // Values follow the column order from setDisplayColumns, with the rebalancing flag rendered as
    // the text "true" or "false".
    addRow(new String[] {availabilityZoneName, policyName, nodes, quorum, "" + reBalancing});
  }


}
