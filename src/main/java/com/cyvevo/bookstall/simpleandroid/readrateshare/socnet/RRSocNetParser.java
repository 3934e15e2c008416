/*
 * Turns a JSON text into a list of social network entries. Entries come from the required
 * "social_networks" array; any entry also listed in the optional "auth_needed" array is marked
 * inactive and takes that list's URL. Any parse failure yields an empty list rather than an
 * exception.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RRSocNetParser {
    
    private static final String SOCIAL_NETWORKS = "social_networks";
    private static final String AUTH_NEEDED = "auth_needed";

    private RRSocNetParser() {
    }
    
    public static ArrayList<RRSocNet> parse(String json) {
        
        ArrayList<RRSocNet> result;

        try {
            
            JSONObject root = new JSONObject(json);
            JSONArray social_networks = root.getJSONArray(SOCIAL_NETWORKS);
            
            result = parseSocNet(social_networks);
            
            // The auth list is read only when some network was parsed, because merge only changes
            // existing entries.
            if (!result.isEmpty()) {
                JSONArray auth_needed = JsonUtil.getJsonArray(root, AUTH_NEEDED);
                
                if (auth_needed == null)
                    return result;
                
                ArrayList<RRSocNet> authNeededList = parseSocNet(auth_needed);
                
                if (!authNeededList.isEmpty())
                    result = merge(result, authNeededList);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure after networks were parsed still replaces them with an empty list.
            result = new ArrayList<RRSocNet>();
        } catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<RRSocNet>();
        }
        
        return result;
    }
    
    private static ArrayList<RRSocNet> parseSocNet(JSONArray arr) throws JSONException{
        
        ArrayList<RRSocNet> result = new ArrayList<RRSocNet>();
        
        int length = arr.length();
        JSONObject obj;
        int i;
        RRSocNet socNet;
        for (i = 0; i < length; i++) {
            // A non-object element throws and fails the whole parse; objects without an id are
            // skipped.
            obj = arr.getJSONObject(i);
            
            socNet = RRSocNet.parse(obj);
            
            if (socNet != null)
                result.add(socNet);
        }
        
        return result;
    }


    /**
     * Updates social_networks in place: "vk" active with url A, plus "vk" in auth_needed with url
     * B, ends as "vk" inactive with url B. Auth ids with no match change nothing, and only the
     * first match per id is changed.
     */
    private static ArrayList<RRSocNet> merge(
            ArrayList<RRSocNet> social_networks, ArrayList<RRSocNet> auth_needed) {
        
        for (RRSocNet authSocNet : auth_needed) {
            
            if (authSocNet.id != null) {
                
                for (RRSocNet socNet : social_networks) {
                    if (authSocNet.id.equals(socNet.id)) {
                        socNet.active = false;
                        socNet.url = authSocNet.url;
                        
                        break;
                    }
                }
            }
        }
        
        return social_networks;
    }
}
