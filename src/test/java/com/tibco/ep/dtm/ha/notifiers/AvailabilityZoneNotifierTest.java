/*
 * Checks that an AvailabilityZoneNotifier subclass is told join while this node belongs to its
 * zone and leave when it stops belonging. member() adds a node to a zone and creates the
 * subscriber in one engine call. change() drives the zone's AvailabilityZoneNodeNotifier directly
 * and then settles, so the callbacks have run before the counts are read.
 */
package com.tibco.ep.dtm.ha.notifiers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.EngineSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AvailabilityZoneNotifierTest {

    /**
     * Counts the calls; the counts are read from the test thread after settle or await.
     */
    static class Member extends AvailabilityZoneNotifier {
        int joins;
        int leaves;

        Member(String availabilityZoneName) {
            super(availabilityZoneName);
        }

        @Override
        protected void join() {
            joins++;
        }

        @Override
        protected void leave() {
            leaves++;
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * The node is added first, in the same engine call that creates the subscriber.
     */
    private static Member member(String zoneName, String node) {
        return EngineSupport.call(() -> {
            AvailabilityZone.getOrCreate(zoneName).addNode(node, 1);
            return new Member(zoneName);
        });
    }

    private static void change(String zoneName, boolean join, String node) {
        EngineSupport.run(() -> {
            AvailabilityZoneNodeNotifier notifier = AvailabilityZoneNodeNotifier.get(zoneName);
            if (join) {
                notifier.join(node);
            } else {
                notifier.leave(node);
            }
        });
        EngineSupport.settle(1);
    }

    /** Job 22: the subscriber joins while this node is a zone member and leaves when it is not. */
    @Test
    void joinsWhileThisNodeIsAZoneMember() {
        Member member = member("AznZone", EngineSupport.LOCAL_NODE);
        EngineSupport.await("joined", () -> member.joins == 1);
        assertArrayEquals(new String[] {EngineSupport.LOCAL_NODE}, member.getActiveNodes());
        change("AznZone", true, "AznB");
        assertArrayEquals(new String[] {EngineSupport.LOCAL_NODE, "AznB"}, member.getActiveNodes());
        // This node leaving calls leave once, even though AznB stays a member. Rejoining calls
        // join again without another leave.
        change("AznZone", false, EngineSupport.LOCAL_NODE);
        assertArrayEquals(new String[] {"AznB"}, member.getActiveNodes());
        assertEquals(1, member.leaves);
        change("AznZone", true, EngineSupport.LOCAL_NODE);
        assertEquals(2, member.joins);
        assertEquals(1, member.leaves);
    }

    /** Every subscriber of a zone listing this node joins once; one of a zone not listing it does not. */
    @Test
    void subscribersJoinOnlyThroughZonesListingThisNode() {
        Member first = member("AznPairZone", EngineSupport.LOCAL_NODE);
        Member second = member("AznPairZone", EngineSupport.LOCAL_NODE);
        // AznAwayZone lists only AznAwayB, so its subscriber never joins.
        Member away = member("AznAwayZone", "AznAwayB");
        EngineSupport.settle(1);
        assertEquals(1, first.joins);
        assertEquals(1, second.joins);
        assertEquals(0, away.joins);
    }
}
