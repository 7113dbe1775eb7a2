/*
 * Checks that a ClusterNotifier built with a count N is enabled while this node is among the first
 * N cluster nodes by up time, and disabled while an older node pushes it out. Other nodes get
 * ClusterNode records in the cluster named by ClusterNodeNotifier.CLUSTER_NAME and are switched
 * with Engine.nodeActive and nodeUnavailable. The finally block deletes the subscribers, the node
 * records and the cluster notifier, so later tests start without them.
 */
package com.tibco.ep.dtm.ha.notifiers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.kabira.platform.Engine;
import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.ha.EngineSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClusterNotifierTest {

    static class Counter extends ClusterNotifier {
        int enabled;
        int disabled;

        Counter(long processingNodeCount) {
            super(processingNodeCount);
        }

        @Override
        protected void enable() {
            enabled++;
        }

        @Override
        protected void disable() {
            disabled++;
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /** Job 21: enabled while among the first N nodes by up time, disabled when an older node pushes it out. */
    @Test
    void enablesOnTheFirstNodesByUpTime() {
        Counter one = EngineSupport.call(() -> new Counter(1));
        Counter two = EngineSupport.call(() -> new Counter(2));
        try {
            EngineSupport.await("both enabled", () -> one.enabled == 1 && two.enabled == 1);
            assertArrayEquals(new String[] {EngineSupport.LOCAL_NODE}, one.getActiveNodes());
            EngineSupport.run(() -> {
                // CnOld is built with 0 as its last argument, and the test relies on that to rank
                // it before this node. CnNew comes from getOrCreate and ranks after this node.
                new ClusterNode(ClusterNodeNotifier.CLUSTER_NAME, "CnOld", 0);
                ClusterNode.getOrCreate(ClusterNodeNotifier.CLUSTER_NAME, "CnNew");
            });
            Engine.nodeActive("CnOld");
            Engine.nodeActive("CnNew");
            EngineSupport.settle(1);
            // With N of 1, CnOld displaces this node. With N of 2, this node stays second and is
            // never disabled.
            assertEquals(1, one.disabled);
            assertArrayEquals(new String[] {"CnOld"}, one.getActiveNodes());
            assertArrayEquals(new String[] {"CnOld", EngineSupport.LOCAL_NODE}, two.getActiveNodes());
            Engine.nodeUnavailable("CnOld");
            EngineSupport.settle(1);
            // CnOld leaving puts this node first again, so the count-1 subscriber is enabled a
            // second time.
            assertEquals(2, one.enabled);
            assertArrayEquals(new String[] {EngineSupport.LOCAL_NODE, "CnNew"}, two.getActiveNodes());
            assertEquals(1, two.enabled);
            assertEquals(0, two.disabled);
        } finally {
            // Both nodes are marked unavailable again here, in case an assertion failed before the
            // earlier call.
            Engine.nodeUnavailable("CnOld");
            Engine.nodeUnavailable("CnNew");
            EngineSupport.settle(1);
            EngineSupport.run(() -> {
                ManagedObject.delete(one);
                ManagedObject.delete(two);
                for (String node : new String[] {"CnOld", "CnNew"}) {
                    // A record may be absent, so null is skipped.
                    ClusterNode record = ClusterNode.get(ClusterNodeNotifier.CLUSTER_NAME, node, false);
                    if (record != null) {
                        ManagedObject.delete(record);
                    }
                }
                ManagedObject.delete(ClusterNodeNotifier.getOrCreate());
            });
        }
    }
}
