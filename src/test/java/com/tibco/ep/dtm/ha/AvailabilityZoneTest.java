/*
 * Tests of availability zone activation on the local node's engine, which EngineSupport starts
 * once. Each test builds a zone and a policy inside a unit of work, activates the zone, checks
 * partition states, node placement and quorum status, and deactivates in a finally block so later
 * checks see unavailable partitions. The first test makes the remote node AzJobB active between
 * two units of work, to show that placement follows the active nodes. Its outer finally makes that
 * node unavailable again and waits for the queued asynchronous calls.
 */
package com.tibco.ep.dtm.ha;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Engine;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AvailabilityZoneTest {

    /**
     * Managed class with a unique key "ByNumber" on number, which gives the hash mapper in the
     * first test a key to map by.
     */
    @Managed
    @Key(name = "ByNumber", fields = "number", unique = true)
    static class AzMapped {
        final long number;

        AzMapped(@KeyField(fieldName = "number") long number) {
            this.number = number;
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * Expects the four partitions that a four-partition policy gives AzJobZone, suffixes 0 to 3,
     * all in the given state. Across them the active nodes must be exactly holders, and each
     * partition's replicas are the other holders. With holders {A, AzJobB}, a partition active on
     * A must list only AzJobB.
     */
    private static void assertPartitions(Partition.State state, Set<String> holders) {
        Set<String> found = new TreeSet<>();
        for (String name : new String[] {"AzJobZone_0", "AzJobZone_1", "AzJobZone_2", "AzJobZone_3"}) {
            Partition partition = PartitionManager.getPartition(name);
            assertEquals(state, partition.getCurrentState(), name);
            found.add(partition.getActiveNode());
            Set<String> replicas = new TreeSet<>(holders);
            // The TreeSet keeps the remaining holders sorted, because assertArrayEquals compares
            // order as well as content.
            replicas.remove(partition.getActiveNode());
            assertArrayEquals(replicas.toArray(), partition.getReplicaNodes(), name);
        }
        assertEquals(holders, found);
    }

    /** Job 12: activation places the partitions over the active nodes, maps and starts quorum; deactivation undoes it. */
    @Test
    void activationPlacesPartitionsAndStartsQuorum() {
        try {
            EngineSupport.run(() -> {
                DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("AzJobPolicy");
                policy.setNumberOfPartitions(4);
                policy.createHashMapperByKey(AzMapped.class.getName(), "ByNumber");
                AvailabilityZone zone = AvailabilityZone.getOrCreate("AzJobZone");
                zone.setDataDistributionPolicy(policy);
                zone.addNode(EngineSupport.LOCAL_NODE, 1);
                zone.addNode("AzJobB", 1);
                // Adding the local node again with 2 votes replaces its vote count instead of
                // adding a second entry, as the next two checks show.
                zone.addNode(EngineSupport.LOCAL_NODE, 2);
                assertArrayEquals(new String[] {EngineSupport.LOCAL_NODE, "AzJobB"}, zone.getNodes());
                assertEquals(2, zone.getNodeVotes(EngineSupport.LOCAL_NODE));
                assertEquals("Not Enabled", zone.getQuorumStatus());
                zone.activate();
                try {
                    // Only the local node is active here, so all four partitions are active on it
                    // with no replicas, even though AzJobB belongs to the zone.
                    assertPartitions(Partition.State.ACTIVE, Set.of(EngineSupport.LOCAL_NODE));
                    assertTrue(ManagedObject.isPartitioned(AzMapped.class));
                    assertEquals("Active", zone.getQuorumStatus());
                } finally {
                    zone.deactivate();
                }
                // After deactivation the partitions still exist, unavailable but still naming the
                // local node, and quorum is back to "Not Enabled".
                assertPartitions(Partition.State.UNAVAILABLE, Set.of(EngineSupport.LOCAL_NODE));
                assertEquals("Not Enabled", zone.getQuorumStatus());
            });
            // Switched outside any unit of work, so that the next activation sees both nodes
            // active.
            Engine.nodeActive("AzJobB");
            EngineSupport.run(() -> {
                AvailabilityZone zone = AvailabilityZone.get("AzJobZone");
                zone.activate();
                try {
                    // Both nodes now hold active partitions, and each partition replicates to the
                    // other node.
                    assertPartitions(Partition.State.ACTIVE, Set.of(EngineSupport.LOCAL_NODE, "AzJobB"));
                } finally {
                    zone.deactivate();
                }
            });
        } finally {
            // Runs even if an assertion failed, then waits one settle round for the calls this
            // change queues.
            Engine.nodeUnavailable("AzJobB");
            EngineSupport.settle(1);
        }
    }

    /** A zone without a policy can't activate; a zone without this node gets partitions but no quorum manager. */
    @Test
    void activationNeedsAPolicyAndQuorumNeedsTheLocalNode() {
        EngineSupport.run(() -> {
            // A zone with a node but no policy: activation throws and leaves the zone not
            // rebalancing.
            AvailabilityZone bare = AvailabilityZone.getOrCreate("AzBareZone");
            bare.addNode(EngineSupport.LOCAL_NODE, 1);
            assertEquals("Availability zone 'AzBareZone' has no data distribution policy",
                    assertThrows(HighAvailabilityException.class, bare::activate).getMessage());
            assertFalse(bare.isRebalancing());
            // The zone holds only AzElsewhereB, which never becomes active, so a minimum of 5
            // votes could not be met. Even so, the partition comes up active and quorum stays "Not
            // Enabled".
            AvailabilityZone elsewhere = AvailabilityZone.getOrCreate("AzElsewhereZone");
            elsewhere.setDataDistributionPolicy(DynamicDataDistributionPolicy.getOrCreate("AzElsewherePolicy"));
            elsewhere.addNode("AzElsewhereB", 1);
            elsewhere.setMinimumNumberOfVotes(5);
            elsewhere.activate();
            try {
                assertEquals(Partition.State.ACTIVE, PartitionManager.getPartition("AzElsewhereZone_0").getCurrentState());
                assertEquals("Not Enabled", elsewhere.getQuorumStatus());
            } finally {
                elsewhere.deactivate();
            }
            assertEquals(Partition.State.UNAVAILABLE, PartitionManager.getPartition("AzElsewhereZone_0").getCurrentState());
        });
    }
}
