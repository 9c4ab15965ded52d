/*
 * Renders bytes as uppercase hex, two characters per byte.
 */
package com.dralelix.sdk.utils;

import java.util.Collection;

public class StringUtils {

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] data = new char[bytes.length*2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte into 0 to 255 so both nibbles index hexDigits; 0xFF
            // gives "FF" and 0x3A gives "3A".
            int value = bytes[i] & 0xFF;
            data[i*2] = hexDigits[value >>> 4];
            data[i*2+1] = hexDigits[value & 0x0F];

        }
        return new String(data);
    }

    public static String bytesToHex(Collection<? extends Byte> bytesCollection) {
        byte[] bytesArray = ByteUtils.getPrimitiveArray(bytesCollection);
        return StringUtils.bytesToHex(bytesArray);
    }
}
