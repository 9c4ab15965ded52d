package com.dralelix.sdk.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins a unit's conversion formulas into the one JEXL formula that FormulaParser evaluates for
 * the raw value "in". A variable naming the resultKey of an earlier formula stands for that
 * formula; the last formula gives the result. Every operator's text evaluates to a Double.
 */
class FormulaSerializer {

    /**
     * In order: a formula can refer only to results of the formulas before it.
     */
    private final List<Expression> formulas;

    FormulaSerializer(List<Expression> formulas) {
        this.formulas = formulas;
    }

    /**
     * Null for an empty list.
     */
    String serialize() {
        Map<String, String> results = new HashMap<>();
        String formula = null;
        for (Expression expression : formulas) {
            formula = serialize(expression, results);
            // A later formula with the same label replaces the earlier one for the formulas that
            // follow.
            results.put(expression.label, formula);
        }
        return formula;
    }

    private static String serialize(Expression expression, Map<String, String> results) {
        String l = operand(expression.leftOperand, results);
        String r = operand(expression.rightOperand, results);
        // The unary operators take whichever operand is set.
        String single = l != null ? l : r;
        switch (expression.operator) {
            case SUM:
                return "(" + l + " + " + r + ")";
            case SUB:
                return "(" + l + " - " + r + ")";
            case MULTIPLY:
                return "(" + l + " * " + r + ")";
            case DIVIDE:
                return "(" + l + " / " + r + ")";
            case POW:
                return "pow(" + l + ", " + r + ")";
            case SQRT:
                return "sqrt(" + single + ")";
            case SHIFT_LEFT:
                // A shift is done as a multiplication to stay in doubles: 12 shifted left by 2 is
                // 12 * 4 = 48.0.
                return "(" + l + " * pow(2.0, " + r + "))";
            case SHIFT_RIGHT:
                // Right shift: floor(12 / 4) = 3.0.
                return "floor(" + l + " / pow(2.0, " + r + "))";
            case AND:
                // Bitwise operators need integers, so both sides are rounded and the result
                // multiplied back to a double: 12 & 10 = 8.0.
                return "((math:round(" + l + ") & math:round(" + r + ")) * 1.0)";
            case OR:
                return "((math:round(" + l + ") | math:round(" + r + ")) * 1.0)";
            case XOR:
                return "((math:round(" + l + ") ^ math:round(" + r + ")) * 1.0)";
            default: // REVERSE_BITS, over the operand's own width or the given one
                if (l == null || r == null)
                    return "(reverse(" + single + ") * 1.0)";
                // 12 is binary 1100; reversed over 4 bits it is 0011 = 3.0.
                return "(reverse(" + l + ", math:round(" + r + ")) * 1.0)";
        }
    }

    /**
     * A number is written as a decimal literal, so that JEXL computes in doubles.
     */
    private static String operand(Operand operand, Map<String, String> results) {
        if (operand == null)
            return null;
        if (operand.kind == Expression.OperandType.number) {
            try {
                // toPlainString avoids exponent form: "1E3" becomes "1000", then "1000.0".
                String number = new BigDecimal(operand.value.trim()).toPlainString();
                number = number.contains(".") ? number : number + ".0";
                // Parenthesized so that "in - -40.0" cannot be produced.
                return number.startsWith("-") ? "(" + number + ")" : number;
            } catch (NumberFormatException e) {
                // Text that is not a number is written as given.
                return operand.value;
            }
        }
        String earlier = results.get(operand.value);
        // An earlier result is inlined in parentheses; any other name, such as "in", stays a
        // variable.
        return earlier != null ? "(" + earlier + ")" : operand.value;
    }
}
