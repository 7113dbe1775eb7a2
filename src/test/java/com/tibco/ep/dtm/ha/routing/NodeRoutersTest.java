/*
 * Checks delivery by NodeRouter to one named node and by BroadcastRouter to every known node. Each
 * router records the source and payload as "source:text", and the expected strings assume this
 * node reports itself as A. A NodeDispatcher marks a node as able to receive, and
 * Engine.nodeActive and nodeUnavailable simulate other nodes. The last test deletes all
 * dispatchers to start like a node whose routing has not begun.
 */
package com.tibco.ep.dtm.ha.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Engine;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.tibco.ep.dtm.ha.EngineSupport;

import example.Node;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeRoutersTest {

    public static class NrNode extends NodeRouter {
        final List<String> received = new ArrayList<>();

        public NrNode(String routerName) {
            super(routerName);
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
            received.add(sourceNode + ":" + new String(data, StandardCharsets.UTF_8));
        }
    }

    public static class NrBroadcast extends BroadcastRouter {
        final List<String> received = new ArrayList<>();

        public NrBroadcast(String routerName) {
            super(routerName);
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
            received.add(sourceNode + ":" + new String(data, StandardCharsets.UTF_8));
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Job 26: a request to a named node arrives; a node without a dispatcher fails. */
    @Test
    void nodeRouterDeliversToNamedNode() {
        NrNode router = new NrNode("NrNodeRouter");
        EngineSupport.run(() -> {
            router.configure();
            router.sendRequest(RequestType.SYNCHRONOUS, EngineSupport.LOCAL_NODE, bytes("hello"));
            // A node with no dispatcher fails, and the message names that node.
            ResourceUnavailableException e = assertThrows(ResourceUnavailableException.class,
                    () -> router.sendRequest(RequestType.SYNCHRONOUS, "NrNoDispatcherNode", bytes("lost")));
            assertTrue(e.getMessage().contains("NrNoDispatcherNode"), e.getMessage());
        });
        // Read after the engine call, once the synchronous request has been processed.
        assertEquals(List.of("A:hello"), router.received);
    }

    /** Job 27: a broadcast reaches every known node with a dispatcher, skipping failing nodes; membership changes the list. */
    @Test
    void broadcastReachesEveryKnownNode() {
        NrBroadcast router = new NrBroadcast("NrBroadcastRouter");
        NodeDispatcher peer = EngineSupport.call(() -> {
            // Sent before configure, this broadcast must deliver nothing, so no "unconfigured"
            // entry appears in the final list.
            router.sendRequest(RequestType.SYNCHRONOUS, bytes("unconfigured"));
            router.configure();
            // routing activated on this node and on the peer
            NodeDispatcher.initialize();
            // A dispatcher for NrPeer makes it reachable. NrSilent is active but has none, so it
            // is to be skipped.
            return new NodeDispatcher("NrPeer");
        });
        try {
            Engine.nodeActive("NrSilent");
            Engine.nodeActive("NrPeer");
            // A broadcast does not use the node argument. The two "A:all" entries expected are the
            // deliveries to this node and to NrPeer.
            EngineSupport.run(() -> router.sendRequest(RequestType.SYNCHRONOUS, "ignored", bytes("all")));
        } finally {
            Engine.nodeUnavailable("NrSilent");
            Engine.nodeUnavailable("NrPeer");
            EngineSupport.settle(1);
        }
        EngineSupport.run(() -> {
            // With both peers unavailable, the broadcast reaches only this node and gives one
            // "A:local".
            router.sendRequest(RequestType.SYNCHRONOUS, bytes("local"));
            ManagedObject.delete(peer);
        });
        assertEquals(List.of("A:all", "A:all", "A:local"), router.received);
    }

    /** Issue 9: after the example node's start-up hooks, with no node router, a broadcast reaches this node. */
    @Test
    void broadcastReachesThisNodeAfterStartUp() {
        NrBroadcast router = new NrBroadcast("NrStartUpBroadcast");
        EngineSupport.run(() -> {
            // as on a node whose routing has not started: no dispatcher yet
            for (NodeDispatcher dispatcher : ManagedObject.extent(NodeDispatcher.class)) {
                ManagedObject.delete(dispatcher);
            }
            // The test expects Node.initialize to leave this node able to receive both requests
            // with no node router configured.
            Node.initialize();
            router.configure();
            router.sendRequest(RequestType.SYNCHRONOUS, bytes("sync"));
            router.sendRequest(RequestType.ASYNCHRONOUS, bytes("async"));
        });
        // The asynchronous request arrives after the engine call returns, so the count is awaited.
        EngineSupport.await("the asynchronous request has arrived", () -> router.received.size() == 2);
        assertEquals(List.of("A:sync", "A:async"), router.received);
    }
}
