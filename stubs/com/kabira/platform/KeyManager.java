// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Creates key queries over the keys declared by {@link Key} and {@link KeyList} on a class and
 * its superclasses.
 * @param <T> the queried class
 */
public class KeyManager<T> {
    /** A key and the class that declares it. */
    record KeyDef(Key key, Class<?> declaringClass) {
    }

    /**
     * Creates a key manager.
     */
    public KeyManager() {
    }

    /**
     * @param cls the queried class
     * @param keyName a key of the class
     * @return a query on the key
     * @throws KeyUnknownKeyNameError if the class has no such key
     */
    public KeyQuery<T> createKeyQuery(Class<T> cls, String keyName) {
        return new KeyQuery<>(cls, findKey(cls, keyName));
    }

    /**
     * @param typeName the queried class name
     * @param keyName a key of the class
     * @return a query on the key
     * @throws DataError if the class is unknown
     * @throws KeyUnknownKeyNameError if the class has no such key
     */
    @SuppressWarnings("unchecked")
    public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
        try {
            return createKeyQuery((Class<T>) Class.forName(typeName), keyName);
        } catch (ClassNotFoundException e) {
            throw new DataError("Unknown type " + typeName);
        }
    }

    /**
     * Serialises the object's key field values, in key order, as the project's key data: a String
     * is an 8-byte length then its UTF-8 bytes; booleans 1 byte; chars, shorts, ints, longs,
     * floats and doubles in native byte order; a Date as its time; an enum as its ordinal.
     * @param obj a managed object
     * @param keyName a key of its class
     * @return the key data
     */
    public static byte[] getKeyData(Object obj, String keyName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String field : findKey(obj.getClass(), keyName).key().fields()) {
            putValue(out, Reflection.read(obj, field));
        }
        return out.toByteArray();
    }

    private static void putValue(ByteArrayOutputStream out, Object value) {
        ByteBuffer buf = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.nativeOrder());
        Class<?> cls = value.getClass();
        if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            buf.putLong(bytes.length);
            out.write(buf.array(), 0, buf.position());
            out.writeBytes(bytes);
            return;
        } else if (value instanceof Boolean) {
            buf.put((byte) (((Boolean) value) ? 1 : 0));
        } else if (value instanceof Long) {
            buf.putLong((Long) value);
        } else if (value instanceof Character) {
            buf.putChar((Character) value);
        } else if (value instanceof Byte) {
            buf.put((Byte) value);
        } else if (value instanceof Short) {
            buf.putShort((Short) value);
        } else if (value instanceof Integer) {
            buf.putInt((Integer) value);
        } else if (value instanceof Float) {
            buf.putFloat((Float) value);
        } else if (value instanceof Double) {
            buf.putDouble((Double) value);
        } else if (value instanceof Date) {
            buf.putLong(((Date) value).getTime());
        } else if (cls.isEnum()) {
            buf.putInt(((Enum<?>) value).ordinal());
        } else {
            throw new ResourceUnavailableException("Unsupported class " + cls.getName());
        }
        out.write(buf.array(), 0, buf.position());
    }

    static KeyDef findKey(Class<?> cls, String keyName) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            List<Key> keys = new ArrayList<>();
            Key key = c.getDeclaredAnnotation(Key.class);
            if (key != null) {
                keys.add(key);
            }
            KeyList keyList = c.getDeclaredAnnotation(KeyList.class);
            if (keyList != null) {
                keys.addAll(Arrays.asList(keyList.keys()));
            }
            for (Key k : keys) {
                if (k.name().equals(keyName)) {
                    return new KeyDef(k, c);
                }
            }
        }
        throw new KeyUnknownKeyNameError("Key " + keyName + " is not declared for " + cls.getName());
    }
}
