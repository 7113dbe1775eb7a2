/*
 * Exercises the partition admin commands on local node A: define, enable, disable, migrate, update
 * and display. It reuses the command helpers and the Partition action recorder from
 * AvailabilityZoneTargetTest. show fetches the single display row and blanks column 3, so whole
 * rows can be compared with assertArrayEquals; state cuts out the state and status columns.
 * replicas defines a partition directly through PartitionTarget.define to see how replica and type
 * lists are parsed. Partitions are never removed, so each test uses names of its own.
 */
package com.tibco.ep.dtm.ha.admin;

import static com.tibco.ep.dtm.ha.admin.AvailabilityZoneTargetTest.ACTIONS;
import static com.tibco.ep.dtm.ha.admin.AvailabilityZoneTargetTest.fails;
import static com.tibco.ep.dtm.ha.admin.AvailabilityZoneTargetTest.ok;
import static com.tibco.ep.dtm.ha.admin.AvailabilityZoneTargetTest.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.kabira.platform.highavailability.PartitionManager.DisableAction;
import com.kabira.platform.highavailability.PartitionManager.EnableAction;
import com.kabira.platform.management.CommandRunner.Result;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.EngineSupport;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PartitionTargetTest {

    @BeforeAll
    static void start() {
        // Shares the engine start and the one-time agent install, so ACTIONS records the enable
        // and disable calls made here too.
        AvailabilityZoneTargetTest.start();
    }

    /** The display row of a partition, without its time column. */
    private static String[] show(String name) {
        // The row is cloned so that blanking a column does not alter the array held by the result.
        String[] r = ok("display partition name=" + name).rows.get(0).clone();
        // The time column differs from run to run, so it is nulled and the expected arrays carry
        // null there.
        r[3] = null;
        return r;
    }

    private static String[] state(String name) {
        // Columns 1 and 2 are the state and the status, for example {"Active", "LocalEnabled"}.
        return Arrays.copyOfRange(show(name), 1, 3);
    }

    private static String replicas(String replicas, String types) {
        // The name comes from the hash of both inputs, so each distinct pair defines its own
        // partition; Math.abs keeps a minus sign out of the name.
        String name = "PtRep" + Math.abs((replicas + types).hashCode());
        // The replica and type strings go in unparsed while the other arguments stay fixed; column
        // 5 of the display then shows how they were parsed.
        EngineSupport.run(() -> new PartitionTarget().define("A", name, true, false, 1L, 1000L, "enablepartition",
                replicas, types, null, "verifynodelist", "waitactive"));
        // Column 5 is the replica list, written as node:type entries joined by commas.
        return show(name)[5];
    }

    /** Job 4. */
    @Test
    void defineSetsNodesAndProperties() {
        ok("define partition name=PtDef activenode=A replicas=B,C replicatypes=synchronous,asynchronous"
                + " numberofthreads=3 objectspertransaction=50 restorefromnode=C sparseaudit=ignorenodelist"
                + " replicaaudit=discardreplica remoteenableaction=leavedisabled broadcastupdates=false"
                + " forcereplication=true");
        // Active node A is this node, so the status is LocalDefined. Columns 5 to 14 show the
        // given replicas, force replication, objects per transaction 50, threads 3, restore node
        // C, broadcast false and the three chosen actions; the zone column 15 is empty.
        assertArrayEquals(new String[] {"PtDef", "Initial", "LocalDefined", null, "A", "B:synchronous,C:asynchronous",
            "true", "50", "3", "C", "", "false", "ignorenodelist", "discardreplica", "leavedisabled", ""},
                show("PtDef"));
        ok("define partition name=PtDefault activenode=B");
        // Active node B is another node, so the status is RemoteDefined. The defaults are 1000
        // objects, 1 thread, no restore node, broadcast true, verifynodelist, waitactive and
        // enablepartition.
        assertArrayEquals(new String[] {"PtDefault", "Initial", "RemoteDefined", null, "B", "", "false", "1000", "1",
            null, "", "true", "verifynodelist", "waitactive", "enablepartition", ""}, show("PtDefault"));
    }

    /** Only an exact "asynchronous" in a type list as long as the replica list is asynchronous. */
    @Test
    void replicaTypeParsing() {
        // Spaces around node names and types are trimmed before matching.
        assertEquals("B:asynchronous,C:asynchronous", replicas("B , C", "asynchronous , asynchronous"));
        // A type list shorter than the replica list is ignored entirely, so both replicas become
        // synchronous.
        assertEquals("B:synchronous,C:synchronous", replicas("B,C", "asynchronous"));
        // Matching is case sensitive: "Asynchronous" yields synchronous.
        assertEquals("B:synchronous,C:asynchronous", replicas("B,C", "Asynchronous,asynchronous"));
        assertEquals("B:synchronous", replicas("B", null));
        // A list holding only a comma produces no replicas and an empty column.
        assertEquals("", replicas(",", "asynchronous"));
    }

    /** Invalid option values fail with the valid values; an empty active node fails too. */
    @Test
    void defineAndMigrateRejectInvalidOptions() {
        fails("define partition name=PtBad activenode=A remoteenableaction=enable",
                "Invalid remoteenableaction option 'enable' provided, valid values are enablepartition or leavedisabled.");
        // Both define and migrate check the audit values with the same messages.
        for (String command : new String[] {"define partition name=PtBad activenode=A", "migrate partition name=PtNone"}) {
            fails(command + " sparseaudit=VerifyNodeList",
                    "Invalid sparseAudit option 'VerifyNodeList' provided, valid values are verifynodelist or ignorenodelist.");
            fails(command + " replicaaudit=discard", "Invalid replicaAudit option 'discard' provided,"
                    + " valid values are ignorereplica, discardreplica, or waitactive.");
        }
        // An empty activenode value fails the define rather than leaving the partition without an
        // active node.
        fails("define partition name=PtBad activenode=", "An active node must be given for partition PtBad");
    }

    /** Jobs 5 and 6. */
    @Test
    void enableAndDisableChangeStateAndStatus() {
        ok("define partition name=PtEn activenode=A");
        ok("enable partition name=PtEn type=normal");
        // A local partition enabled with type normal becomes Active and LocalEnabled; disabling it
        // gives Unavailable and LocalDisabled.
        assertArrayEquals(new String[] {"Active", "LocalEnabled"}, state("PtEn"));
        ok("disable partition name=PtEn type=normal");
        assertArrayEquals(new String[] {"Unavailable", "LocalDisabled"}, state("PtEn"));
        ok("define partition name=PtEnRemote activenode=B");
        ok("enable partition name=PtEnRemote");
        // A partition whose active node is B turns RemoteEnabled when enabled, with no type given.
        assertArrayEquals(new String[] {"Active", "RemoteEnabled"}, state("PtEnRemote"));
    }

    /** Types map to the partition actions; unknown partitions and types fail. */
    @Test
    void enableAndDisableTypes() {
        ok("define partition name=PtType activenode=A");
        // For enable, normal maps to JOIN_CLUSTER_RESTORE, purge to JOIN_CLUSTER_PURGE and merge
        // to JOIN_CLUSTER. For disable, normal maps to LEAVE_CLUSTER and force to
        // LEAVE_CLUSTER_FORCE.
        Object[][] cases = {{"enable", "normal", EnableAction.JOIN_CLUSTER_RESTORE},
            {"enable", "purge", EnableAction.JOIN_CLUSTER_PURGE}, {"enable", "merge", EnableAction.JOIN_CLUSTER},
            {"disable", "normal", DisableAction.LEAVE_CLUSTER}, {"disable", "force", DisableAction.LEAVE_CLUSTER_FORCE}};
        for (Object[] c : cases) {
            ok(c[0] + " partition name=PtType type=" + c[1]);
            // ACTIONS holds the last action the advice captured for PtType, which is the one from
            // this command.
            assertEquals(c[2], ACTIONS.get("PtType"), c[0] + " " + c[1]);
        }
        fails("enable partition name=PtType type=force",
                "Invalid type option 'force' provided, valid values are normal, purge, or merge.");
        fails("disable partition name=PtType type=purge", "Invalid type option 'purge' provided, valid values are normal or force.");
        // The rejected types leave the partition as the last disable left it: Unavailable.
        assertEquals("Unavailable", state("PtType")[0]);
        for (String command : new String[] {"enable", "disable", "migrate", "display"}) {
            fails(command + " partition name=PtNone", "Partition PtNone does not exist on node A");
        }
    }

    /** Job 7. */
    @Test
    void migrateMovesActiveNodeAndReplicas() {
        ok("define partition name=PtMig activenode=B broadcastupdates=false");
        ok("migrate partition name=PtMig");
        // A migrate with no options makes the local node A the active node.
        assertEquals("A", show("PtMig")[4]);
        ok("migrate partition name=PtMig activenode=B replicas=A,C replicatypes=asynchronous,synchronous"
                + " numberofthreads=4 sparseaudit=ignorenodelist");
        // The second migrate sets active node B, replicas with the reversed types, 4 threads and
        // ignorenodelist, while the objects per transaction stay at 1000.
        assertArrayEquals(new String[] {"PtMig", "Initial", "LocalDefined", null, "B", "A:asynchronous,C:synchronous",
            "false", "1000", "4", null, "", "null", "ignorenodelist", "waitactive", "enablepartition", ""},
                show("PtMig"));
    }

    /** Job 8; a name not found fails the command but the other names are still updated. */
    @Test
    void updateSetsThreadsAndBatchOfEachName() {
        ok("define partition name=PtUp1 activenode=A");
        ok("define partition name=PtUp2 activenode=A");
        // names takes a comma-separated list, and both partitions get 70 objects and 6 threads
        // (columns 7 and 8).
        ok("update partition names=PtUp1,PtUp2 numberofthreads=6 objectspertransaction=70");
        for (String name : new String[] {"PtUp1", "PtUp2"}) {
            assertArrayEquals(new String[] {"70", "6"}, Arrays.copyOfRange(show(name), 7, 9));
        }
        // PtNone comes first and fails the command, yet PtUp2 after it still gets 8 threads.
        fails("update partition names=PtNone,PtUp2 numberofthreads=8", "Partition PtNone does not exist on node A");
        assertEquals("8", show("PtUp2")[8]);
    }

    /** Job 9. */
    @Test
    void displayListsZonePartitions() {
        AvailabilityZone zone = AvailabilityZoneTargetTest.zone("PtZone", 2, true);
        try {
            ok("define partition name=PtAlone activenode=A");
            // When a zone is given, only its two partitions are listed and PtAlone is not; there
            // are 16 columns, and column 15 names the zone.
            Result result = ok("display partition zone=PtZone name=PtAlone");
            assertEquals(16, result.columns.size());
            assertEquals(2, result.rows.size());
            for (String[] r : result.rows) {
                assertArrayEquals(new String[] {"Active", "LocalEnabled", "A", "PtZone"},
                        new String[] {r[1], r[2], r[4], r[15]});
            }
            // The zone's partitions come in name order, so PtZone_1 is second.
            assertEquals("PtZone_1", result.rows.get(1)[0]);
            result = ok("display partition");
            assertEquals("PtZone", row(result, "PtZone_0")[15]);
            // A partition in no zone shows an empty zone column in the full listing.
            assertEquals("", row(result, "PtAlone")[15]);
            fails("display partition zone=PtNoZone", "Availability zone PtNoZone does not exist on node A");
        } finally {
            AvailabilityZoneTargetTest.deactivate(zone);
        }
    }
}
