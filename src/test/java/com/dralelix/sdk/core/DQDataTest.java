/*
 * Pins how DQData converts between numbers, text, flags and raw bytes by checking the raw, string,
 * double and boolean views of each kind of input.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DQDataTest extends SdkTestCase {

    @Test
    public void numbersAreTruncatedIntoBigEndianBytes() {
        // 258.9 is truncated to 258 = 0x0102 in eight big-endian bytes, while the string view
        // keeps 258.9.
        DQData data = new DQData(258.9);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}, data.getRawValue());
        assertEquals("258.9", data.getStringValue());
        assertTrue(data.getBoolValue());
        assertFalse(new DQData(0.0).getBoolValue());
        assertEquals(258, DQData.bytesToLong(data.getRawValue()));
    }

    @Test
    public void textConvertsToNumberAndFlag() {
        assertEquals(2.5, new DQData("2.5").getDoubleValue(), 0);
        // Text that isn't a number reads as 0; "No", "FALSE" and "0" read as false and other text
        // such as "yes" as true.
        assertEquals(0, new DQData("two").getDoubleValue(), 0);
        assertFalse(new DQData("No").getBoolValue());
        assertFalse(new DQData("FALSE").getBoolValue());
        assertFalse(new DQData("0").getBoolValue());
        assertTrue(new DQData("yes").getBoolValue());
        assertArrayEquals("ab".getBytes(), new DQData("ab").getRawValue());
    }

    @Test
    public void flagsAndRawBytesConvert() {
        DQData on = new DQData(true);
        assertArrayEquals(new byte[] {(byte) 0xFF}, on.getRawValue());
        assertEquals("True", on.getStringValue());
        assertEquals(1.0, on.getDoubleValue(), 0);
        assertArrayEquals(new byte[] {0}, new DQData(false).getRawValue());

        DQData raw = new DQData(new byte[] {1, 2});
        assertEquals("0102", raw.getStringValue());
        assertEquals(258, raw.getDoubleValue(), 0);
        // 0x41 is true but 0x40 false, so a nonzero byte alone does not make the flag true.
        assertTrue(new DQData(new byte[] {0x41}).getBoolValue());
        assertFalse(new DQData(new byte[] {0x40}).getBoolValue());
        // Nine raw bytes read as 0.
        assertEquals(0, new DQData(new byte[9]).getDoubleValue(), 0);
    }
}
