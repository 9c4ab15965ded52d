/*
 * Evaluates a formula over the single variable in using JEXL. expandAliases first rewrites bare
 * function names into namespace calls, then compute sets in on one static context shared by every
 * call and evaluates the rewritten text. A null formula returns the input unchanged, and a formula
 * JEXL rejects returns null.
 */
package com.dralelix.sdk.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;

public class FormulaParser {

    /**
     * Maps each bare function name to its namespaced call; expandAliases reads it.
     */
    static HashMap<String,String> functionAliases = new HashMap<String, String>();
    static JexlEngine jexlEngine = new JexlEngine();
    static JexlContext jexlContext = new MapContext();

    static {
        // Register namespaces
        Map<String,Object> functionsMaps = new HashMap<String,Object>();
        functionsMaps.put("math",   Math.class);
        // Formulas can call ByteUtils methods under the dralelixOperations: prefix.
        functionsMaps.put("dralelixOperations", ByteUtils.class);
        // With this, math:sqrt(x) calls the static Math.sqrt, and dralelixOperations:reverseBits
        // calls the ByteUtils method.
        jexlEngine.setFunctions(functionsMaps);

        // Register aliases
        functionAliases.put("abs",      "math:abs");
        functionAliases.put("asin",     "math:asin");
        functionAliases.put("acos",     "math:acos");
        functionAliases.put("atan",     "math:atan");
        functionAliases.put("cbrt",     "math:cbrt");
        functionAliases.put("ceil",     "math:ceil");
        functionAliases.put("cos",      "math:cos");
        functionAliases.put("cosh",     "math:cosh");
        functionAliases.put("exp",      "math:exp");
        functionAliases.put("floor",    "math:floor");
        functionAliases.put("log",      "math:log");
        functionAliases.put("log10",    "math:log10");
        functionAliases.put("max",      "math:max");
        functionAliases.put("min",      "math:min");
        functionAliases.put("pow",      "math:pow");
        functionAliases.put("sin",      "math:sin");
        functionAliases.put("sinh",     "math:sinh");
        functionAliases.put("sqrt",     "math:sqrt");
        functionAliases.put("tan",      "math:tan");
        functionAliases.put("tanh",     "math:tanh");
        functionAliases.put("toDegrees","math:toDegrees");
        functionAliases.put("toRadians","math:toRadians");

        // So reverse(in, 8) becomes dralelixOperations:reverseBits(in, 8) and reverses the low 8
        // bits of the truncated input.
        functionAliases.put("reverse","dralelixOperations:reverseBits");
    }

    public static Number compute(String expression, double in) {

        // Expand alias functions
        expression = expandAliases(expression);
        // The input is returned boxed as a Double.
        if(expression==null) return in;

        // Set variable(s)
        jexlContext.set("in", in);

        // Evaluate the expression
        Number result = null;
        try {
            Expression e = jexlEngine.createExpression(expression);
            // For example, "sqrt(in)*2" with in 16 becomes "math:sqrt(in)*2" and yields 8.0.
            result = (Number) e.evaluate(jexlContext);
        }catch(JexlException e) {
            // Invalid formula: the result stays null
        }
        return result;
    }

    /**
     * Each alias is replaced where it stands as a whole word, so an alias inside a longer name
     * (sin in asin or sinh) is left alone.
     */
    static String expandAliases(String formula) {
        if(formula == null) return null;
        for (String alias : functionAliases.keySet()) {
            // HashMap order is unspecified, but each alias is applied once and each replacement
            // holds no other alias as a whole word, so the order does not change the result.
            formula = formula.replaceAll("\\b" + alias + "\\b", functionAliases.get(alias));
        }
        return formula;
    }
}
