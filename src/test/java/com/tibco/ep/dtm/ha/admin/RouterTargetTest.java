/*
 * Checks the display router command against two routers created in start. One is a HashRouter
 * subclass configured into zone RtZone, whose getStats returns the fixed counts 1 to 5. The other
 * is a PartitionedRouter subclass with no zone and no getStats override. Display lists name, zone
 * and policy, and statistics=true appends the five counters in a fixed order. The command helpers
 * come from AvailabilityZoneTargetTest.
 */
package com.tibco.ep.dtm.ha.admin;

import static com.tibco.ep.dtm.ha.admin.AvailabilityZoneTargetTest.fails;
import static com.tibco.ep.dtm.ha.admin.AvailabilityZoneTargetTest.ok;
import static com.tibco.ep.dtm.ha.admin.AvailabilityZoneTargetTest.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.kabira.platform.management.CommandRunner.Result;
import com.tibco.ep.dtm.ha.EngineSupport;
import com.tibco.ep.dtm.ha.routing.HashRouter;
import com.tibco.ep.dtm.ha.routing.PartitionedRouter;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RouterTargetTest {

    /** A hash router with fixed statistics. */
    public static class CountingRouter extends HashRouter {
        public CountingRouter(String routerName) {
            super(routerName);
        }

        /**
         * An empty body: only the router's registration and statistics matter to these tests.
         */
        @Override
        public void processRequest(String sourceNode, byte[] data) {
        }

        @Override
        public Stats getStats() {
            // Each counter gets a distinct value, so a wrong column order shows up in the
            // assertion.
            Stats stats = new Stats();
            stats.totalTuplesRouted = 1;
            stats.totalQueuedTuples = 2;
            stats.currentQueuedTuples = 3;
            stats.discardedQueuedTuples = 4;
            stats.flushedQueuedTuples = 5;
            return stats;
        }
    }

    /** A partitioned router, in no zone. */
    public static class PlainRouter extends PartitionedRouter {
        public PlainRouter(String routerName) {
            super(routerName);
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
        EngineSupport.run(() -> {
            // Both routers are only constructed here, yet display finds them afterwards; RtHash is
            // also configured with zone RtZone and the single partition RtZone_0.
            new CountingRouter("RtHash").configure("RtZone", new String[] {"RtZone_0"});
            new PlainRouter("RtPlain");
        });
    }

    /** Job 10. */
    @Test
    void displayShowsRouter() {
        Result result = ok("display router name=RtHash");
        assertEquals(List.of("Router Name", "Availability Zone", "Policy"), result.columns);
        assertEquals(1, result.rows.size());
        // The policy column reads HashRouter for a hash router, and "Custom Partitioned" for the
        // plain partitioned one.
        assertArrayEquals(new String[] {"RtHash", "RtZone", "HashRouter"}, result.rows.get(0));
        fails("display router name=RtNone", "Router RtNone does not exist on node A");
    }

    /** Statistics add five columns in order; without a name every router is listed. */
    @Test
    void displayStatisticsAndAllRouters() {
        Result result = ok("display router statistics=true");
        assertEquals(List.of("Router Name", "Availability Zone", "Policy", "Total Tuples Routed",
                "Total Queued Tuples", "Current Queued Tuples", "Discarded Queued Tuples", "Flushed Queued Tuples"),
                result.columns);
        assertArrayEquals(new String[] {"RtHash", "RtZone", "HashRouter", "1", "2", "3", "4", "5"},
                row(result, "RtHash"));
        // Without a getStats override every counter shows 0, and the zone column is empty.
        assertArrayEquals(new String[] {"RtPlain", "", "Custom Partitioned", "0", "0", "0", "0", "0"},
                row(result, "RtPlain"));
        // With statistics=false only the three base columns remain.
        assertEquals(3, row(ok("display router statistics=false"), "RtPlain").length);
    }
}
