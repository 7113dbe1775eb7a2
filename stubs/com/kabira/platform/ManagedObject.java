// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import com.kabira.platform.highavailability.PartitionManager;

import java.util.List;

/**
 * Operations on managed objects.
 */
public class ManagedObject {
    private ManagedObject() {
    }

    /**
     * @param cls a managed class
     * @param <T> the class
     * @return a snapshot of the live objects of the class and its subclasses, in creation order
     */
    public static <T> List<T> extent(Class<T> cls) {
        return ObjectStore.INSTANCE.extent(cls);
    }

    /**
     * @param cls a managed class
     * @param lockMode accepted, changes nothing
     * @param <T> the class
     * @return a snapshot of the live objects of the class and its subclasses, in creation order
     */
    public static <T> List<T> extent(Class<T> cls, LockMode lockMode) {
        return ObjectStore.INSTANCE.extent(cls);
    }

    /**
     * @param cls a managed class
     * @return the number of live objects of the class and its subclasses
     */
    public static int cardinality(Class<?> cls) {
        return ObjectStore.INSTANCE.extent(cls).size();
    }

    /**
     * Deletes an object: calls {@link DeleteTrigger#uponDelete()} if it has one, then removes it.
     * An object that is already deleted is left alone.
     * @param obj a managed object
     */
    public static void delete(Object obj) {
        if (isEmpty(obj)) {
            return;
        }
        if (obj instanceof DeleteTrigger) {
            ((DeleteTrigger) obj).uponDelete();
        }
        ObjectStore.INSTANCE.remove(obj);
    }

    /**
     * @param obj an object or null
     * @return true if the object is null or not a live managed object
     */
    public static boolean isEmpty(Object obj) {
        return !ObjectStore.INSTANCE.contains(obj);
    }

    /**
     * @param cls a managed class
     * @return whether a partition mapper is set for the class or a superclass
     */
    public static boolean isPartitioned(Class<?> cls) {
        return PartitionManager.mapperFor(cls) != null;
    }

    /**
     * @param obj a live managed object
     * @return a handle that {@link NativeRuntime} resolves back to the object
     */
    public static byte[] getObjectReference(Object obj) {
        return ObjectStore.INSTANCE.reference(obj);
    }
}
