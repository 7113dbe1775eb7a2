/*
 * Tests of zone quorum: how the votes of the active zone nodes, checked against a percentage or a
 * minimum, decide whether quorum holds, and how the policy's quorum notifiers are created and
 * called. Zones come from a helper that adds the local node, a remote node and a node that is
 * never made active, then activates the zone. Remote nodes are switched outside units of work, and
 * settle waits for the queued reactions before any assertion. Recorder stores the calls per zone
 * in a static map, which assertQuorum compares with the expected sequence.
 */
package com.tibco.ep.dtm.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.kabira.platform.Engine;
import com.kabira.platform.LockMode;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QuorumManagerTest {

    /** A quorum notifier that records nothing and lets every deactivation proceed. */
    static class QuietNotifier extends QuorumNotifier {
        /**
         * This single-String constructor is the form that notifier creation needs, as Unnamed
         * shows by lacking it.
         */
        QuietNotifier(String availabilityZoneName) {
            super(availabilityZoneName);
        }

        @Override
        public boolean preDeactivate(String reason) {
            // Returning true lets the deactivation go ahead.
            return true;
        }

        @Override
        public void postDeactivate() {
        }

        @Override
        public void activate() {
        }
    }

    /** Records the calls of each zone's notifiers and lets deactivations proceed. */
    static class Recorder extends QuorumNotifier {
        /**
         * The map is static and keyed by zone name, so zones that share Recorder keep separate
         * lists. It is not cleared here, and each test uses distinct zone names.
         */
        static final Map<String, List<String>> CALLS = new ConcurrentHashMap<>();

        Recorder(String availabilityZoneName) {
            super(availabilityZoneName);
        }

        void record(String call) {
            // Appends to this notifier's zone list and creates the list on first use. Veto also
            // calls it, so a zone holding both classes gets one merged list in call order; QrVeto,
            // for example, gets "veto" then "pre".
            CALLS.computeIfAbsent(getAvailabilityZone(), z -> new ArrayList<>()).add(call);
        }

        @Override
        public boolean preDeactivate(String reason) {
            record("pre");
            return true;
        }

        @Override
        public void postDeactivate() {
            record("post");
        }

        @Override
        public void activate() {
            record("activate");
        }
    }

    /** A recorder that declines every deactivation. */
    static class Veto extends Recorder {
        Veto(String availabilityZoneName) {
            super(availabilityZoneName);
        }

        @Override
        public boolean preDeactivate(String reason) {
            record("veto");
            // Declining here keeps QrVeto's partition active and its quorum "Active", even though
            // the Recorder that runs after it agrees.
            return false;
        }
    }

    /** A notifier class without the (String) constructor that createNotifier calls. */
    static class Unnamed extends QuietNotifier {
        /**
         * The only constructor takes no arguments, so creating this notifier from its class name
         * fails and activation throws IllegalArgumentException.
         */
        Unnamed() {
            super("QmUnnamedZone");
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    private static int notifierCount(String zoneName) {
        int count = 0;
        // Counts the notifiers stored for the zone, read under read locks.
        for (QuorumNotifier notifier : QuorumNotifier.getNotifier(zoneName, LockMode.READLOCK)) {
            count++;
        }
        return count;
    }

    @Test
    void deactivateThenActivateLeavesOneNotifierPerClass() {
        int count = EngineSupport.call(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("QmReactivatePolicy");
            policy.addQuorumNotifierClassName(QuietNotifier.class.getName());
            AvailabilityZone zone = AvailabilityZone.getOrCreate("QmReactivateZone");
            zone.setDataDistributionPolicy(policy);
            zone.addNode(EngineSupport.LOCAL_NODE, 1);
            zone.setMinimumNumberOfVotes(1);
            zone.activate();
            zone.deactivate();
            zone.activate();
            // Counted after two activations with one deactivation between them; the expected 1
            // shows that reactivation leaves no second QuietNotifier behind.
            int notifiers = notifierCount(zone.getName());
            zone.deactivate();
            return notifiers;
        });
        assertEquals(1, count);
    }

    /** A configured notifier that cannot be created fails the activation. */
    @Test
    void activationFailsWhenANotifierCannotBeCreated() {
        EngineSupport.run(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("QmUnnamedPolicy");
            policy.addQuorumNotifierClassName(Unnamed.class.getName());
            AvailabilityZone zone = AvailabilityZone.getOrCreate("QmUnnamedZone");
            zone.setDataDistributionPolicy(policy);
            zone.addNode(EngineSupport.LOCAL_NODE, 1);
            try {
                assertThrows(IllegalArgumentException.class, zone::activate);
            } finally {
                // Deactivate still runs even though activation threw.
                zone.deactivate();
            }
        });
    }

    /** A zone of the nodes A (1 vote), remote (given votes) and a never active node, with its own policy. */
    private static AvailabilityZone zone(String name, String remote, long remoteVotes, long percentage,
            long minimum, Class<?>... notifiers) throws HighAvailabilityException {
        // Each zone gets its own policy named after it, so notifier classes do not carry over
        // between zones.
        DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate(name + "Policy");
        for (Class<?> notifier : notifiers) {
            policy.addQuorumNotifierClassName(notifier.getName());
        }
        AvailabilityZone zone = AvailabilityZone.getOrCreate(name);
        zone.setDataDistributionPolicy(policy);
        zone.addNode(EngineSupport.LOCAL_NODE, 1);
        zone.addNode(remote, remoteVotes);
        // The total vote is 2 plus remoteVotes, because the node that never becomes active still
        // counts toward it.
        zone.addNode(name + "Never", 1);
        zone.setPercentageOfVotes(percentage);
        zone.setMinimumNumberOfVotes(minimum);
        // Activation happens while only the local node is active, so quorum is judged at once
        // against that single vote.
        zone.activate();
        return zone;
    }

    private static void assertQuorum(String zone, String status, Partition.State state, String... calls) {
        EngineSupport.run(() -> {
            assertEquals(status, AvailabilityZone.get(zone).getQuorumStatus(), zone);
            assertEquals(state, PartitionManager.getPartition(zone + "_0").getCurrentState(), zone);
            // getOrDefault treats a zone with no recorded calls as an empty sequence.
            assertEquals(List.of(calls), Recorder.CALLS.getOrDefault(zone, List.of()), zone);
        });
    }

    /** Job 19: quorum is lost with the votes of the active zone nodes, regained, and lost again. */
    @Test
    void losingAndRegainingQuorumRunsTheNotifiers() {
        // The zone has 3 votes in total and needs 50 percent. At activation only A's vote is
        // active, 1 of 3 or 33 percent, so quorum is lost at once: Recorder sees "pre" and "post"
        // and the partition becomes unavailable.
        AvailabilityZone zone = EngineSupport.call(() -> zone("QmJobZone", "QmJobB", 1, 50, 0, Recorder.class));
        try {
            assertQuorum("QmJobZone", "Disabled", Partition.State.UNAVAILABLE, "pre", "post");
            // QmOutsider is not in the zone, so its vote does not count and nothing changes.
            Engine.nodeActive("QmOutsider");
            EngineSupport.settle(1);
            assertQuorum("QmJobZone", "Disabled", Partition.State.UNAVAILABLE, "pre", "post");
            // With QmJobB active the zone has 2 of 3 votes, 66 percent, which meets 50, so quorum
            // returns and Recorder gets "activate".
            Engine.nodeActive("QmJobB");
            EngineSupport.settle(1);
            EngineSupport.run(() -> assertEquals("Active", zone.getQuorumStatus()));
            Engine.nodeUnavailable("QmJobB");
            // Losing QmJobB drops the zone back to 1 of 3. Two settle rounds wait for the calls
            // that the first round's calls queue, which add "pre" and "post" again.
            EngineSupport.settle(2);
            assertQuorum("QmJobZone", "Disabled", Partition.State.UNAVAILABLE,
                    "pre", "post", "activate", "pre", "post");
        } finally {
            EngineSupport.run(zone::deactivate);
            Engine.nodeUnavailable("QmJobB");
            Engine.nodeUnavailable("QmOutsider");
            EngineSupport.settle(1);
        }
    }

    /** Percentages truncate (2 of 3 votes is 66), a minimum counts votes, and one veto keeps the partitions. */
    @Test
    void percentageMinimumAndVetoDecideTheQuorum() {
        // All four zones share the remote node QrB, and only A's vote is active until QrB becomes
        // active. QrP66 and QrP67 have 3 votes and QrMin3 has 4, because QrB carries 2 there and
        // the percentage of 0 leaves the minimum to decide. QrVeto needs 100 percent, so it loses
        // quorum at activation, but its Veto declines the deactivation.
        List<AvailabilityZone> zones = EngineSupport.call(() -> List.of(
                zone("QrP66", "QrB", 1, 66, 0, Recorder.class),
                zone("QrP67", "QrB", 1, 67, 0, Recorder.class),
                zone("QrMin3", "QrB", 2, 0, 3, Recorder.class),
                zone("QrVeto", "QrB", 1, 100, 0, Veto.class, Recorder.class)));
        try {
            // QrMin3 has 1 active vote against a minimum of 3, so quorum is lost.
            assertQuorum("QrMin3", "Disabled", Partition.State.UNAVAILABLE, "pre", "post");
            assertQuorum("QrVeto", "Active", Partition.State.ACTIVE, "veto", "pre");
            Engine.nodeActive("QrB");
            EngineSupport.settle(1);
            // 2 of 3 votes is 66.67 percent, truncated to 66, which meets 66. Quorum becomes
            // Active, but the partition stays unavailable, because regaining quorum does not
            // reactivate it.
            assertQuorum("QrP66", "Active", Partition.State.UNAVAILABLE, "pre", "post", "activate");
            // 66 is below 67, so quorum stays lost with no "activate" call.
            assertQuorum("QrP67", "Disabled", Partition.State.UNAVAILABLE, "pre", "post");
            // A and QrB together give 3 votes, which meets the minimum of 3.
            assertQuorum("QrMin3", "Active", Partition.State.UNAVAILABLE, "pre", "post", "activate");
            assertQuorum("QrVeto", "Active", Partition.State.ACTIVE, "veto", "pre");
        } finally {
            // All four zones are deactivated in one unit of work before QrB is made unavailable.
            EngineSupport.run(() -> {
                for (AvailabilityZone zone : zones) {
                    zone.deactivate();
                }
            });
            Engine.nodeUnavailable("QrB");
            EngineSupport.settle(1);
        }
    }
}
