package com.tibco.ep.dtm.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.kabira.platform.LockMode;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QuorumManagerTest {

    /** A quorum notifier that records nothing and lets every deactivation proceed. */
    static class QuietNotifier extends QuorumNotifier {
        QuietNotifier(String availabilityZoneName) {
            super(availabilityZoneName);
        }

        @Override
        public boolean preDeactivate(String reason) {
            return true;
        }

        @Override
        public void postDeactivate() {
        }

        @Override
        public void activate() {
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    private static int notifierCount(String zoneName) {
        int count = 0;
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
            int notifiers = notifierCount(zone.getName());
            zone.deactivate();
            return notifiers;
        });
        assertEquals(1, count);
    }
}
