/*
 * Checks how ConfigurationParser reads status codes, unit properties and object info from JSON
 * bodies, and how FormulaSerializer's output evaluates through FormulaParser. The formula and
 * compute helpers build Expression lists from compact arguments and evaluate the serialized
 * formula for a given input, so each operator case is checked with small numbers. The property
 * fixtures are inline JSON strings for the unit held in the field.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralelix.sdk.utils.FormulaParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationParserTest extends SdkTestCase {

    /**
     * Serial that the property fixtures must name for parseProperties to accept them.
     */
    private final DQUnit unit = new DQUnit("T000000000000001");

    @Test
    public void statusCodeIsReadFromTheBody() {
        // A body without statusCode counts as 200 and a quoted code is read as a number; a
        // non-numeric code and text that isn't JSON give two different negative results.
        assertEquals(200, ConfigurationParser.parseStatusCode("{}"));
        assertEquals(200, ConfigurationParser.parseStatusCode("{\"statusCode\": \"200\"}"));
        assertEquals(404, ConfigurationParser.parseStatusCode("{\"statusCode\": 404, \"error\": \"Not Found\"}"));
        assertEquals(-2, ConfigurationParser.parseStatusCode("{\"statusCode\": \"bad\"}"));
        assertEquals(-1, ConfigurationParser.parseStatusCode("not json"));
    }

    @Test
    public void propertiesNeedTheUnitsSerialAndAPropertyList() {
        // Each body is rejected as a whole: wrong or empty serial, no objectProperties, a 404
        // status, or malformed JSON.
        assertNull(ConfigurationParser.parseProperties(unit, "{\"serialNumber\": \"OTHER\", \"objectProperties\": []}"));
        assertNull(ConfigurationParser.parseProperties(unit, "{\"serialNumber\": \"\", \"objectProperties\": []}"));
        assertNull(ConfigurationParser.parseProperties(unit, "{\"serialNumber\": \"T000000000000001\"}"));
        assertNull(ConfigurationParser.parseProperties(unit, "{\"statusCode\": \"404\", \"serialNumber\": \"T000000000000001\", \"objectProperties\": []}"));
        assertNull(ConfigurationParser.parseProperties(unit, "["));

        // Of the three properties, the first has no propertyName and is dropped; noId lacks a read
        // identifier, so it is write-only with data type 2 as boolean; volts multiplies its raw
        // input by the numeric operand 2, and its trailing formula with only a resultKey does not
        // change the result.
        List<IOProperty> properties = ConfigurationParser.parseProperties(unit, "{\"serialNumber\": \"T000000000000001\", \"objectProperties\": ["
                + "{\"propertyUm\": \"V\", \"propertyReadConf\": {\"identifier\": 1, \"payloadLen\": 1, \"dataType\": 0}},"
                + "{\"propertyName\": \"noId\", \"propertyReadConf\": {\"payloadLen\": 1, \"dataType\": 0},"
                + "  \"propertyWriteConf\": {\"identifier\": 2, \"payloadLen\": 1, \"dataType\": 2}},"
                + "{\"propertyName\": \"volts\", \"propertyUm\": \"V\", \"propertyReadConf\": {\"identifier\": 3, \"payloadLen\": 2, \"dataType\": 0,"
                + "  \"conversionFormulas\": [{\"operator\": 2, \"resultKey\": \"x\", \"firstOperand\": {\"type\": 0, \"value\": \"in\"},"
                + "  \"secondOperand\": {\"type\": 1, \"value\": \"2\"}}, {\"resultKey\": \"dropped\"}]}}]}");
        assertEquals(2, properties.size());
        IOProperty noId = properties.get(0);
        assertEquals("noId", noId.getName());
        assertFalse(noId.isReadable());
        assertTrue(noId.isWritable());
        assertEquals(DQDataType.DQ_BOOLEAN, noId.getWriteDataType());
        IOProperty volts = properties.get(1);
        assertEquals("V", volts.getUm());
        assertEquals(2, volts.getReadConf().size);
        // payloadLen 2 becomes the read size, and the formula computes in * 2, so input 4 gives
        // 8.0.
        assertEquals(8.0, FormulaParser.compute(volts.getReadConf().formula, 4));
        // Parsing also makes volts findable on the unit by its read identifier 3.
        assertEquals(volts, IOProperty.findByReadIdentifier(unit, (short) 3));
    }

    @Test
    public void objectInfoFillsNameVisibilityLocationAndPicture() {
        DQObject object = new DQObject("O1");
        // The serial must equal the object's id and the status must not be 404; a rejected body
        // leaves the name unset.
        assertFalse(ConfigurationParser.parseObjectInfo(object, "{\"serialNumber\": \"O2\", \"objectName\": \"x\"}"));
        assertFalse(ConfigurationParser.parseObjectInfo(object, "{\"statusCode\": \"404\", \"serialNumber\": \"O1\"}"));
        assertFalse(object.hasName());

        // Coordinates are longitude then latitude, so [8.5, 47.25] gives lon 8.5 and lat 47.25;
        // the string "20" becomes the int height 20, and backgroundColor becomes the dominant
        // color.
        assertTrue(ConfigurationParser.parseObjectInfo(object, "{\"serialNumber\": \"O1\", \"objectName\": \"Lamp\","
                + " \"visibility\": \"public\", \"location\": {\"coordinates\": [8.5, 47.25]},"
                + " \"picture\": {\"pictureId\": \"p1\", \"backgroundColor\": \"#fff\", \"w\": \"10\", \"h\": \"20\"}}"));
        assertEquals("Lamp", object.getName());
        assertEquals("public", object.getVisibility());
        assertEquals(47.25, object.getLat(), 0);
        assertEquals(8.5, object.getLon(), 0);
        assertEquals(20, object.getPicture().getHeight());
        assertEquals("#fff", object.getPicture().getDominantColor());

        DQObject partial = new DQObject("O3");
        // A single coordinate leaves latitude at 0 and a missing picture leaves getPicture null,
        // yet parsing still succeeds.
        assertTrue(ConfigurationParser.parseObjectInfo(partial, "{\"serialNumber\": \"O3\", \"objectName\": \"Bare\", \"location\": {\"coordinates\": [1]}}"));
        assertEquals(0, partial.getLat(), 0);
        assertNull(partial.getPicture());
    }

    private static Expression formula(int operator, String left, String right, String result) {
        // An operand whose first character is a digit becomes a number (type 1), anything else a
        // variable (type 0); "-40" below therefore passes through as a variable and is written
        // into the formula as text.
        return new Expression(left == null ? null : new Operand(Character.isDigit(left.charAt(0)) ? 1 : 0, left),
                right == null ? null : new Operand(Character.isDigit(right.charAt(0)) ? 1 : 0, right), operator, result);
    }

    private static Number compute(double in, Expression... formulas) {
        List<Expression> list = new ArrayList<>(List.of(formulas));
        return FormulaParser.compute(new FormulaSerializer(list).serialize(), in);
    }

    @Test
    public void everyOperatorGivesADouble() {
        // With in = 12: 12+3, 12-3, 12*3, 12/3 and 12^2, then sqrt(16) = 4, 12*2^2 = 48,
        // floor(12/2^2) = 3, 12&10 = 8, 12|3 = 15, 12 xor 5 = 9, and reversing 1100 over 4 bits or
        // over its own width gives 0011 = 3.
        assertEquals(15.0, compute(12, formula(0, "in", "3", "r")));
        assertEquals(9.0, compute(12, formula(1, "in", "3", "r")));
        assertEquals(36.0, compute(12, formula(2, "in", "3", "r")));
        assertEquals(4.0, compute(12, formula(3, "in", "3", "r")));
        assertEquals(144.0, compute(12, formula(4, "in", "2", "r")));
        assertEquals(4.0, compute(16, formula(5, "in", null, "r")));
        assertEquals(48.0, compute(12, formula(6, "in", "2", "r")));
        assertEquals(3.0, compute(12, formula(7, "in", "2", "r")));
        assertEquals(8.0, compute(12, formula(8, "in", "10", "r")));
        assertEquals(15.0, compute(12, formula(9, "in", "3", "r")));
        assertEquals(9.0, compute(12, formula(10, "in", "5", "r")));
        assertEquals(3.0, compute(12, formula(11, "in", "4", "r")));
        assertEquals(3.0, compute(12, formula(11, "in", null, "r")));
        // Two numeric operands leave in unused: 2 + 3 = 5 for input 0.
        assertEquals(5.0, compute(0, formula(0, "2", "3", "r")));
    }

    @Test
    public void laterFormulasUseEarlierResultsAndTheLastIsTheValue() {
        // 650 * 0.1 - 40 = 25, compared with a tolerance because 0.1 has no exact double; the -40
        // comes through as text added to the parenthesized scaled formula.
        assertEquals(25.0, (Double) compute(650, formula(2, "in", "0.1", "scaled"), formula(0, "scaled", "-40", "celsius")), 1e-9);
        // Input 3 goes 3+1 = 4, 4*4 = 16, sqrt gives 4, and 4 shifted right once gives 2, each
        // step reusing the previous result by its name.
        assertEquals(2.0, compute(3, formula(0, "in", "1", "a"), formula(2, "a", "a", "b"), formula(5, "b", null, "c"), formula(7, "c", "1", "d")));
    }
}
