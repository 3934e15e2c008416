/*
 * Reads fields from org.json objects without throwing: a missing key, a value of the wrong type or
 * a null object gives null for arrays and strings and false for booleans, so callers test the
 * result instead of catching.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonUtil {
    
    static JSONArray getJsonArray(JSONObject root, String name){
        
        JSONArray result = null;
        
        try{
            result = root.getJSONArray(name);
        } catch (JSONException e){
            result = null;
        } catch (Exception e){
            result = null;
        }
        
        return result;
    }

    static String getString(JSONObject obj, String name) {
        
        String result = null;
        
        try{
            result = obj.getString(name);
        } catch (JSONException e) {
            result = null;
        } catch (Exception e) {
            result = null;
        }
        
        return result;
    }
    
    static boolean getBoolean(JSONObject obj, String name) {
        
        boolean result = false;
        
        try {
            // A string "true" or "false" in any case still converts; any other value falls to
            // false.
            result = obj.getBoolean(name);
        } catch (JSONException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
        
        return result;
    }
}
