/*
 * Converts the server's JSON configuration response into SDK objects through stateless static
 * methods. parseProperties and parseObjectInfo take the raw response text, parse it, require a 200
 * result from parseStatusCode and a serial number equal to the target's, and then fill their
 * results. Each property goes through parseProperty, which calls parsePropertyConfiguration for
 * its read block and its write block. Conversion formulas inside a block pass through
 * serializeFormulas, parseFormulas, parseFormula and parseFormulaOperand. Missing or malformed
 * fields are logged and turned into null, false or a negative code, so a bad entry is dropped
 * while its siblings are kept.
 */
package com.dralelix.sdk.core;

import android.util.Log;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigurationParser {

    /**
     * Builds one operand from the object stored under operandName. It needs both an integer "type"
     * and a non-empty "value" string; if either is missing it returns null, so the caller treats
     * the operand as absent.
     */
    static Operand parseFormulaOperand(JSONObject formulaV1, String operandName){
        if (formulaV1.getClass() != JSONObject.class) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "getFormulaV1OperandFromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        JSONObject theFormulaV1Operand;

        int theOpType;
        String value;

        try {
            theFormulaV1Operand = formulaV1.getJSONObject(operandName);
        } catch (JSONException e) {
            DQLog.i("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No '" + operandName +"' field found inside conversion formula, skipping operand.. ");
            return null;
        }

        try {
            theOpType = theFormulaV1Operand.getInt("type");
        } catch (JSONException e) {
            DQLog.i("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No 'type' field found inside '" + operandName + "' of conversion formula, skipping operand.. ");
            return null;
        }


        // An empty string is rejected just like a missing key, so a value of "" never reaches
        // Operand.
        value = JSONUtils.getStringFromJSONNullIfNotPresent(theFormulaV1Operand, "value");
        if ((value == null) || value.equals("")) {
            DQLog.i("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No (or empty) 'value' field found inside '" + operandName +"' of conversion formula, skipping operand.. ");
            return null;
        }

        return new Operand (theOpType, value);
    }

    /**
     * Requires an integer "operator" and a non-empty "resultKey"; without either, the whole
     * formula is null and parseFormulas leaves it out.
     */
    static Expression parseFormula(JSONObject aFormulaV1){
        if (aFormulaV1.getClass() != JSONObject.class) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "getFormulaV1FromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        int operator;
        String resultID;
        Operand firstOperand;
        Operand secondOperand;

        try {
            operator = aFormulaV1.getInt("operator");
        } catch (JSONException e) {
            DQLog.i("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No 'operator' field found inside conversion formula, skipping conversion formula ");
            return null;
        }


        resultID = JSONUtils.getStringFromJSONNullIfNotPresent(aFormulaV1, "resultKey");
        if ((resultID == null) || resultID.equals("")) {
            DQLog.i("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No (or empty) 'resultKey' field found inside conversion formula, skipping conversion formula ");
            return null;
        }

        // The two operands are parsed independently and not checked here, so an Expression can be
        // built with one or both operands null, for example when "secondOperand" is missing.
        firstOperand = parseFormulaOperand(aFormulaV1, "firstOperand");
        secondOperand = parseFormulaOperand(aFormulaV1, "secondOperand");

        return new Expression(firstOperand, secondOperand, operator, resultID);
    }

    /**
     * Collects the formulas that parse, in array order, and skips any formula that yields null.
     * For example, an array of three where the middle one lacks "operator" gives a list of two.
     */
    static List<Expression> parseFormulas(JSONArray convFormulasV1){
        if (convFormulasV1.getClass() != JSONArray.class) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "getFormulasV1ArrayFromConversionFormulasJSON: wrong input parameter received (not a JSONArray), returning null..");
            return null;
        }

        JSONObject singleFormula;
        Expression theFormulaV1;
        List<Expression> theFormulasV1Array = new ArrayList<Expression>();

        for (int i = 0; i < convFormulasV1.length(); ++i) {
            try {
                singleFormula = (JSONObject) convFormulasV1.get(i);
            } catch (JSONException e) {
                // A read failure stops the loop instead of skipping the entry, so no entries after
                // it are parsed.
                break;
            }

            theFormulaV1 = parseFormula(singleFormula);
            if (theFormulaV1 != null) {
                theFormulasV1Array.add(theFormulaV1);
            }
        }

        return theFormulasV1Array;
    }

    /**
     * Has three outcomes: null when parseFormulas rejects its input, an empty string when no
     * formula survived parsing, and otherwise the text that FormulaSerializer produces from the
     * parsed list.
     */
    static String serializeFormulas(JSONArray convFormulasV1) {

        List<Expression> theFormulasV1Array;

        theFormulasV1Array = parseFormulas(convFormulasV1);

        if (theFormulasV1Array == null)
            return null;

        if (theFormulasV1Array.size() <= 0)
            return "";

        FormulaSerializer theFormulaV1Serializer = new FormulaSerializer(theFormulasV1Array);

        return theFormulaV1Serializer.serialize();
    }

    /**
     * Reads the block named confTypeInJSON from a property; parseProperty calls it with
     * "propertyReadConf" and with "propertyWriteConf". The integer fields "identifier",
     * "payloadLen" and "dataType" are all mandatory, and if any is missing the block is discarded
     * as null. "propertyVisibility" and "conversionFormulas" are optional.
     */
    static PropertyInfo parsePropertyConfiguration(JSONObject propertyConfJSON, String confTypeInJSON) {
        if (propertyConfJSON.getClass() != JSONObject.class) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "getConfigurationFromPropertyJSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        JSONObject theConf;
        JSONArray conversionFormulasArray;
        String conversionFormulasStringified;

        PropertyInfo propertyConf;

        int identifier;
        int payloadLength;
        int dataType;
        String propertyVisibility;

        try {
            theConf = propertyConfJSON.getJSONObject(confTypeInJSON);
        } catch (JSONException e) {
            //this can happen if the property has only READ or a WRITE property and not both
            DQLog.i("ConfigurationJSONV1ParsingUtilities", "No '" + confTypeInJSON + "' element, skipping it..");
            return null;
        
        }

        try {
            identifier = theConf.getInt("identifier");
        } catch (JSONException e) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No 'identifier' field found inside property, discarding '" + confTypeInJSON +"'.. ");
            return null;
        }

        try {
            payloadLength = theConf.getInt("payloadLen");
        } catch (JSONException e) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No 'paylodLen' field found inside property, discarding '" + confTypeInJSON + "'.. ");
            return null;
        }

        try {
            dataType = theConf.getInt("dataType");
        } catch (JSONException e) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error analizing JSON: No 'dataType' field found inside property, discarding '" + confTypeInJSON + "'.. ");
            return null;
        }

        // A missing "propertyVisibility" gives an empty string, so the visibility is never null
        // here.
        propertyVisibility = JSONUtils.getStringFromJSONEmptyIfNotPresent(theConf, "propertyVisibility");

        propertyConf = new PropertyInfo(identifier, payloadLength, dataType);
        propertyConf.setVisibility(propertyVisibility);

        // When the "conversionFormulas" array is absent, the formula is not touched at all.
        conversionFormulasArray = JSONUtils.obtainJSONArrayFromJSONObject(theConf, "conversionFormulas");
        if (conversionFormulasArray != null) {
            conversionFormulasStringified = serializeFormulas(conversionFormulasArray);
            // The serialized formulas are stored only when non-empty; otherwise the formula is left
            // as PropertyInfo set it.
            if ((conversionFormulasStringified != null) && !conversionFormulasStringified.equalsIgnoreCase(""))
                propertyConf.setFormula(conversionFormulasStringified);
        }


        return propertyConf;
    }

    /**
     * Builds an IOProperty bound to unit from one element of "objectProperties". Only
     * "propertyName" is mandatory, so a property is still returned when it has neither a read
     * block nor a write block.
     */
    static IOProperty parseProperty(JSONObject propertyJSONObject, DQUnit unit) {
        if (propertyJSONObject.getClass() != JSONObject.class) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "getDraleLixPropertyFromJSON: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }

        IOProperty property;
        PropertyInfo input;
        PropertyInfo output;
        String name;
        String um;

        name = JSONUtils.getStringFromJSONNullIfNotPresent(propertyJSONObject, "propertyName");
        if ((name == null) || name.equals("")) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "http://youtu.be/zSAJ0l4OBHM");
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Analizing JSON: Property with no name (or == null) found into json, discarding it..");
            return null;
        }

        property = new IOProperty(unit, name);

        // A missing "propertyUm" gives an empty measurement unit rather than null.
        um = JSONUtils.getStringFromJSONEmptyIfNotPresent(propertyJSONObject, "propertyUm");
        property.measurementUnit = um;

        // Each direction is parsed on its own, so a read-only property keeps its read
        // configuration even though its write block yields null.
        input = parsePropertyConfiguration(propertyJSONObject, "propertyReadConf");
        output = parsePropertyConfiguration(propertyJSONObject, "propertyWriteConf");

        if (input != null)
            property.setReadConf(input);

        if (output != null)
            property.setWriteConf(output);

        return property;
    }

    /**
     * Maps the response body to a status code: -1 when the body is not a JSON object, 200 when it
     * has no "statusCode", -2 when the code is not an integer, and otherwise the parsed code. The
     * code is only logged here; the callers decide what it means.
     */
    static int parseStatusCode(String responseText) {
        JSONObject serverResponseAsJson = null;
        try {
            serverResponseAsJson = new JSONObject(responseText);
        } catch (JSONException ex) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error Creating JSON erro object from configuration.");
            return -1;
        }
        String statusCodeString = JSONUtils.getStringFromJSONNullIfNotPresent(serverResponseAsJson, "statusCode");
        if (statusCodeString == null) {
            // A response without a status code is treated as a success
            return 200;
        }
        // An empty "statusCode" also lands in the catch below, so charAt(0) further down always
        // has a character to read.
        int statusCode = -2;
        try {
            statusCode = Integer.parseInt(statusCodeString);
        } catch (NumberFormatException e) {
            Log.wtf("ConfigurationJSONV1ParsingUtilities", "Server returned a non-integer statusCode!");
            return -2;
        }
        String errorTitle = JSONUtils.getStringFromJSONNullIfNotPresent(serverResponseAsJson, "error");
        String errorDetail = JSONUtils.getStringFromJSONNullIfNotPresent(serverResponseAsJson, "message");

        if (errorTitle == null) {
            errorTitle = "<no info>";
        }
        if (errorDetail == null) {
            errorDetail = "<no detailed info>";
        }
        // With "statusCode" "500" and no "error" or "message", this line reads "500 - <no info>
        // (<no detailed info>)" and is logged as an error, while "204" or "404" go to the debug
        // log instead.
        String prefix = statusCodeString + " - " + errorTitle + " (" + errorDetail + ")";
        if (statusCodeString.charAt(0) != '2' && statusCode != 404) {
            Log.e("ConfigurationJSONV1ParsingUtilities", prefix);
        } else {
            Log.d("ConfigurationJSONV1ParsingUtilities", prefix);
        }
        return statusCode;
    }

    /**
     * Returns the unit's properties, or null when the text is not JSON, the status is not 200, the
     * serial number is missing, empty or different from unit.serial, or "objectProperties" is
     * absent. An empty list means the array was present but held no usable property.
     */
    static List<IOProperty> parseProperties(DQUnit unit, String aConfRequestResponse){
        JSONObject configuration;
        String serialNumber;
        List<IOProperty> properties = new ArrayList<IOProperty>();
        IOProperty property;

        try {
            configuration = new JSONObject(aConfRequestResponse);
        } catch (JSONException ex) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error Creating JSON object from configuration.");
            return null;
        }

        // parseStatusCode parses the same text again on its own; the object built above is used
        // only for the fields that follow.
        int statusCode = parseStatusCode(aConfRequestResponse);
        if (statusCode != 200) {
            return null;
        }

        serialNumber = JSONUtils.getStringFromJSONNullIfNotPresent(configuration, "serialNumber");
        if (serialNumber == null) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Serial number is null, cannot create a configuration object.");
            return null;
        } else if (serialNumber.equals("")) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Serial number is empty, cannot create a configuration object.");
            return null;
        } else {
            // The comparison is exact and case-sensitive, so a configuration whose serial number
            // differs from the unit's in any character is rejected as a whole.
            if (!serialNumber.equals(unit.serial)) {
                DQLog.wtf("ConfigurationJSONV1ParsingUtilities", "Wait Wait Wait: The unit for which this configuration was requested ("+unit.serial+") has a different serial number than the one specified in the configuration itself ("+serialNumber+")!");
                return null;
            }
        }
        

        JSONArray objectPropertiesArray = JSONUtils.obtainJSONArrayFromJSONObject(configuration, "objectProperties");
        if (objectPropertiesArray == null) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Configuration without properties received for serial '" + serialNumber + "'");
            return null;
        }

        for (int propsInd = 0; propsInd < objectPropertiesArray.length(); ++propsInd) {

            JSONObject singleProperty = null;
            try {
                singleProperty = (JSONObject) objectPropertiesArray.get(propsInd);
            } catch (JSONException e) {
                // Unlike parseFormulas, this loop skips an unreadable element and goes on with the
                // next index.
                continue;
            }

            // Only elements whose class is exactly JSONObject are passed on. parseProperty returns
            // null for nameless elements, and those are left out.
            if (singleProperty.getClass() == JSONObject.class) {
                property = parseProperty(singleProperty, unit);
                if (property != null)
                    properties.add(property);
            }
        }

        return properties;

    }

    /**
     * Fills object from the response and returns true once the status and serial number checks
     * pass, even if the location or picture is missing or malformed. The checks run in the same
     * order as in parseProperties, with object.getObjectId() in place of the unit serial.
     */
    static boolean parseObjectInfo(DQObject object, String aConfRequestResponse) {
        JSONObject configuration;
        String serialNumber;

        try {
            configuration = new JSONObject(aConfRequestResponse);
        } catch (JSONException ex) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error Creating JSON object from configuration.");
            return false;
        }

        int statusCode = parseStatusCode(aConfRequestResponse);
        if (statusCode != 200) {
            return false;
        }

        serialNumber = JSONUtils.getStringFromJSONNullIfNotPresent(configuration, "serialNumber");
        if (serialNumber == null) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Serial number is null, cannot create a configuration object.");
            return false;
        } else if (serialNumber.equals("")) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Serial number is empty, cannot create a configuration object.");
            return false;
        } else {
            if (!serialNumber.equals(object.getObjectId())) {
                DQLog.wtf("ConfigurationJSONV1ParsingUtilities", "Wait Wait Wait: The object for which the info was requested ("+object.getObjectId()+") has a different serial number than the one specified in the configuration itself ("+serialNumber+")!");
                return false;
            }
        }

        // get metadata and fill the object with it
        String objectName = JSONUtils.getStringFromJSONNullIfNotPresent(configuration, "objectName");
        // The name and visibility are set even when absent, in which case the object receives null
        // for them.
        object.setName(objectName);

        String visibility = JSONUtils.getStringFromJSONNullIfNotPresent(configuration, "visibility");
        object.setVisibility(visibility);

        try {
            JSONObject location = configuration.getJSONObject("location");
            JSONArray coordinates = JSONUtils.obtainJSONArrayFromJSONObject(location, "coordinates");
            // Coordinates are read as [longitude, latitude], and only when the array has exactly
            // two entries; any other length leaves both values untouched.
            if (coordinates != null && coordinates.length() == 2) {
                double lng = Double.parseDouble(coordinates.getString(0));
                object.setLon(lng);
                // The longitude is already set when parsing the latitude fails, so a bad second
                // coordinate leaves the object with a new longitude and its previous latitude.
                double lat = Double.parseDouble(coordinates.getString(1));
                object.setLat(lat);
            }

        } catch (JSONException e) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error getting location JSON object from configuration.");
        } catch (NumberFormatException ex) {
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error getting latitude or longitude to a double value");
        }

        try {
            JSONObject picture = configuration.getJSONObject("picture");
            String pictureID = JSONUtils.getStringFromJSONNullIfNotPresent(picture, "pictureId");
            String backgroundColor = JSONUtils.getStringFromJSONNullIfNotPresent(picture, "backgroundColor");
            String width = JSONUtils.getStringFromJSONNullIfNotPresent(picture, "w");
            String heigth = JSONUtils.getStringFromJSONNullIfNotPresent(picture, "h");
            // A value of -1 marks a dimension absent from "picture". A non-numeric "w" or "h"
            // throws and is caught below, so in that case no picture is set at all.
            int w = -1;
            int h = -1;
            if (width != null) w = Integer.parseInt(width);
            if (heigth != null) h = Integer.parseInt(heigth);

            DQObjectPicture objectPicture = new DQObjectPicture(pictureID, backgroundColor, w, h);
            object.setPicture(objectPicture);

        } catch (Exception e) {
            // Any failure in the picture block, including a missing "picture" object, is only
            // logged, and the method still returns true.
            DQLog.e("ConfigurationJSONV1ParsingUtilities", "Error getting picture JSON object from configuration: " + e.getMessage());
        }

        // Reaching this line means the checks passed, but optional metadata may still be partly
        // unset.
        return true;
    }
}
