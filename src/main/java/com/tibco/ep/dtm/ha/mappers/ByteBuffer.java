/*
 * Serializes values into a byte array in the platform's native byte order, appending each
 * primitive encoding to a java.nio.ByteBuffer that is reallocated as it fills. Every put method
 * first calls growBuffer, so m_buf and m_size always describe a buffer with room for the write.
 * getFieldData handles a slot of a managed object, getObjectData a boxed value and getKeyData a
 * key value; each maps a supported type to one of the puts. Callers then read the filled bytes as
 * array() up to position().
 */
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.ResourceUnavailableException;

import java.lang.reflect.Array;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;

public class ByteBuffer {
    /**
     * Starting capacity in bytes; growth doubles from here.
     */
    private final static int DefaultBufferSize = 16;
    private java.nio.ByteBuffer m_buf;
    /**
     * Capacity of m_buf, kept in step with it by growBuffer.
     */
    private int m_size;

    ByteBuffer() {
        // Allocate the default size
        m_size = DefaultBufferSize;
        m_buf = java.nio.ByteBuffer.allocate(m_size);
        // Native order applies to every multi-byte put, so the same value yields different bytes
        // on little- and big-endian hosts.
        m_buf.order(ByteOrder.nativeOrder());
    }

    void put(byte b) {
        growBuffer(1);
        m_buf.put(b);
    }

    void putLong(long l) {
        growBuffer(8);
        m_buf.putLong(l);
    }

    void putChar(char c) {
        growBuffer(2);
        m_buf.putChar(c);
    }

    void putShort(short s) {
        growBuffer(2);
        m_buf.putShort(s);
    }

    void putInt(int i) {
        growBuffer(4);
        m_buf.putInt(i);
    }

    void putFloat(float f) {
        growBuffer(4);
        m_buf.putFloat(f);
    }

    void putDouble(double d) {
        growBuffer(8);
        m_buf.putDouble(d);
    }

    /**
     * Bytes are appended with no length or terminator.
     */
    void put(byte[] b) {
        growBuffer(b.length);
        m_buf.put(b);
    }

    int position() {
        return m_buf.position();
    }

    /**
     * Returns the whole backing array, including unused capacity past position(), so readers must
     * stop at position() bytes.
     */
    byte[] array() {
        return m_buf.array();
    }

    private void growBuffer(int size) {
        // Example: capacity 16 at position 12 with putLong needing 8 gives 20 > 16, so the new
        // capacity is max(16, 8) * 2 = 32. Because position never exceeds m_size, doubling the
        // larger of m_size and size always leaves room; a 20-byte array at position 16 gives
        // max(16, 20) * 2 = 40, which covers the 36 needed.
        if (m_buf.position() + size > m_size) {
            // Determine the new size and reallocate it.
            int newSize = Math.max(m_size, size) * 2;
            java.nio.ByteBuffer tmpBuf = java.nio.ByteBuffer.allocate(newSize);
            tmpBuf.order(ByteOrder.nativeOrder());

            // Copy over the old memory
            tmpBuf.put(m_buf.array(), 0, m_buf.position());
            // Only the first position() bytes are copied, and the new buffer's position ends at
            // the same offset, so appends continue where they stopped.
            assert tmpBuf.position() == m_buf.position();

            m_buf = tmpBuf;
            m_size = newSize;
        }
    }
    
    /**
     * Accepts the boxed and primitive forms of the numeric, boolean and char types, String, Date,
     * any enum, and arrays of these at any depth through the recursive call. Because each test
     * asks whether fieldType is assignable from a listed class, a supertype such as Number or
     * Object also passes.
     */
    static boolean supportedType(Class<?> fieldType) {
        if (fieldType.isAssignableFrom(Boolean.class) ||
                fieldType.isAssignableFrom(boolean.class) ||
                fieldType.isAssignableFrom(Long.class) ||
                fieldType.isAssignableFrom(long.class) ||
                fieldType.isAssignableFrom(Character.class) ||
                fieldType.isAssignableFrom(char.class) ||
                fieldType.isAssignableFrom(Byte.class) ||
                fieldType.isAssignableFrom(byte.class) ||
                fieldType.isAssignableFrom(Short.class) ||
                fieldType.isAssignableFrom(short.class) ||
                fieldType.isAssignableFrom(Integer.class) ||
                fieldType.isAssignableFrom(int.class) ||
                fieldType.isAssignableFrom(Float.class) ||
                fieldType.isAssignableFrom(float.class) ||
                fieldType.isAssignableFrom(Double.class) ||
                fieldType.isAssignableFrom(double.class) ||
                fieldType.isAssignableFrom(String.class) ||
                fieldType.isAssignableFrom(Date.class) ||
                fieldType.isEnum()) {
            return true;
        }
        if (fieldType.isArray()) {
            return supportedType(fieldType.getComponentType());
        }
        return false;
    }

