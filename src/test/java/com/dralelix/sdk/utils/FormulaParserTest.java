/*
 * Checks how FormulaParser.compute evaluates formulas in the input value "in".
 */
package com.dralelix.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Function names in unit formulas, as FormulaParser expands and evaluates them. */
public class FormulaParserTest {

    @Test
    public void aliasesInsideLongerNamesAreLeftWhole() {
        assertEquals(Math.asin(0.5), FormulaParser.compute("asin(in)", 0.5));
        assertEquals(Math.cosh(0.5), FormulaParser.compute("cosh(in)", 0.5));
        assertEquals(2.0, FormulaParser.compute("log10(in)", 100));
    }

    @Test
    public void reverseMirrorsBitsAboveThirtyOne() {
        // 4294967296 is 2^32, bit 32; mirrored over 33 bits it lands on bit 0, giving 1. Adding
        // 2^31 (6442450944) also sets bit 1, giving 3.
        assertEquals(1L, FormulaParser.compute("reverse(in, 33)", 4294967296.0));
        assertEquals(3L, FormulaParser.compute("reverse(in, 33)", 6442450944.0));
    }
}
