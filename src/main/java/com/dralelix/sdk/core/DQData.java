package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;

/**
 * This class represents a value of a property of a dQ object. It provides type-safe DQData
 * as well as value conversion facilities, either explicit or implicit.
 * <p>
 * Objects of this class can hold any of the supported data types (see the
 * {@link DQDataType} enum).
 * <p>
 *
 */

public class DQData {
    private String stringValue;
    private byte[] rawValue;
    private double doubleValue;
    private boolean boolValue;
    private int timestamp;

    /**
     * Returns the data contained in this property value as floating point number.
     * If the value was not retrieved as floating point number initially, it is
     * converted implicitly.
     *
     * @return The current value as {@code double}
     */
    public double getDoubleValue() {
        return doubleValue;
    }

    /**
     * Returns the data contained in this property value as text. If the value was
     * not retrieved as object of class {@link String} initially, it is converted implicitly
     * (see {@link #doubleToString(Double)} for details).
     *
     * @return The current value as {@link String}
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Returns the data contained in this property value as boolean flag. If the value
     * was not retrieved as object of class {@code boolean} initially, it is converted
     * implicitly (see {@link #doubleToBool(double)} for details). Note that, for
     * non-zero numeric values, {@code true} is returned.
     *
     * @return The current value as {@code boolean}
     */
    public boolean getBoolValue() {
        return boolValue;
    }

    /**
     * Returns the timestamp associated with this data item.
     *
     * @return The timestamp
     */
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Instantiates a new DQData to represent the specified floating point number.
     *
     * @param value The value to be represented by this {@link DQData}.
     */
    DQData(double value) {
        this.stringValue = doubleToString(value);
        // The value is truncated toward zero before encoding, so 3.9 is stored as the 8
        // big-endian bytes of 3.
        this.rawValue = longToBytes((long) value);
        this.doubleValue = value;
        this.boolValue = doubleToBool(value);
    }

    /**
     * Instantiates a new DQData to represent the specified text string.
     *
     * @param value The value to be represented by this {@link DQData}.
     */
    DQData(String value) {
        this.stringValue = value;
        this.rawValue = stringToBytes(value);
        this.doubleValue = stringToDouble(value);
        this.boolValue = stringToBool(value);
    }

    /**
     * Instantiates a new DQData to represent the specified boolean flag.
     *
     * @param value The value to be represented by this {@link DQData}.
     */
    DQData(boolean value) {
        this.stringValue = boolToString(value);
        this.rawValue = boolToBytes(value);
        this.doubleValue = boolToDouble(value);
        this.boolValue = value;
    }

    /**
     * Instantiates a new DQData to represent the specified raw data (represented by
     * an immutable byte array).
     *
     * @param value The value to be represented by this {@link DQData}.
     */
    DQData(byte[] value) {
        this.stringValue = bytesToHexString(value);
        // The array is copied, so changing the caller's array later does not affect this value.
        // getRawValue, however, returns the internal array itself.
        this.rawValue = value.clone();
        // The bytes are read big-endian, the layout longToBytes writes. For example,
        // {0x01, 0x02} gives 258.
        this.doubleValue = bytesToLong(value);
        this.boolValue = bytesToBool(value);
    }

    /**
     * Instantiates a new DQData to represent the specified raw data given as a
     * collection of {@link Byte}. Then invokes the constructor and passes the value as byte array.
     *
     * @param value A collection holding the bytes.
     */
    DQData(Collection<Byte> value) {
        this(ByteUtils.getPrimitiveArray(value));
    }

    /**
     * Unused placeholder state: null text and raw value, 0 and false.
     */
    private DQData() {
        this.stringValue = null;
        this.rawValue = null;
        this.doubleValue = 0.0f;
        this.boolValue = false;
    }

    /**
     * Converts a specified floating point number into a {@link String} object.
     *
     * @param value The value to be converted to {@link String}.
     * @return The string representation of the input value or {@code null} if the {@code value} parameter is {@code null}.
     */
    static String doubleToString(Double value) {
        if (value != null) {
            // Uses Double's own text form, so 5 becomes "5.0".
            return value + "";
        } else {
            return null;
        }
    }

