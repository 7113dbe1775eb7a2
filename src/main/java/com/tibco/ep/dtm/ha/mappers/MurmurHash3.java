package com.tibco.ep.dtm.ha.mappers;

import java.nio.charset.StandardCharsets;

/**
 * 32-bit MurmurHash3 (x86 variant, seed 0) used to place values on the consistent hash circle and
 * to pick static partitions.
 */
final class MurmurHash3
{
    private MurmurHash3()
    {
    }

    /**
     * Hash the first length bytes of data.
     */
    static int hash(byte[] data, int length)
    {
        return org.apache.commons.codec.digest.MurmurHash3.hash32x86(data, 0, length, 0);
    }

    /**
     * Hash the UTF-8 bytes of a string.
     */
    static int hash(String value)
    {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        return hash(data, data.length);
    }
}
