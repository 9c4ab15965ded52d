/*
 * Pairs an operand's text with whether it names a variable or a number.
 */
package com.dralelix.sdk.core;

class Operand {
    Expression.OperandType kind;
    String value;

    Operand(int kind, String value)
    {
        // Ordinal 0 gives variable and 1 gives number; any other value throws.
        this.kind = Expression.OperandType.values()[kind];
        this.value = value;
    }
}