    /**
     * Converts a specified signed integer value to an 8-byte array in
     * big endian byte order, the order bytesToLong reads and a unit's fields use.
     *
     * @param value The value to be converted.
     * @return The byte representation of the input value.
     */
    static byte[] longToBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8); // long takes 8 bytes
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(value);
        return buffer.array();
    }


    /**
     * Converts a specified floating point number into a boolean flag.
     *
     * @param value The value to be converted.
     * @return {@code true} for any non-zero value, else {@code false}.
     */
    static boolean doubleToBool(double value) {
        return value != 0;
    }

    /**
     * Converts a specified text string to an immutable byte sequence.
     *
     * @param value The value to be converted.
     * @return The bytes of the input value or {@code null}
     * if the {@code value} parameter is {@code null}.
     */
    static byte[] stringToBytes(String value) {
        if (value != null) {
            // Uses the platform default charset.
            return value.getBytes();
        } else {
            return null;
        }
    }

    /**
     * Converts a specified text string to a floating point number (decimal
     * floating point format).
     *
     * @param value The value to be converted.
     * @return The parsed value or {@code 0.0}
     * if the {@code value} parameter is {@code null} or malformed, i.e. it
     * could not be parsed by {@link Double#parseDouble(String)}.
     */
    static double stringToDouble(String value) {
        double x = 0.0f;
        if (value != null) {
            try {
                x = Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                DQLog.d("DQData", "Cannot parse string \"" + value + "\" as double");
            }
        }
        return x;
    }

    /**
     * Converts a specified text string to a boolean flag.
     *
     * @param value The value to be converted.
     * @return {@code true} for all strings with the exception of the
     * following ones: "{@code no}", "{@code false}", "{@code 0}", {@code null}.
     */
    static boolean stringToBool(String value) {
        boolean b = true;
        // "no" and "false" match in any case, but "0" must match exactly. The empty string and "
        // 0" are therefore true.
        if ((value == null) || // 'null' is false
                value.toLowerCase().equals("no") || // Accept alternative rendering 'no' for boolean value
                (value.toLowerCase().equals("false")) || // Accept also "false"
                (value.equals("0"))) // An explicit 0 string should be later interpreted as false
            b = false;
        return b;
    }

    /**
     * Converts a specified boolean flag to a text string. This method returns
     * either "{@code True}" or "{@code False}".
     *
     * @param value The value to be converted to {@link String}.
     * @return The string representation of the input value.
     */
    static String boolToString(boolean value) {
        return value ? "True" : "False";
    }

    /**
     * Converts a specified boolean flag to a (byte) array of length 1. The result
     * is {@code 0xff} if the input value is {@code true}, else {@code 0x00}.
     *
     * @param value The value to be converted.
     * @return The byte representation of the input value.
     */
    static byte[] boolToBytes(boolean value) {
        byte[] b = new byte[1];
        if (value)
            b[0] = (byte) 0xff;
        else
            b[0] = 0x00;
        return b;
    }

    /**
     * Converts a specified boolean flag to 0.0 or 1.0, respectively.
     *
     * @param value The value to be converted.
     * @return {@code 1.0} for {@code true}, else {@code 0.0}.
     */
    static double boolToDouble(boolean value) {
        return value ? 1.0f : 0.0f;
    }

    /**
     * Converts an immutable byte sequence to hex string.
     *
     * @param value The value to be converted to {@link String}.
     * @return The hex representation of the data.
     */
    static String bytesToHexString(byte[] value) {
        return StringUtils.bytesToHex(value);
    }

    /**
     * Converts an immutable byte sequence to its long representation (up to 8-byte
     * long only). Values of longer byte sequences are mapped to {@code 0}.
     *
     * @param value The value to be converted.
     * @return The long representation of the data or {@code 0L}
     * if the sequence is longer than 8 bytes.
     */
    static long bytesToLong(byte[] value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8); // long takes 8 bytes
        // Inputs longer than 8 bytes yield 0 rather than being truncated.
        if (value.length > 8) {
            return 0; // Byte array too long
        }
        // Left zero padding keeps the bytes as the low-order end. For example, {0xFF} becomes 255;
        // it is never sign-extended.
        buffer.put(new byte[Long.SIZE / 8 - value.length]); // Leading zero padding
        buffer.put(value);// Put the raw bytes
        buffer.position(0);// set the buffer position to for calling getLong()
        return buffer.getLong();
    }

    /**
     * Converts an immutable byte sequence to boolean flag. This method first interprets
     * the bytes as (up to 8-byte) long. Then the value {@code true} is returned if
     * the parsed long value exceeds 2^(8n-1) / 2, where n is the number of bytes.
     *
     * @param value The value to be converted.
     * @return The boolean representation of the data.
     */
    static boolean bytesToBool(byte[] value) {
        // Threshold is 2^(8n-1)/2. For one byte that is 64, so 0x41 is true and 0x40 is false. For
        // an empty array, pow(2,-1) casts to 0, so the result is always false. For 8 bytes, values
        // with the top bit set read as negative and give false.
        return bytesToLong(value) > (long) Math.pow(2, 8 * value.length - 1) / 2;
    }

    /**
     * Returns the current data held in this DQData in an immutable byte array.
     *
     * @return The current value as a byte sequence.
     */
    public byte[] getRawValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public String toHexString() {
        return StringUtils.bytesToHex(this.rawValue);
    }

}
