package com.tibco.ep.dtm.ha;

import com.kabira.platform.Engine;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.management.CommandRunner;
import com.tibco.ep.dtm.ha.admin.AvailabilityZoneTarget;
import com.tibco.ep.dtm.ha.admin.PartitionTarget;
import com.tibco.ep.dtm.ha.admin.RouterTarget;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Test support: the stand-in engine of node "A", shared by every test of the JVM, units of work
 * and bounded waits for asynchronous outcomes.
 */
public final class EngineSupport {

    /** The local node of the tests. */
    public static final String LOCAL_NODE = "A";

    private static final long WAIT_MILLIS = 5000;

    private EngineSupport() {
    }

    /** Starts the engine once per JVM. */
    public static void start() {
        Engine.start(LOCAL_NODE);
    }

    /** A command runner over the three administration targets. */
    public static CommandRunner commands() {
        return new CommandRunner(AvailabilityZoneTarget.class, PartitionTarget.class, RouterTarget.class);
    }

    /** Work that may throw. */
    public interface Work {
        void run() throws Exception;
    }

    /** Runs work as one unit of the engine; a checked exception is rethrown unchecked. */
    public static void run(Work work) {
        call(() -> {
            work.run();
            return null;
        });
    }

    /** Runs work as one unit of the engine and gives its result. */
    public static <T> T call(Callable<T> work) {
        Object[] result = new Object[1];
        Engine.run(() -> {
            try {
                result[0] = work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Waits, at most five seconds, until the condition holds when checked in a unit of work. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the asynchronous calls queued so far (and those they queue, rounds deep) have run. */
    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            Marker marker = new Marker();
            marker.mark();
            await("queued calls have run", () -> marker.done);
        }
    }

    private static final class Marker {
        private volatile boolean done;

        @Asynchronous
        void mark() {
            done = true;
        }
    }
}
