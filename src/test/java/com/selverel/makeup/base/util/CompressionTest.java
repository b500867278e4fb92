package com.selverel.makeup.base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Round-trips a 10000-byte mask, holding one 2000-byte run of 255, through Compression with a 64
 * argument.
 */
public class CompressionTest {
    @Test public void decompressRestoresWhatCompressShrank() {
        byte[] mask = new byte[10000];
        for (int i = 4000; i < 6000; i++) mask[i] = (byte) 255;
        byte[] packed = Compression.compress(mask, 64);
        // The long runs must pack into under a tenth of the input, fewer than 1000 bytes.
        assertTrue(packed.length < mask.length / 10);
        assertArrayEquals(mask, Compression.decompress(packed, 64));
    }
}
