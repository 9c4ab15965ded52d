/*
 * Lenient readers over org.json that return null or an empty string instead of throwing
 * JSONException, logging misses through DQLog. Each one first requires the exact class JSONObject,
 * so subclasses are rejected with null, and a null argument throws NullPointerException at
 * getClass.
 */
package com.dralelix.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static JSONArray obtainJSONArrayFromJSONObject(JSONObject source, String key){
        if (source.getClass()!= JSONObject.class) {
            DQLog.e("JSONUtils", "getJSONArrayFromJSONObjectCreateIfNeeded: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }
        JSONArray arr;
        try {
            // An array is returned as-is. A single object under the key is wrapped in a
            // one-element array so callers can iterate both shapes alike. Any other value, or a
            // missing key, gives null.
            arr = source.getJSONArray(key);
        } catch (JSONException e) {
            // No Array present, look for an object
            try {
                JSONObject subObj = source.getJSONObject(key);
                DQLog.i("JSONUtils", "obtainJSONArrayFromJSONObject: '" + key + "' is an object, putting it into an array..");
                // Create an array with the object at position 0
                arr = new JSONArray();
                arr.put(subObj);
            } catch (JSONException e1) {
                // Nothing present (object or array), return null
                DQLog.i("JSONUtils", "obtainJSONArrayFromJSONObject: '" + key + "' array does not exist, returning null..");
                return  null;
            }

        }
        return arr;
    }

    public static String getStringFromJSONNullIfNotPresent(JSONObject sourceObject, String field){
        if (sourceObject.getClass()!= JSONObject.class) {
            DQLog.e("JSONUtils", "getStringFromJSONNullIFNotPresent: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }
        String ret = null;
        try{
            // Any JSONException from getString, such as for a missing key, gives null.
            ret = sourceObject.getString(field);
        }catch (JSONException e) {
            DQLog.i("JSONUtils", "getStringFromJSONNullIFNotPresent: No '" + field + "' field found in sourceObject ");
            return null;
        }
        return ret;
    }

    public static String getStringFromJSONEmptyIfNotPresent(JSONObject sourceObject, String field){
        if (sourceObject.getClass()!= JSONObject.class) {
            DQLog.e("JSONUtils", "getStringFromJSONEmptyIfNotPresent: wrong input parameter received (not a JSONObject), returning null..");
            return null;
        }
        // Unlike the method above, a missing field gives "", but a wrong input class still gives
        // null, so callers must handle both.
        String ret = "";
        try{
            ret = sourceObject.getString(field);
        }catch (JSONException e) {
            DQLog.i("JSONUtils", "getStringFromJSONEmptyIfNotPresent: No '" + field + "' field found in sourceObject ");
            return ret;
        }
        return ret;
    }

}
