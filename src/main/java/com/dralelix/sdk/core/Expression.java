/*
 * Holds one labelled step of a formula: two operands and an operator chosen by its position in
 * Operator.
 */
package com.dralelix.sdk.core;

class Expression {

    enum OperandType {
        variable,
        number
    }

    enum Operator {
        SUM,
        SUB,
        MULTIPLY,
        DIVIDE,
        POW,
        SQRT,
        SHIFT_LEFT,
        SHIFT_RIGHT,
        AND,
        OR,
        XOR,
        REVERSE_BITS
    }

    Operand leftOperand;
    Operand rightOperand;
    Operator operator;
    String label;

    Expression(Operand lOperand, Operand rOperand, int operator, String label)
    {
        this.leftOperand = lOperand;
        this.rightOperand = rOperand;
        // The int is an ordinal into Operator, so 0 is SUM and 11 is REVERSE_BITS; a value outside
        // 0 to 11 throws ArrayIndexOutOfBoundsException.
        this.operator = Operator.values()[operator];
        this.label = label;
    }

}
