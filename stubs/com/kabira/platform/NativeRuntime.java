// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * Reads fields of a managed object by handle ({@link ManagedObject#getObjectReference}) and slot
 * index ({@link TypeDescriptor#getSlotIndex}).
 */
public final class NativeRuntime {
    private NativeRuntime() {
    }

    /**
     * @param ref an object handle
     * @param slot a slot index
     * @return a boolean (as 1 or 0), char, byte, short or int field
     */
    public static int getInteger(byte[] ref, int slot) {
        Object value = getReference(ref, slot);
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Character) {
            return (Character) value;
        }
        return ((Number) value).intValue();
    }

    /**
     * @param ref an object handle
     * @param slot a slot index
     * @return a long field
     */
    public static long getLong(byte[] ref, int slot) {
        return ((Number) getReference(ref, slot)).longValue();
    }

    /**
     * @param ref an object handle
     * @param slot a slot index
     * @return a float field
     */
    public static float getFloat(byte[] ref, int slot) {
        return ((Number) getReference(ref, slot)).floatValue();
    }

    /**
     * @param ref an object handle
     * @param slot a slot index
     * @return a double field
     */
    public static double getDouble(byte[] ref, int slot) {
        return ((Number) getReference(ref, slot)).doubleValue();
    }

    /**
     * @param ref an object handle
     * @param slot a slot index
     * @return the field's value (primitives boxed)
     */
    public static Object getReference(byte[] ref, int slot) {
        Object obj = ObjectStore.INSTANCE.resolve(ref);
        return Reflection.get(Reflection.slots(obj.getClass()).get(slot), obj);
    }
}
