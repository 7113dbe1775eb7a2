/*
 * Checks the partition routers: PartitionedRouter and PartitionedGroupRouter deliver to a named
 * partition, HashRouter picks a partition from an integer key, and RoundRobinRouter cycles through
 * its partitions. Partitions are defined on this node under a prefix. Group-style routers are
 * configured with a zone name and that list, while PrPartitioned's configure takes neither.
 * dispatched() lists the PartitionDispatcher records for a prefix, and the tests expect one only
 * for partitions that were sent to.
 */
package com.tibco.ep.dtm.ha.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.tibco.ep.dtm.ha.EngineSupport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PartitionRoutersTest {

    public static class PrPartitioned extends PartitionedRouter {
        final List<String> received = new ArrayList<>();

        public PrPartitioned(String routerName) {
            super(routerName);
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
            received.add(sourceNode + ":" + new String(data, StandardCharsets.UTF_8));
        }
    }

    public static class PrGroup extends PartitionedGroupRouter {
        final List<String> received = new ArrayList<>();

        public PrGroup(String routerName) {
            super(routerName);
        }

        @Override
        public String getRouterType() {
            return "PrGroup";
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
            received.add(sourceNode + ":" + new String(data, StandardCharsets.UTF_8));
        }
    }

    /**
     * Records only the payload, since these tests check which partition is chosen.
     */
    public static class PrHash extends HashRouter {
        final List<String> received = new ArrayList<>();

        public PrHash(String routerName) {
            super(routerName);
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
            received.add(new String(data, StandardCharsets.UTF_8));
        }
    }

    public static class PrRound extends RoundRobinRouter {
        final List<String> received = new ArrayList<>();

        public PrRound(String routerName) {
            super(routerName);
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
            received.add(new String(data, StandardCharsets.UTF_8));
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * Each partition is named prefix_i and defined with this node as the node argument.
     */
    static String[] define(String prefix, int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = prefix + "_" + i;
            PartitionManager.definePartition(names[i], new Partition.Properties(), EngineSupport.LOCAL_NODE, null);
        }
        return names;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The partitions that have a dispatcher among those of the prefix. */
    static TreeSet<String> dispatched(String prefix) {
        TreeSet<String> names = new TreeSet<>();
        for (PartitionDispatcher dispatcher : ManagedObject.extent(PartitionDispatcher.class)) {
            // The extent holds dispatchers from every test, so the prefix keeps only this test's
            // partitions.
            if (dispatcher.m_partitionName.startsWith(prefix)) {
                names.add(dispatcher.m_partitionName);
            }
        }
        return names;
    }

    /**
     * Counts every PartitionNotifier in the store. Callers compare the count before and after,
     * since earlier tests may have created some.
     */
    private static int partitionNotifiers() {
        int count = 0;
        for (PartitionNotifier notifier : ManagedObject.extent(PartitionNotifier.class)) {
            count++;
        }
        return count;
    }

    /** Job 23: a request to a named partition reaches processRequest of either partitioned router; each partition gets a notifier. */
    @Test
    void partitionedRoutersDeliverToNamedPartition() {
        PrPartitioned router = new PrPartitioned("PrPartitionedRouter");
        PrGroup group = new PrGroup("PrGroupRouter");
        EngineSupport.run(() -> {
            String[] partitions = define("PrPart", 2);
            router.configure();
            group.configure("PrZone", partitions);
            // Taken as a baseline before sending: two sends to two partitions must add two
            // notifiers, one per partition.
            int notifiers = partitionNotifiers();
            router.sendRequest(RequestType.SYNCHRONOUS, "PrPart_0", bytes("one"));
            group.sendRequest(RequestType.SYNCHRONOUS, "PrPart_1", bytes("two"));
            assertEquals(notifiers + 2, partitionNotifiers());
        });
        // Read after the engine call returns, when both synchronous requests have been processed.
        assertEquals(List.of("A:one"), router.received);
        assertEquals(List.of("A:two"), group.received);
        assertEquals(List.of("PrPart_0", "PrPart_1"), List.copyOf(dispatched("PrPart_")));
    }

    /** Job 23, asynchronous: the request arrives once the sending unit has ended. */
    @Test
    void partitionedRoutersDeliverAsynchronously() {
        PrPartitioned router = new PrPartitioned("PrAsyncRouter");
        PrGroup group = new PrGroup("PrAsyncGroupRouter");
        EngineSupport.run(() -> {
            // The group is configured before the plain router here, the reverse of the order in
            // the previous test.
            group.configure("PrZone", define("PrAsync", 1));
            router.configure();
            router.sendRequest(RequestType.ASYNCHRONOUS, "PrAsync_0", bytes("one"));
            group.sendRequest(RequestType.ASYNCHRONOUS, "PrAsync_0", bytes("two"));
            // Nothing has arrived while the sending engine call is still running; delivery comes
            // after it returns.
            assertEquals(List.of(), router.received);
        });
        EngineSupport.await("asynchronous requests arrived", () -> router.received.size() + group.received.size() == 2);
        assertEquals(List.of("A:one"), router.received);
        assertEquals(List.of("A:two"), group.received);
    }

    /** Job 24: a numeric key picks the partition at its index modulo the count, negative keys too. */
    @Test
    void hashRouterPicksPartitionByKey() {
        PrHash router = new PrHash("PrHashRouter");
        EngineSupport.run(() -> {
            router.configure("PrZone", define("PrHash", 4));
            // The index is the key modulo 4, counted back from the end for negative keys. 10 gives
            // 2, -1 gives 3, -4 gives 0, and Integer.MIN_VALUE, being -2^31 and a multiple of 4,
            // gives 0.
            assertEquals("PrHash_2", router.getPartition(10));
            assertEquals("PrHash_3", router.getPartition(-1));
            assertEquals("PrHash_0", router.getPartition(-4));
            assertEquals("PrHash_0", router.getPartition(Integer.MIN_VALUE));
            // -5 counted the same way gives 3, so PrHash_3 is the only partition that gets a
            // dispatcher.
            router.sendRequest(RequestType.SYNCHRONOUS, -5, bytes("minus five"));
            assertEquals(List.of("minus five"), router.received);
            assertEquals(List.of("PrHash_3"), List.copyOf(dispatched("PrHash_")));
        });
    }

    /** Job 25: the round robin router sends to each partition in turn and wraps. */
    @Test
    void roundRobinRouterCyclesPartitions() {
        PrRound router = new PrRound("PrRoundRouter");
        EngineSupport.run(() -> {
            router.configure("PrZone", define("PrRound", 3));
            for (int i = 0; i < 4; i++) {
                // Four sends over three partitions use indices 0, 1 and 2, then wrap to 0.
                router.sendRequest(RequestType.SYNCHRONOUS, bytes("r" + i));
            }
            assertEquals(List.of("r0", "r1", "r2", "r3"), router.received);
            assertEquals(List.of("PrRound_0", "PrRound_1", "PrRound_2"), List.copyOf(dispatched("PrRound_")));
            // getPartition continues from where the sends stopped: after 0, 1, 2, 0 the next three
            // are 1, 2, 0, so each call advances the position.
            assertEquals(List.of("PrRound_1", "PrRound_2", "PrRound_0"),
                    List.of(router.getPartition(), router.getPartition(), router.getPartition()));
        });
    }
}
