/*
 * Checks that partitions in dynamic availability zones follow nodes as they become active or
 * unavailable, and that re-balancing ends even when a zone has lost its policy. Each zone gets
 * eight partitions over this node and RbNode. Engine.nodeActive and nodeUnavailable simulate the
 * second node, placement is read from the partition report, and await polls until the background
 * moves finish. Zones are deactivated in finally blocks, so later tests meet no active zone with
 * these names.
 */
package com.tibco.ep.dtm.ha.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Engine;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.EngineSupport;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.dtm.ha.admin.Report;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RebalanceTest {

    private static final String NODE = "RbNode";
    private static final String LOCAL = EngineSupport.LOCAL_NODE;

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * Must run inside the engine, and fetches the policy and zone by name or creates them. The
     * test expects a primary pattern that names this node to keep it active for every partition.
     */
    private static AvailabilityZone activate(String name, String primaryPattern) throws Exception {
        DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate(name + "Policy");
        policy.setNumberOfPartitions(8);
        policy.setNodePattern(RegionType.PRIMARY, primaryPattern);
        AvailabilityZone zone = AvailabilityZone.getOrCreate(name);
        zone.setDataDistributionPolicy(policy);
        zone.addNode(LOCAL, 1);
        zone.addNode(NODE, 1);
        zone.activate();
        return zone;
    }

    /** The report's rows: partition, active node, replica nodes. */
    @SuppressWarnings("unchecked")
    private static List<String[]> placement(String zone) {
        try {
            Field rows = Report.class.getDeclaredField("m_rows");
            rows.setAccessible(true);
            return new ArrayList<>((List<String[]>) rows.get(PartitionBalancer.report(zone)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In each row, index 1 is the active node and index 2 lists the replica nodes, separated by
     * commas. Returns true if the node holds either role for any partition.
     */
    private static boolean placedOn(List<String[]> rows, String node) {
        return rows.stream().anyMatch(row -> row[1].equals(node) || Arrays.asList(row[2].split(",")).contains(node));
    }

    /** Job 18: a node made active then a rebalance, and that node becoming unavailable, move partitions. */
    @Test
    void partitionsFollowNodesComingAndGoing() throws Exception {
        AvailabilityZone[] zones = EngineSupport.call(() -> new AvailabilityZone[] {
            activate("RbZone", null), activate("RbPrimaryZone", LOCAL)});
        try {
            List<String[]> before = EngineSupport.call(() -> placement("RbZone"));
            // Before RbNode is active, all eight partitions sit on this node alone.
            assertEquals(8, before.size());
            assertFalse(placedOn(before, NODE));
            try {
                Engine.nodeActive(NODE);
                EngineSupport.run(() -> {
                    zones[0].reBalance(null, null, null, PartitionManager.EnableAction.JOIN_CLUSTER);
                    zones[1].reBalance(null, null, null, PartitionManager.EnableAction.JOIN_CLUSTER);
                });
                EngineSupport.settle(2);
                List<String[]> spread = EngineSupport.call(() -> placement("RbZone"));
                for (String[] row : spread) {
                    // With two nodes, each partition's replica is the other node: a partition
                    // active on this node has RbNode as its replica.
                    assertEquals(row[1].equals(LOCAL) ? NODE : LOCAL, row[2], row[0]);
                }
                assertTrue(spread.stream().anyMatch(row -> row[1].equals(NODE)));
                assertTrue(spread.stream().anyMatch(row -> row[1].equals(LOCAL)));
                for (String[] row : EngineSupport.call(() -> placement("RbPrimaryZone"))) {
                    // The primary pattern pins this node as active, which leaves RbNode only as
                    // the replica.
                    assertEquals(List.of(LOCAL, NODE), List.of(row[1], row[2]), row[0]);
                }
            } finally {
                // This runs in finally, so the node is marked unavailable even when an assertion
                // above fails.
                Engine.nodeUnavailable(NODE);
            }
            EngineSupport.await("partitions moved off " + NODE,
                    () -> !placedOn(placement("RbZone"), NODE) && !placedOn(placement("RbPrimaryZone"), NODE));
            // The re-balancing state is awaited apart from placement. Afterwards RbNode must also
            // be gone from the zone's node list.
            EngineSupport.await("re-balancing ended", () -> !zones[0].isRebalancing() && !zones[1].isRebalancing());
            assertEquals(List.of(LOCAL), EngineSupport.call(() -> Arrays.asList(zones[0].getNodes())));
        } finally {
            EngineSupport.run(() -> {
                zones[0].deactivate();
                zones[1].deactivate();
            });
            EngineSupport.settle(1);
        }
    }

    /** A node removal that finds the zone without a policy still ends the re-balancing. */
    @Test
    void rebalanceWithoutPolicyStillEnds() throws Exception {
        AvailabilityZone zone = EngineSupport.call(() -> activate("RbNoPolicyZone", null));
        // The original policy is kept so it can be restored before the zone is deactivated.
        DataDistributionPolicy policy = EngineSupport.call(zone::getDataDistributionPolicy);
        try {
            EngineSupport.run(() -> zone.setDataDistributionPolicy(null));
            // Removing RbNode finds the zone with no policy, and the test then requires
            // isRebalancing to be false.
            Engine.nodeUnavailable(NODE);
            EngineSupport.settle(2);
            assertFalse(EngineSupport.call(() -> PartitionBalancer.isRebalancing("RbNoPolicyZone")));
        } finally {
            EngineSupport.run(() -> {
                zone.setDataDistributionPolicy(policy);
                zone.deactivate();
            });
        }
    }
}