    /**
     * Encodes each element back to back with no element count, using the same per-type encoding as
     * the single-value puts; arrayClass is the component type, not the array type.
     */
    private void getArrayData(Class<?> arrayClass, Object arr) {
        if (arrayClass.isAssignableFrom(Boolean.class) ||
                arrayClass.isAssignableFrom(boolean.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                // Array.get returns boxed elements even from primitive arrays, so each element is
                // unboxed by the cast.
                put((byte) ((boolean) Array.get(arr, i) ? 1 : 0));
            }
        } else if (arrayClass.isAssignableFrom(Long.class) ||
                arrayClass.isAssignableFrom(long.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                putLong((long) Array.get(arr, i));
            }
        } else if (arrayClass.isAssignableFrom(Character.class) ||
                arrayClass.isAssignableFrom(char.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                putChar((char) Array.get(arr, i));
            }
        } else if (arrayClass.isAssignableFrom(Byte.class) ||
                arrayClass.isAssignableFrom(byte.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                put((byte) Array.get(arr, i));
            }
        } else if (arrayClass.isAssignableFrom(Short.class) ||
                arrayClass.isAssignableFrom(short.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                putShort((short) Array.get(arr, i));
            }
        } else if (arrayClass.isAssignableFrom(Integer.class) ||
                arrayClass.isAssignableFrom(int.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                putInt((int) Array.get(arr, i));
            }
        } else if (arrayClass.isAssignableFrom(Float.class) ||
                arrayClass.isAssignableFrom(float.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                putFloat((float) Array.get(arr, i));
            }
        } else if (arrayClass.isAssignableFrom(Double.class) ||
                arrayClass.isAssignableFrom(double.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                putDouble((double) Array.get(arr, i));
            }
        } else if (arrayClass.isAssignableFrom(String.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                // Strings are joined without separators or lengths and use the platform default
                // charset.
                put(((String) Array.get(arr, i)).getBytes());
            }
        } else if (arrayClass.isAssignableFrom(Date.class)) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                // Dates are written as their millisecond time value.
                putLong(((Date) Array.get(arr, i)).getTime());
            }
        } else if (arrayClass.isEnum()) {
            for (int i = 0; i < Array.getLength(arr); i++) {
                // Enums are written by ordinal, so reordering the constants changes the bytes.
                putInt(((Enum<?>) Array.get(arr, i)).ordinal());
            }
        } else {
            throw new ResourceUnavailableException(
                    "Unsupported array type " + arrayClass.getName());
        }
    }

    // Serializes a single field read directly from the object's native reference
    void getFieldData(Object obj, int fieldIndex, String fieldClass) {
        // fieldClass holds a Class.getName() result. The eight primitive names are read straight
        // from the object's slot by index, and boolean, char, byte and short come back as an int
        // that is narrowed before writing.
        byte[] objRef = ManagedObject.getObjectReference(obj);
        if (fieldClass.equals("boolean")) {
            int b = NativeRuntime.getInteger(objRef, fieldIndex);
            // A boolean slot becomes one byte: 1 for any non-zero value, 0 otherwise.
            put((byte) ((b != 0) ? 1 : 0));
        } else if (fieldClass.equals("long")) {
            putLong(NativeRuntime.getLong(objRef, fieldIndex));
        } else if (fieldClass.equals("char")) {
            putChar((char) NativeRuntime.getInteger(objRef, fieldIndex));
        } else if (fieldClass.equals("byte")) {
            put((byte) NativeRuntime.getInteger(objRef, fieldIndex));
        } else if (fieldClass.equals("short")) {
            putShort((short) NativeRuntime.getInteger(objRef, fieldIndex));
        } else if (fieldClass.equals("int")) {
            putInt(NativeRuntime.getInteger(objRef, fieldIndex));
        } else if (fieldClass.equals("float")) {
            putFloat(NativeRuntime.getFloat(objRef, fieldIndex));
        } else if (fieldClass.equals("double")) {
            putDouble(NativeRuntime.getDouble(objRef, fieldIndex));
        } else {
            Class<?> fieldType = null;
            try {
                // Other names, including array names such as "[I", are resolved by loading the
                // class; an unknown name becomes a ResourceUnavailableException.
                fieldType = Class.forName(fieldClass);
            } catch (ClassNotFoundException ex) {
                throw new ResourceUnavailableException(
                        "Unsupported field class " + fieldClass);
            }
            if (fieldType.isAssignableFrom(String.class)) {
                put(((String) NativeRuntime
                        .getReference(objRef, fieldIndex)).getBytes());
            } else if (fieldType.isAssignableFrom(Date.class)) {
                putLong(((Date) NativeRuntime
                        .getReference(objRef, fieldIndex)).getTime());
            } else if (fieldType.isEnum()) {
                putInt(((Enum<?>) NativeRuntime
                        .getReference(objRef, fieldIndex)).ordinal());
            } else if (fieldType.isArray()) {
                // The array's component type selects the per-element encoding in getArrayData.
                getArrayData(fieldType.getComponentType(),
                        NativeRuntime.getReference(objRef, fieldIndex));
            } else {
                throw new ResourceUnavailableException(
                        "Unsupported field type " + fieldType.getName());
            }
        }
    }

    /**
     * Encodes one value by its runtime class, in the same formats getFieldData uses; for example,
     * an Integer 7 adds four bytes and a Date adds its millisecond time as eight.
     */
    void getObjectData(Object data) {
        Class<?> cls = data.getClass();
        if (cls.isAssignableFrom(Boolean.class) ||
                cls.isAssignableFrom(boolean.class)) {
            put((byte) ((boolean) data ? 1 : 0));
        } else if (cls.isAssignableFrom(Long.class) ||
                cls.isAssignableFrom(long.class)) {
            putLong((long) data);
        } else if (cls.isAssignableFrom(Character.class) ||
                cls.isAssignableFrom(char.class)) {
            putChar((char) data);
        } else if (cls.isAssignableFrom(Byte.class) ||
                cls.isAssignableFrom(byte.class)) {
            put((byte) data);
        } else if (cls.isAssignableFrom(Short.class) ||
                cls.isAssignableFrom(short.class)) {
            putShort((short) data);
        } else if (cls.isAssignableFrom(Integer.class) ||
                cls.isAssignableFrom(int.class)) {
            putInt((int) data);
        } else if (cls.isAssignableFrom(Float.class) ||
                cls.isAssignableFrom(float.class)) {
            putFloat((float) data);
        } else if (cls.isAssignableFrom(Double.class) ||
                cls.isAssignableFrom(double.class)) {
            putDouble((double) data);
        } else if (cls.isAssignableFrom(String.class)) {
            put(((String) data).getBytes());
        } else if (cls.isAssignableFrom(Date.class)) {
            putLong(((Date) data).getTime());
        } else if (cls.isEnum()) {
            putInt(((Enum<?>) data).ordinal());
        } else if (cls.isArray()) {
            getArrayData(cls.getComponentType(), data);
        } else {
            throw new ResourceUnavailableException(
                    "Unsupported class " + cls.getName());
        }
    }

    /**
     * Used for key values: strings get a length prefix and UTF-8 encoding, arrays are rejected,
     * and all other types fall back to getObjectData.
     */
    void getKeyData(Object keyData)
    {
        Class<?> cls = keyData.getClass();
        if (cls.isAssignableFrom(String.class)) {
            // Prefix strings with their length so that strings differing
            // only in trailing bytes are serialized differently.
            byte [] b = ((String) keyData).getBytes(Charset.forName("UTF-8"));
            // Example: "ab" encodes as an 8-byte length of 2 followed by its 2 bytes, 10 bytes in
            // all.
            putLong(b.length);
            put(b);
        } else if (cls.isArray()) {
            throw new ResourceUnavailableException(
                    "Unsupported class " + cls.getName());
        } else {
            getObjectData(keyData);
        }

    }
}
