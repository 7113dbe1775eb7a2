/*
 * Tests the StaticPartition record inside the engine. getOrCreate returns the same managed object
 * for a name until that object is deleted, and the active node and replica list read back as they
 * were set. A second setReplicaNodes replaces the earlier list. The replicas helper flattens a
 * partition's replica nodes into "name:TYPE" strings, so that a whole list compares in one
 * assertion. Each test body runs through EngineSupport.run.
 */
package com.tibco.ep.dtm.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.highavailability.ReplicaNode;
import com.kabira.platform.highavailability.ReplicaNode.ReplicationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StaticPartitionTest {

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * An empty Optional from getReplicaNodes becomes an empty list, so a record with no replicas
     * yields [] instead of failing; the order follows what getReplicaNodes returns.
     */
    private static List<String> replicas(StaticPartition partition) {
        List<String> replicas = new ArrayList<>();
        for (ReplicaNode replica : partition.getReplicaNodes().orElse(List.of())) {
            replicas.add(replica.getNodeName() + ":" + replica.getReplicationType());
        }
        return replicas;
    }

    /** Job 20: the record keeps the active node and the replica nodes of a partition by name. */
    @Test
    void recordKeepsActiveAndReplicaNodes() {
        EngineSupport.run(() -> {
            StaticPartition partition = StaticPartition.getOrCreate("SpJob");
            partition.setActiveNode("SpA");
            partition.setReplicaNodes(List.of(new ReplicaNode("SpB", ReplicationType.SYNCHRONOUS),
                    new ReplicaNode("SpC", ReplicationType.ASYNCHRONOUS)));
            StaticPartition found = StaticPartition.getOrCreate("SpJob");
            // Asking again for the same name before any delete must give the identical object;
            // assertSame checks identity, not equality.
            assertSame(partition, found);
            assertEquals(Optional.of("SpA"), found.getActiveNode());
            assertEquals(List.of("SpB:SYNCHRONOUS", "SpC:ASYNCHRONOUS"), replicas(found));
        });
    }

    /** New replicas replace the old entries; deleting the record deletes its entries, a new record starts empty. */
    @Test
    void replicasAreReplacedAndDeletedWithTheRecord() {
        EngineSupport.run(() -> {
            StaticPartition partition = StaticPartition.getOrCreate("SpReplaced");
            partition.setActiveNode("SpA");
            partition.setReplicaNodes(List.of(new ReplicaNode("SpB", ReplicationType.SYNCHRONOUS),
                    new ReplicaNode("SpC", ReplicationType.ASYNCHRONOUS)));
            // Setting a one-entry list after a two-entry list must leave only "SpC:SYNCHRONOUS",
            // so the earlier entries are replaced rather than appended to.
            partition.setReplicaNodes(List.of(new ReplicaNode("SpC", ReplicationType.SYNCHRONOUS)));
            assertEquals(List.of("SpC:SYNCHRONOUS"), replicas(partition));
            ManagedObject.delete(partition);
            // Once the record is deleted, the map entries kept for it under "replicaNodes" must be
            // gone as well.
            assertEquals(List.of(), ManagedMap.getAll(partition, "replicaNodes"));
            StaticPartition again = StaticPartition.getOrCreate("SpReplaced");
            // After deletion the same name yields a new object, and both of its Optionals are
            // empty, so nothing carries over from the deleted record.
            assertNotSame(partition, again);
            assertEquals(Optional.empty(), again.getActiveNode());
            assertEquals(Optional.empty(), again.getReplicaNodes());
            // Deleted again so that a later run finds no record named SpReplaced.
            ManagedObject.delete(again);
        });
    }
}
