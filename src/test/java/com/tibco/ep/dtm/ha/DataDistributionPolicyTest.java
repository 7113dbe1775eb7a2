/*
 * Tests of data distribution policies. They cover lookup by name, the partition properties and
 * notifiers a policy passes to the partitions of its zones, and the check on the quorum notifier
 * class names it accepts. They also cover the rule that only one active policy can claim a given
 * mapper. Each test runs in one unit of work on the local node's engine and builds zones through a
 * helper that adds the local node with one vote. Every zone it activates is deactivated in a
 * finally block.
 */
package com.tibco.ep.dtm.ha;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotFound;
import com.kabira.platform.highavailability.PartitionNotifier;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataDistributionPolicyTest {

    /**
     * Records each state change as "OLD>NEW" from the two partition states it receives, in call
     * order, so a test can compare the whole sequence.
     */
    static class StateRecorder extends PartitionNotifier {
        final List<String> changes = new ArrayList<>();

        @Override
        protected void stateChange(Partition oldPartition, Partition newPartition) {
            changes.add(oldPartition.getCurrentState() + ">" + newPartition.getCurrentState());
        }
    }

    /**
     * Keyed managed class mapped in the third test. Both policies there name it, so they compete
     * for the same mapper.
     */
    @Managed
    @Key(name = "ByNumber", fields = "number", unique = true)
    static class DdpClaimed {
        final long number;

        DdpClaimed(@KeyField(fieldName = "number") long number) {
            this.number = number;
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * getOrCreate returns an existing zone for a name already in use; the local node is then added
     * with one vote.
     */
    private static AvailabilityZone zone(String name, DataDistributionPolicy policy) {
        AvailabilityZone zone = AvailabilityZone.getOrCreate(name);
        zone.setDataDistributionPolicy(policy);
        zone.addNode(EngineSupport.LOCAL_NODE, 1);
        return zone;
    }

    /** Job 11: the policy names its zones and partitions, shapes them and reports their state changes. */
    @Test
    void policyShapesAndReportsThePartitionsOfItsZones() {
        EngineSupport.run(() -> {
            DynamicDataDistributionPolicy created = DynamicDataDistributionPolicy.getOrCreate("DdpJobPolicy");
            // Two partitions give the names DdpJobZone_0 and DdpJobZone_1: the zone name with a
            // zero-based suffix.
            created.setNumberOfPartitions(2);
            PartitionProperties properties = new PartitionProperties();
            properties.setForceReplication(true);
            properties.setNumberOfThreads(3);
            properties.setObjectsLockedPerTransaction(50);
            properties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
            properties.setReplicaAudit(Partition.Properties.ReplicaAudit.DISCARD_REPLICA);
            properties.setRemoteEnableAction(Partition.Properties.RemoteEnableAction.ENABLE_PARTITION);
            // Broadcast updates is set on the policy, not in PartitionProperties, yet it appears
            // in the partition properties checked below.
            created.setBroadcastUpdates(false);
            created.setPartitionProperties(properties);
            // The base-class lookup returns the very object created through the dynamic subclass.
            DataDistributionPolicy policy = DataDistributionPolicy.get("DdpJobPolicy");
            assertSame(created, policy);
            assertTrue(DataDistributionPolicy.exists("DdpJobPolicy"));
            AvailabilityZone zone = zone("DdpJobZone", policy);
            StateRecorder recorder = new StateRecorder();
            zone.activate();
            try {
                assertEquals(List.of(zone), policy.getAvailabilityZones());
                // While the zone is active, the partitions are listed in index order.
                assertEquals(List.of("DdpJobZone_0", "DdpJobZone_1"), policy.getPartitions());
                // Each property set above, including the policy's broadcast flag, must reach a
                // partition defined at activation; the counts come back as long values 3 and 50.
                Partition.Properties defined = PartitionManager.getPartition("DdpJobZone_1").getProperties();
                assertEquals(true, defined.getForceReplication());
                assertEquals(3L, defined.getNumberOfThreads());
                assertEquals(50L, defined.getObjectsLockedPerTransaction());
                assertEquals(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST, defined.getForeignAudit());
                assertEquals(Partition.Properties.ReplicaAudit.DISCARD_REPLICA, defined.getReplicaAudit());
                assertEquals(Partition.Properties.RemoteEnableAction.ENABLE_PARTITION, defined.getRemoteEnableAction());
                assertEquals(false, defined.getBroadcastUpdates());
                // The notifier is registered on DdpJobZone_1 alone and only after the first
                // activation, so the earlier changes are not recorded.
                policy.setPartitionNotifier(recorder, "DdpJobZone_1");
                zone.deactivate();
                // While the zone is deactivated, the policy lists no partitions.
                assertEquals(List.of(), policy.getPartitions());
                zone.activate();
            } finally {
                zone.deactivate();
            }
            // The three entries are the deactivate, the reactivate and the deactivate in the
            // finally block, which shows the notifier stays attached across reactivation.
            assertEquals(List.of("ACTIVE>UNAVAILABLE", "UNAVAILABLE>ACTIVE", "ACTIVE>UNAVAILABLE"), recorder.changes);
        });
    }

    /** Unknown policies and quorum classes that are missing or no QuorumNotifier are rejected. */
    @Test
    void lookupsAndQuorumClassesAreChecked() {
        EngineSupport.run(() -> {
            // Looking up an unknown name throws with the name quoted, while exists answers false
            // without throwing.
            assertEquals("Data distribution policy 'DdpMissing' does not exist",
                    assertThrows(HighAvailabilityException.class, () -> DataDistributionPolicy.get("DdpMissing"))
                            .getMessage());
            assertFalse(DataDistributionPolicy.exists("DdpMissing"));
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("DdpQuorumPolicy");
            // Class names are checked as they are added. A name that cannot be loaded and a class
            // that is not a QuorumNotifier subclass each throw their own message.
            assertEquals("Quorum class 'DdpNoClass' does not exist", assertThrows(HighAvailabilityException.class,
                    () -> policy.addQuorumNotifierClassName("DdpNoClass")).getMessage());
            assertEquals("Quorum class 'java.lang.String' is not a subclass of QuorumNotifier",
                    assertThrows(HighAvailabilityException.class,
                            () -> policy.addQuorumNotifierClassName("java.lang.String")).getMessage());
            String quiet = QuorumManagerTest.QuietNotifier.class.getName();
            String recorder = QuorumManagerTest.Recorder.class.getName();
            policy.addQuorumNotifierClassName(quiet);
            policy.addQuorumNotifierClassName(recorder);
            // Accepted names come back in the order they were added.
            assertArrayEquals(new String[] {quiet, recorder}, policy.getQuorumNotifierClassNames());
        });
    }

    /** A mapper claimed by an active policy is refused to another until the claiming policy is gone. */
    @Test
    void aMapperBelongsToOnePolicyUntilThatPolicyIsGone() {
        EngineSupport.run(() -> {
            // The mapper is identified by the mapped class name, so the two policies below refer
            // to the same mapper.
            String mapper = DdpClaimed.class.getName();
            DynamicDataDistributionPolicy first = DynamicDataDistributionPolicy.getOrCreate("DdpClaimFirst");
            DynamicDataDistributionPolicy second = DynamicDataDistributionPolicy.getOrCreate("DdpClaimSecond");
            first.createHashMapperByKey(mapper, "ByNumber");
            second.createHashMapperByKey(mapper, "ByNumber");
            AvailabilityZone firstZone = zone("DdpClaimZone1", first);
            AvailabilityZone secondZone = zone("DdpClaimZone2", second);
            firstZone.activate();
            try {
                // The first zone is active and holds the claim, so the second zone's activation
                // throws and creates no partition, as the PartitionNotFound check confirms.
                assertEquals("Data mapper '" + mapper + "' is referenced more than once",
                        assertThrows(HighAvailabilityException.class, secondZone::activate).getMessage());
                assertThrows(PartitionNotFound.class, () -> PartitionManager.getPartition("DdpClaimZone2_0"));
                // Reactivating the zone that holds the claim succeeds, because the claim refuses
                // only other policies.
                firstZone.activate();
            } finally {
                firstZone.deactivate();
            }
            // Deleting the first policy releases the mapper, so the second zone can now activate
            // and its partition becomes active.
            ManagedObject.delete(first);
            secondZone.activate();
            try {
                assertEquals(Partition.State.ACTIVE, PartitionManager.getPartition("DdpClaimZone2_0").getCurrentState());
            } finally {
                secondZone.deactivate();
            }
        });
    }
}
