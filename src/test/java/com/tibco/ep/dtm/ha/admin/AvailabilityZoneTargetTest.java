/*
 * Drives the availability zone admin commands (display, rebalance and restore) through the
 * engine's command runner and checks their result tables and error messages. In start, a Byte
 * Buddy agent retransforms Partition so that each enable or disable call stores its action
 * argument in ACTIONS under the partition's name. The restore test reads that map to see which
 * EnableAction was chosen. The static helpers ok, fails, row, zone and deactivate are also used by
 * the partition and router tests in this package, which call start first so that the engine and
 * the agent exist. Zones that were activated are deactivated in finally blocks so their partitions
 * do not outlive the test.
 */
package com.tibco.ep.dtm.ha.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Engine;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.management.CommandRunner.Result;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.EngineSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AvailabilityZoneTargetTest {

    /** Last enable/disable action handed to each partition (the stand-in keeps none). */
    public static final Map<String, Object> ACTIONS = new ConcurrentHashMap<>();
    /**
     * Set under the synchronized start, so the agent is installed only on the first call, even
     * when other test classes call start as well.
     */
    private static boolean s_spying;

    /** Inlined into Partition.enable/disable. */
    public static class ActionAdvice {
        /**
         * Runs before the original method body, so the action is recorded even if enable or
         * disable then throws.
         */
        @Advice.OnMethodEnter
        public static void enter(@Advice.This Partition self, @Advice.Argument(0) Object action) {
            // Keyed by partition name, for example "AzRs_0", which is the key the tests look up.
            ACTIONS.put(self.getName(), action);
        }
    }

    @BeforeAll
    static synchronized void start() {
        EngineSupport.start();
        if (!s_spying) {
            s_spying = true;
            // With retransformation and no class format changes, the already loaded Partition
            // class is rewritten in place; only the methods named enable and disable receive the
            // advice.
            new AgentBuilder.Default().disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .type(ElementMatchers.is(Partition.class))
                    .transform((b, t, l, m, p) -> b.visit(Advice.to(ActionAdvice.class)
                            .on(ElementMatchers.named("enable").or(ElementMatchers.named("disable")))))
                    .installOn(ByteBuddyAgent.install());
        }
    }

    static Result run(String line) {
        return EngineSupport.commands().run(line);
    }

    static Result ok(String line) {
        Result result = run(line);
        // On failure the assertion shows the command line together with the command's own message.
        assertTrue(result.ok, line + ": " + result.message);
        return result;
    }

    static void fails(String line, String message) {
        Result result = run(line);
        // A failing command must also carry exactly the expected message text.
        assertFalse(result.ok, line);
        assertEquals(message, result.message);
    }

    /**
     * Rows are found by their first column rather than by position, because listings without a
     * name also hold rows from other tests; a missing row throws AssertionError.
     */
    static String[] row(Result result, String first) {
        return result.rows.stream().filter(r -> r[0].equals(first)).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + first));
    }

    /** A zone on node A with its own dynamic policy of n partitions, activated if asked. */
    static AvailabilityZone zone(String name, int partitions, boolean activate) {
        // Each zone gets its own policy named after it, so "AzDisp" gets "AzDispPolicy", which the
        // display test expects in the policy column; the zone is returned from EngineSupport.call.
        return EngineSupport.call(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate(name + "Policy");
            policy.setNumberOfPartitions(partitions);
            AvailabilityZone zone = AvailabilityZone.getOrCreate(name);
            zone.setDataDistributionPolicy(policy);
            zone.addNode(EngineSupport.LOCAL_NODE, 1);
            if (activate) {
                zone.activate();
            }
            return zone;
        });
    }

    static void deactivate(AvailabilityZone zone) {
        EngineSupport.run(zone::deactivate);
    }

    /** Job 1. */
    @Test
    void displayShowsZone() {
        AvailabilityZone zone = zone("AzDisp", 2, true);
        try {
            // AzDispB is added, yet the Nodes column of this active zone shows only "A", while the
            // inactive zone in the next test lists "A,AzIdleB".
            EngineSupport.run(() -> zone.addNode("AzDispB", 1));
            Result result = ok("display availabilityzone name=AzDisp");
            assertEquals(List.of("Availability Zone", "Data Distribution Policy", "Nodes", "Quorum State",
                    "Re-balancing"), result.columns);
            assertEquals(1, result.rows.size());
            assertArrayEquals(new String[] {"AzDisp", "AzDispPolicy", "A", "Active", "false"}, result.rows.get(0));
            // Listing all zones must include AzDisp as well; row throws if it is absent.
            row(ok("display availabilityzone"), "AzDisp");
            fails("display availabilityzone name=AzNone", "Availability zone AzNone does not exist on node A");
        } finally {
            deactivate(zone);
        }
    }

    /** Without a balancer the zone's own nodes show; without a policy the column is empty and rebalance fails. */
    @Test
    void displayInactiveZoneAndZoneWithoutPolicy() {
        AvailabilityZone idle = zone("AzIdle", 1, false);
        EngineSupport.run(() -> idle.addNode("AzIdleB", 1));
        assertArrayEquals(new String[] {"AzIdle", "AzIdlePolicy", "A,AzIdleB", "Not Enabled", "false"},
                ok("display availabilityzone name=AzIdle").rows.get(0));
        AvailabilityZone bare = EngineSupport.call(() -> AvailabilityZone.getOrCreate("AzBare"));
        try {
            // Column 1 is the Data Distribution Policy, which is empty for a zone without one.
            assertEquals("", ok("display availabilityzone name=AzBare").rows.get(0)[1]);
            fails("rebalance availabilityzone name=AzBare", "Availability zone 'AzBare' has no data distribution policy");
            fails("restore availabilityzone name=AzBare", "Availability zone 'AzBare' has no data distribution policy");
            // Rebalancing every zone fails as soon as one has no policy; only the message suffix
            // is checked, since the zone it names may be any policy-less zone present.
            Result all = run("rebalance availabilityzone");
            assertTrue(!all.ok && all.message.endsWith("has no data distribution policy"), all.message);
        } finally {
            // Deleted so that a later rebalance of all zones does not fail on this policy-less
            // zone.
            EngineSupport.run(() -> ManagedObject.delete(bare));
        }
    }

    /** Job 2: partitions move to a new node, and back when it leaves (wait covers that re-balancing). */
    @Test
    void rebalancePlacesPartitionsOnActiveNodes() {
        AvailabilityZone zone = zone("AzRb", 8, true);
        // Marking AzRbNode active gives the rebalance a second node; the active flag tells the
        // finally block whether it still has to mark the node unavailable.
        Engine.nodeActive("AzRbNode");
        boolean active = true;
        try {
            // With wait=true the display below sees the finished placement; threads 3 and chunk
            // size 20 then show up in columns 8 and 7 of the moved partitions.
            ok("rebalance availabilityzone name=AzRb threads=3 chunksize=20 wait=true");
            List<String[]> rows = ok("display partition zone=AzRb").rows;
            int moved = 0;
            for (String[] r : rows) {
                // Column 4 is the active node and column 5 the replicas, so each partition's
                // synchronous replica is the other of the two nodes.
                assertEquals(r[4].equals("A") ? "AzRbNode:synchronous" : "A:synchronous", r[5]);
                if (r[4].equals("AzRbNode")) {
                    moved++;
                    assertArrayEquals(new String[] {"20", "3"}, new String[] {r[7], r[8]});
                }
            }
            // Some, but not all, of the 8 partitions must have moved, so the placement is spread
            // over both nodes.
            assertTrue(moved > 0 && moved < 8, "moved " + moved);
            Engine.nodeUnavailable("AzRbNode");
            active = false;
            ok("rebalance availabilityzone name=AzRb wait=true");
            // Column 4 is Re-balancing, which reads false once the waited rebalance has ended.
            assertEquals("false", ok("display availabilityzone name=AzRb").rows.get(0)[4]);
            for (String[] r : ok("display partition zone=AzRb").rows) {
                // After AzRbNode leaves, every partition is active on A again with an empty
                // replica list.
                assertArrayEquals(new String[] {"A", ""}, new String[] {r[4], r[5]});
            }
        } finally {
            deactivate(zone);
            if (active) {
                Engine.nodeUnavailable("AzRbNode");
            }
            EngineSupport.settle(2);
        }
    }

    /** Threads and chunksize must be numbers; the zone must exist. */
    @Test
    void rebalanceAndRestoreRejectBadOptions() {
        for (String command : new String[] {"rebalance", "restore"}) {
            fails(command + " availabilityzone name=AzNone threads=x", "Invalid value for threads x");
            fails(command + " availabilityzone name=AzNone chunksize=2y", "Invalid value for chunksize 2y");
            fails(command + " availabilityzone name=AzNone", "Availability zone AzNone does not exist on node A");
        }
        // An inactive zone that has a policy still accepts a rebalance; this zone is left in
        // place.
        zone("AzOff", 1, false);
        ok("rebalance availabilityzone name=AzOff wait=true");
    }

    /** Job 3: a disabled partition is enabled again with the action, restore node and sizes. */
    @Test
    void restoreMapsActionAndNode() {
        AvailabilityZone zone = zone("AzRs", 1, true);
        try {
            // Each case holds the option suffix, the EnableAction expected, the restore node
            // (column 9), objects per transaction (column 7) and threads (column 8). Without
            // options the defaults are 1000, 1 and JOIN_CLUSTER_RESTORE, with no node. combine
            // maps to JOIN_CLUSTER and replace to JOIN_CLUSTER_PURGE.
            Object[][] cases = {
                {" action=combine from=AzRsB threads=2 chunksize=30", PartitionManager.EnableAction.JOIN_CLUSTER,
                    "AzRsB", "30", "2"},
                {" action=replace from=AzRsC", PartitionManager.EnableAction.JOIN_CLUSTER_PURGE, "AzRsC", "1000", "1"},
                {"", PartitionManager.EnableAction.JOIN_CLUSTER_RESTORE, null, "1000", "1"},
            };
            for (Object[] c : cases) {
                // The partition is disabled before each case, so every restore has a disabled
                // partition to enable again.
                ok("disable partition name=AzRs_0");
                ok("restore availabilityzone name=AzRs" + c[0]);
                EngineSupport.settle(2);
                String[] r = ok("display partition name=AzRs_0").rows.get(0);
                // The state column must read Active again, and the action recorded by the advice
                // must match; the option suffix labels a failing case.
                assertArrayEquals(new Object[] {"Active", c[2], c[3], c[4], c[1]},
                        new Object[] {r[1], r[9], r[7], r[8], ACTIONS.get("AzRs_0")}, (String) c[0]);
            }
        } finally {
            deactivate(zone);
        }
    }
}
