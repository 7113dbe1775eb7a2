// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.NodeNotifier;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The engine (host side only): runs units of work one at a time under one lock, and runs queued
 * asynchronous calls on its background thread, in the order they were made.
 */
public final class Engine {
    private static final Logger logger = LoggerFactory.getLogger(Engine.class);

    /** The engine's one lock: a unit of work holds it. */
    static final ReentrantLock s_lock = new ReentrantLock(true);

    private static final BlockingQueue<Call> s_queue = new LinkedBlockingQueue<>();
    private static boolean s_started;
    private static volatile boolean s_stopping;

    /** A queued asynchronous call. */
    private record Call(Object target, Method method, Object[] args) {
    }

    private Engine() {
    }

    /**
     * Starts the engine: sets the node and engine name properties if unset, installs the class
     * enhancer and starts the background thread. Later calls do nothing.
     * @param nodeName the node name
     */
    public static synchronized void start(String nodeName) {
        if (s_started) {
            return;
        }
        s_started = true;
        if (System.getProperty("com.kabira.platform.node.name") == null) {
            System.setProperty("com.kabira.platform.node.name", nodeName);
        }
        if (System.getProperty("com.kabira.platform.engine.name") == null) {
            System.setProperty("com.kabira.platform.engine.name", "engine-" + nodeName);
        }
        Enhancer.install();
        Thread thread = new Thread(Engine::runQueue, "engine-" + nodeName);
        thread.setDaemon(true);
        thread.start();
        logger.info("Engine started on node {}", nodeName);
    }

    /**
     * Runs work as one unit under the engine's lock (re-entrant); its exceptions propagate.
     * @param work the work
     */
    public static void run(Runnable work) {
        s_lock.lock();
        try {
            work.run();
        } finally {
            s_lock.unlock();
        }
    }

    /**
     * In one unit, calls active(nodeName) on every live node notifier.
     * @param nodeName the node that became active
     */
    public static void nodeActive(String nodeName) {
        notifyNodeNotifiers("active", nodeName);
    }

    /**
     * In one unit, calls unavailable(nodeName) on every live node notifier.
     * @param nodeName the node that became unavailable
     */
    public static void nodeUnavailable(String nodeName) {
        notifyNodeNotifiers("unavailable", nodeName);
    }

    /**
     * Marks the engine as stopping and, in one unit, deletes the live objects named by
     * {@link Shutdown#deleteOnExit}.
     */
    public static void stop() {
        s_stopping = true;
        run(() -> {
            for (Object obj : Shutdown.drain()) {
                if (!ManagedObject.isEmpty(obj)) {
                    ManagedObject.delete(obj);
                }
            }
        });
    }

    /**
     * @return whether {@link #stop()} has been called
     */
    public static boolean isStopping() {
        return s_stopping;
    }

    static void enqueue(Object target, Method method, Object[] args) {
        s_queue.add(new Call(target, method, args));
    }

    private static void notifyNodeNotifiers(String methodName, String nodeName) {
        run(() -> {
            for (NodeNotifier notifier : ManagedObject.extent(NodeNotifier.class)) {
                if (!ManagedObject.isEmpty(notifier)) {
                    call(notifier, methodName, nodeName);
                }
            }
        });
    }

    private static void call(Object target, String methodName, String arg) {
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Method method = cls.getDeclaredMethod(methodName, String.class);
                method.setAccessible(true);
                method.invoke(target, arg);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw Reflection.unwrap(e);
            }
        }
    }

    private static void runQueue() {
        while (true) {
            Call call;
            try {
                call = s_queue.take();
            } catch (InterruptedException e) {
                return;
            }
            run(() -> runCall(call));
        }
    }

    private static void runCall(Call call) {
        String name = call.target().getClass().getName() + "." + call.method().getName();
        if (call.target().getClass().isAnnotationPresent(Managed.class) && ManagedObject.isEmpty(call.target())) {
            logger.debug("Dropped {}: its object was deleted", name);
            return;
        }
        try {
            Enhancer.invoke(call.target(), call.method(), call.args());
        } catch (InvocationTargetException e) {
            logger.warn("Asynchronous call {} failed", name, e.getCause());
        } catch (Throwable t) {
            logger.warn("Asynchronous call {} failed", name, t);
        }
    }
}
