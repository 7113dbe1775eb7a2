/*
 * Checks the exact bytes the package's own ByteBuffer produces for hashing, and how ConsistentHash
 * picks a node on its circle. Key data, object data and field data are each written into a fresh
 * buffer, trimmed to the bytes written, and compared with java.nio buffers filled in native byte
 * order. The field-data test builds a managed HrAllTypes inside EngineSupport.run and reads each
 * slot through its TypeDescriptor, so a stored value must hash like the plain Java value.
 */
package com.tibco.ep.dtm.ha.mappers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.EngineSupport;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HashingRulesTest {

    enum HrColor { RED, GREEN }

    /**
     * Holds one field for each type that must hash the same from the store as from Java. The field
     * test walks getDeclaredFields, so any field added here is checked too and must also pass
     * supportedType.
     */
    @Managed
    static class HrAllTypes {
        boolean flag = true;
        char letter = 'é';
        byte small = -3;
        short medium = 300;
        int number = -70000;
        long big = 1L << 40;
        float ratio = 1.5f;
        double precise = -2.25;
        String text = "abc";
        Date when = new Date(123456789L);
        HrColor color = HrColor.GREEN;
        int[] numbers = {1, -2};
        String[] words = {"ab", "c"};
        Integer[] boxed = {7, -8};
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * An unqualified ByteBuffer in this file is the mapper class under test. This one is
     * java.nio's, set to native order, and its array() is the expected byte sequence.
     */
    private static java.nio.ByteBuffer nativeBuffer(int size) {
        return java.nio.ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    /**
     * The backing array may hold spare capacity, so only the bytes before the position are
     * compared.
     */
    private static byte[] written(ByteBuffer buffer) {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static byte[] keyData(Object value) {
        ByteBuffer buffer = new ByteBuffer();
        buffer.getKeyData(value);
        return written(buffer);
    }

    private static byte[] objectData(Object value) {
        ByteBuffer buffer = new ByteBuffer();
        buffer.getObjectData(value);
        return written(buffer);
    }

    /** Key data: a String is an 8-byte native-order length then UTF-8; numbers native order; no arrays. */
    @Test
    void keyDataLayout() {
        // The UTF-8 form of "aé" is 3 bytes, so the expected key is an 8-byte length of 3 followed
        // by those 3 bytes, 11 bytes in all.
        byte[] utf8 = "aé".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(nativeBuffer(8 + utf8.length).putLong(utf8.length).put(utf8).array(), keyData("aé"));
        assertArrayEquals(nativeBuffer(8).putLong(258L).array(), keyData(258L));
        // A boxed Integer keeps its 4-byte width, unlike the 8-byte Long above.
        assertArrayEquals(nativeBuffer(4).putInt(-5).array(), keyData(-5));
        assertThrows(ResourceUnavailableException.class, () -> keyData(new int[] {1}));
    }

    /** Object data: scalars, dates, enums and arrays element by element; growth keeps what was written. */
    @Test
    void objectDataLayout() {
        assertArrayEquals(nativeBuffer(8).putInt(1).putInt(-2).array(), objectData(new int[] {1, -2}));
        // Unlike key data, Strings in object data carry no length, so {"ab", "c"} gives the same
        // bytes as "abc".
        assertArrayEquals("abc".getBytes(), objectData(new String[] {"ab", "c"}));
        assertArrayEquals(nativeBuffer(8).putLong(42L).array(), objectData(new Date(42L)));
        // An enum hashes as its ordinal, and GREEN is 1.
        assertArrayEquals(nativeBuffer(4).putInt(1).array(), objectData(HrColor.GREEN));
        assertArrayEquals(new byte[] {1}, objectData(true));
        assertArrayEquals(new byte[] {1, 0}, objectData(new Boolean[] {true, false}));
        assertArrayEquals(nativeBuffer(2).putChar('z').array(), objectData('z'));
        // Ten distinct longs make 80 bytes, so any bytes lost or shifted if the buffer grows
        // during the write would break the match.
        java.nio.ByteBuffer longs = nativeBuffer(80);
        long[] values = new long[10];
        for (int i = 0; i < values.length; i++) {
            values[i] = i * 1_000_000_007L;
            longs.putLong(values[i]);
        }
        assertArrayEquals(longs.array(), objectData(values));
        assertThrows(ResourceUnavailableException.class, () -> objectData(new StringBuilder("x")));
    }

    /** A field read from the store hashes as its value does: what getPartition/findPartition agreement rests on. */
    @Test
    void fieldDataMatchesObjectDataForEverySupportedType() {
        EngineSupport.run(() -> {
            HrAllTypes obj = new HrAllTypes();
            TypeDescriptor descriptor = TypeDescriptor.getDescriptor(HrAllTypes.class.getName());
            for (Field field : HrAllTypes.class.getDeclaredFields()) {
                // The slot index and the slot's class name tell getFieldData where the stored
                // value is and how to read it.
                int slot = descriptor.getSlotIndex(field.getName());
                ByteBuffer fromField = new ByteBuffer();
                fromField.getFieldData(obj, slot, descriptor.getSlotClass(slot).getName());
                field.setAccessible(true);
                assertArrayEquals(objectData(field.get(obj)), written(fromField), field.getName());
                assertTrue(ByteBuffer.supportedType(field.getType()), field.getName());
            }
        });
        // Nested primitive arrays are supported; a List, or an array whose element type is
        // unsupported, is not.
        assertTrue(ByteBuffer.supportedType(long[][].class));
        assertFalse(ByteBuffer.supportedType(List.class));
        assertFalse(ByteBuffer.supportedType(Thread[].class));
    }

    /** The circle: an exact point maps to its node, others to the next point, above the last to the first. */
    @Test
    void consistentHashWrapsAround() {
        ConsistentHash<String> circle = new ConsistentHash<>(1);
        circle.add("a");
        circle.add("b");
        // The expected points assume a node sits at MurmurHash3 of its name plus the replica
        // index, so with one replica "a" is at hash("a0").
        int a = MurmurHash3.hash("a0");
        int b = MurmurHash3.hash("b0");
        String low = a < b ? "a" : "b";
        String high = a < b ? "b" : "a";
        int lowPoint = Math.min(a, b);
        int highPoint = Math.max(a, b);
        assertEquals(low, circle.get(lowPoint));
        // Integer.MIN_VALUE is at or below every point, so it maps to the lowest one.
        assertEquals(low, circle.get(Integer.MIN_VALUE));
        assertEquals(high, circle.get(lowPoint + 1));
        assertEquals(high, circle.get(highPoint));
        // A value above the highest point wraps to the first point on the circle.
        assertEquals(low, circle.get(highPoint + 1));
        circle.remove(low);
        // With one node left, every value maps to it, even the removed node's exact point.
        assertEquals(high, circle.get(lowPoint));
        assertEquals(List.of(high), List.copyOf(circle.values()));
    }
}
