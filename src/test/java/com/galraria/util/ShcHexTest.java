/*
 * Checks ShcHex's hex text conversions and its number-to-byte conversions, which put the lowest
 * byte first.
 */
package com.galraria.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShcHexTest {

    @Test
    public void hexRoundTrip() {
        byte[] data = {0, 15, 16, (byte) 0xab, (byte) 0xff};
        assertEquals("000f10abff", ShcHex.hexstr(data));
        // Parsing accepts both upper and lower case digits.
        assertArrayEquals(data, ShcHex.hex2bin("000F10ABff"));
        // An odd number of digits gives null rather than a partial array.
        assertNull(ShcHex.hex2bin("abc"));
        assertTrue(ShcHex.ishex('F') && !ShcHex.ishex('g'));
    }

    @Test
    public void numbersAreLittleEndian() {
        // 0x8807060504030201 comes out as bytes 01 up to 88, and the top byte's sign bit survives
        // the round trip.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) 0x88}, ShcHex.longToByte(0x8807060504030201L));
        assertEquals(0x8807060504030201L, ShcHex.byteToLong(ShcHex.longToByte(0x8807060504030201L)));
        assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff}, ShcHex.intToByte(-2));
        assertEquals(-2, ShcHex.byteToInt(ShcHex.intToByte(-2)));
        // The short 0x8234 gives 34 then 82.
        assertArrayEquals(new byte[]{0x34, (byte) 0x82}, ShcHex.shortToByte((short) 0x8234));
        assertEquals((short) 0x8234, ShcHex.byteToShort(new byte[]{0x34, (byte) 0x82}));
    }
}
