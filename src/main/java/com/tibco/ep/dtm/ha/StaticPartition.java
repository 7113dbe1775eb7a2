package com.tibco.ep.dtm.ha;

import com.kabira.platform.DeleteTrigger;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.ReplicaNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Class used to manage the active node and replica nodes of a static partition, e.g. a partition
 * that is configured with specific node names for the active storage node, as well as the same for
 * the replica storage nodes. Objects of this class are managed objects, keyed by partition name.
 */
@Managed
@KeyList(keys = @Key(name = "ByName", fields = {"partitionName"}, unique = true))
public class StaticPartition implements DeleteTrigger {
  private static final Logger logger = LoggerFactory.getLogger(StaticPartition.class);


  private final String partitionName;

  private String activeNode;

  // Name of the ManagedMap that holds the replica entries; set, get, delete and toString must all
  // use the same name, or existing entries are no longer found.
  private static final String REPLICANODES = "replicaNodes";


  StaticPartition(@KeyField(fieldName = "partitionName") String partitionName) {
    this.partitionName = partitionName;
  }


  // Looks up the partition through the unique ByName key and creates it if absent, holding a write
  // lock on the result; partitionName must not be null.
  static StaticPartition getOrCreate(String partitionName) {
    assert partitionName != null;

    KeyManager<StaticPartition> keyManager = new KeyManager<>();
    KeyQuery<StaticPartition> keyQuery =
        keyManager.createKeyQuery(StaticPartition.class, "ByName");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("partitionName", partitionName);
    keyQuery.defineQuery(keyFieldValueList);

    KeyFieldValueList args = new KeyFieldValueList();


    return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, args);
  }


  /**
   * Set the active Node
   * 
   * @param activeNode
   * @throws HighAvailabilityException
   */
  public void setActiveNode(String activeNode) throws HighAvailabilityException {
    logger.debug("static partition: " + partitionName + " setActiveNode " + activeNode);
    assert activeNode != null;
    this.activeNode = activeNode;
  }



  /**
   * set the replica storage nodes
   * 
   * @param replicaNodes
   */

  public void setReplicaNodes(List<ReplicaNode> replicaNodes) throws HighAvailabilityException {
    assert (replicaNodes != null);
    // makes sure we start clean - before adding any/all replicas
    for (ManagedMap m : ManagedMap.getAll(this, REPLICANODES)) {
      ManagedObject.delete(m);
    }

    for (ReplicaNode r : replicaNodes) {
      logger.debug("static partition: " + partitionName + " setReplicaNode " + r.getNodeName());
      // There is one entry per replica: the key is the node name and the value is the replication
      // type as text, which getReplicaNodes turns back into the enum with valueOf.
      ManagedMap.getOrCreate(this, REPLICANODES, r.getNodeName(),
          r.getReplicationType().toString());
    }
  }



  /**
   * Get the active node, empty if none is set.
   */
  public Optional<String> getActiveNode() {
    // activeNode stays null until setActiveNode is called, so this is empty for a new partition.
    return Optional.ofNullable(activeNode);
  }


  /**
   * Returns the list of replica storage nodes, empty if none are set.
   */

  public Optional<List<ReplicaNode>> getReplicaNodes() {

    List<ReplicaNode> replicas = new ArrayList<ReplicaNode>();

    for (ManagedMap m : ManagedMap.getAll(this, REPLICANODES)) {
      replicas.add(
          new ReplicaNode(m.getKey(), ReplicaNode.ReplicationType.valueOf(m.getValue())));
    }

    // With no stored entries this returns an empty Optional, never an empty list.
    if (replicas.isEmpty())
      return Optional.ofNullable(null);
    else
      return Optional.of(replicas);
  }


  public String getName() {
    return partitionName;
  }


  @Override
  public void uponDelete() {
    // delete the replica node entries together with the partition object
    for (ManagedMap m : ManagedMap.getAll(this, REPLICANODES)) {
      ManagedObject.delete(m);
    }
  }


  @Override
  public String toString() {
    return "StaticPartition [partitionName=" + partitionName + ", activeNode=" + activeNode
        + ", replicaNodes=" + ManagedMap.getAllAsString(this, REPLICANODES) + "]";
  }

}
