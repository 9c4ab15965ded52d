package com.dralelix.sdk.core;

/**
 * This enumeration is used to distinguish between different data types of properties
 * of dQ objects.
 * <p>
 * dQ objects can hold several pieces of data assigned to its properties. Each property
 * may in general hold different data types. Those are represented as instances of the
 * class {@link DQData}.
 * <p>
 */

public enum DQDataType {
    /**
     * Numerical (i.e. integer or floating point) data type.
     */
    DQ_NUMBER,

    /**
     * Textual (i.e. string) data type.
     */
    DQ_STRING,

    /**
     * Logical (true/false) data type.
     */
    DQ_BOOLEAN,

    /**
     * Raw data represented by a byte array
     */
    DQ_RAW
}
