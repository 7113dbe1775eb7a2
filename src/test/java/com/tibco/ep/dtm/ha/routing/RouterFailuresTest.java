/*
 * Drives router failure handling on a running engine: each test does its managed work inside
 * EngineSupport.run or call, then checks the results outside. The first two tests push RfRouter
 * through sendRequest and PartitionDispatcher and read back the thrown codes and the payloads it
 * received. The third checks how codes are read from message text. The fourth checks the
 * starting-engine mark. Markers, helper objects and records are deleted in finally blocks so that
 * later tests see no leftover state.
 */
package com.tibco.ep.dtm.ha.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.tibco.ep.dtm.ha.EngineSupport;
import com.tibco.ep.dtm.ha.routing.RouterUnavailableHelper.Code;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RouterFailuresTest {

    /**
     * Test router: when failure is non-null, processRequest throws ResourceUnavailableException
     * with failure as its message; otherwise it appends the payload, decoded as a String, to
     * received. Tests use received to count how many deliveries a dispatch made.
     */
    public static class RfRouter extends PartitionedRouter {
        final List<String> received = new ArrayList<>();
        String failure;

        public RfRouter(String routerName) {
            super(routerName);
        }

        @Override
        public void processRequest(String sourceNode, byte[] data) {
            if (failure != null) {
                throw new ResourceUnavailableException(failure);
            }
            received.add(new String(data));
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * Wraps the message in a fresh exception so getCode is tested on the text alone, with no
     * router involved.
     */
    private static Code code(String message) {
        return RouterUnavailableHelper.getCode(new ResourceUnavailableException(message));
    }

    /** Job 28: routers found by name; unconfigured ones refuse; a missing router or a starting engine is reported by code. */
    @Test
    void unavailableRoutersAreReportedWithTheirCode() {
        // Built before the engine work so the same instance can be matched by getRouter and its
        // received list read after run ends.
        RfRouter router = new RfRouter("RfRouter");
        EngineSupport.run(() -> {
            PartitionRoutersTest.define("RfPart", 1);
            assertSame(router, Router.getRouter("RfRouter"));
            assertNull(Router.getRouter("RfNoSuchRouter"));
            // A send before configure is refused, so "refused" never reaches received.
            ResourceUnavailableException refused = assertThrows(ResourceUnavailableException.class,
                    () -> router.sendRequest(RequestType.SYNCHRONOUS, "RfPart_0", "refused".getBytes()));
            assertTrue(refused.getMessage().contains("has not yet been configured"), refused.getMessage());
            router.configure();
            router.sendRequest(RequestType.SYNCHRONOUS, "RfPart_0", "accepted".getBytes());
            PartitionDispatcher dispatcher = PartitionDispatcher.get("RfPart_0");
            // No router of this name exists and no engine is marked starting, so
            // ROUTER_DOES_NOT_EXIST is reported.
            ResourceUnavailableException missing = assertThrows(ResourceUnavailableException.class,
                    () -> dispatcher.processRequest("RfNoSuchRouter", "A", new byte[0]));
            assertEquals(Code.ROUTER_DOES_NOT_EXIST, RouterUnavailableHelper.getCode(missing));
            // While an engine is marked starting, the same missing router is reported as
            // ENGINE_START_IN_PROGRESS instead.
            StartingEngine marker = StartingEngine.getOrCreate("RfStartingEngine");
            try {
                ResourceUnavailableException starting = assertThrows(ResourceUnavailableException.class,
                        () -> dispatcher.processRequest("RfNoSuchRouter", "A", new byte[0]));
                assertEquals(Code.ENGINE_START_IN_PROGRESS, RouterUnavailableHelper.getCode(starting));
            } finally {
                ManagedObject.delete(marker);
            }
        });
        // Only the send made after configure reached processRequest.
        assertEquals(List.of("accepted"), router.received);
    }

    /** Of the failures of every engine's router of a name, the one with the highest code is thrown; one success ends the dispatch. */
    @Test
    void dispatchThrowsTheHighestFailure() {
        RfRouter stopped = new RfRouter("RfStopped");
        RfRouter plain = new RfRouter("RfPlain");
        EngineSupport.run(() -> {
            PartitionRoutersTest.define("RfPrio", 1);
            // Built with the ROUTER_STOPPED code, so getCode finds that code; plain's message has
            // no prefix and yields NONE.
            stopped.failure = RouterUnavailableHelper.getRouterUnavailableMessage("RfStopped", "A", Code.ROUTER_STOPPED);
            plain.failure = "plain failure";
            stopped.configure();
            // Registers plain as the RfStopped router of a second engine, so a dispatch to
            // RfStopped tries both routers.
            RouterHelper otherEngine = new RouterHelper("RfStopped", "RfOtherEngine");
            otherEngine.m_router = plain;
            StartingEngine marker = null;
            try {
                // Both routers fail; ROUTER_STOPPED outranks plain's NONE, so stopped's failure is
                // the one thrown.
                ResourceUnavailableException e = assertThrows(ResourceUnavailableException.class,
                        () -> stopped.sendRequest(RequestType.SYNCHRONOUS, "RfPrio_0", new byte[0]));
                assertEquals(Code.ROUTER_STOPPED, RouterUnavailableHelper.getCode(e));
                // Marking the second engine as starting turns its failure into
                // ENGINE_START_IN_PROGRESS, the highest code, yet the message still names
                // RfStopped.
                marker = StartingEngine.getOrCreate("RfOtherEngine");
                e = assertThrows(ResourceUnavailableException.class,
                        () -> stopped.sendRequest(RequestType.SYNCHRONOUS, "RfPrio_0", new byte[0]));
                assertEquals(Code.ENGINE_START_IN_PROGRESS, RouterUnavailableHelper.getCode(e));
                assertTrue(e.getMessage().contains("RfStopped"), e.getMessage());
                // With both failures cleared, one payload is sent; exactly one router receives it,
                // because the first success ends the dispatch.
                stopped.failure = null;
                plain.failure = null;
                stopped.sendRequest(RequestType.SYNCHRONOUS, "RfPrio_0", "once".getBytes());
            } finally {
                ManagedObject.delete(otherEngine);
                ManagedObject.delete(marker);
            }
        });
        assertEquals(1, stopped.received.size() + plain.received.size());
    }

    /** A code counts only after the prefix and the separator; the highest one wins. */
    @Test
    void getCodePriorities() {
        String prefix = RouterUnavailableHelper.ROUTER_UNAVAILABLE_PREFIX + "router r on node A";
        // When two codes follow the prefix, the higher wins: ENGINE_START_IN_PROGRESS over
        // ROUTER_STOPPED, and ROUTER_STOPPED over ROUTER_DOES_NOT_EXIST.
        assertEquals(Code.ENGINE_START_IN_PROGRESS, code(prefix + ": ENGINE_START_IN_PROGRESS: ROUTER_STOPPED"));
        assertEquals(Code.ROUTER_STOPPED, code(prefix + ": ROUTER_STOPPED: ROUTER_DOES_NOT_EXIST"));
        assertEquals(Code.ROUTER_DOES_NOT_EXIST,
                code(RouterUnavailableHelper.getRouterUnavailableMessage("r", "A", Code.ROUTER_DOES_NOT_EXIST)));
        // Without the prefix, a code is ignored.
        assertEquals(Code.NONE, code("router r on node A: ROUTER_STOPPED"));
        // A space in place of the colon separator means no code counts.
        assertEquals(Code.NONE, code(prefix + " ENGINE_START_IN_PROGRESS"));
    }

    /** Job 29: an eventflow engine is marked as starting until its fragment URI is set. */
    @Test
    void startingEngineMarkedUntilFragmentIsSet() {
        String engine = "RfEventflowEngine";
        EngineRecord record = EngineSupport.call(() -> {
            StartingEngineHelper helper = StartingEngineHelper.createSingleton();
            EngineRecord other = new EngineRecord("RfJavaEngine");
            other.fragmentType = "ep-java-fragment";
            // A Java fragment engine and an engine with no record both get no sprite; only the
            // eventflow engine below is marked.
            assertNull(helper.createStartingEngineSprite("RfJavaEngine"));
            assertNull(helper.createStartingEngineSprite("RfNoRecordEngine"));
            ManagedObject.delete(other);
            EngineRecord eventflow = new EngineRecord(engine);
            eventflow.fragmentType = "ep-eventflow-fragment";
            // The fragment URI is empty, so the engine counts as still starting.
            eventflow.eventFlowFragmentURI = "";
            // The sprite is created asynchronously, so the mark is checked only after
            // EngineSupport.settle.
            helper.asyncCreateStartingEngineSprite(engine);
            return eventflow;
        });
        try {
            EngineSupport.settle(2);
            assertTrue(EngineSupport.call(() -> StartingEngineHelper.isEngineStarting(engine)));
            // Setting the URI in a later unit must clear the mark; await waits until
            // isEngineStarting reports false.
            EngineSupport.run(() -> record.eventFlowFragmentURI = "fragment/" + engine);
            EngineSupport.await("starting mark removed", () -> !StartingEngineHelper.isEngineStarting(engine));
        } finally {
            // The record is deleted in its own unit, even when an assertion above fails.
            EngineSupport.run(() -> ManagedObject.delete(record));
        }
    }
}
