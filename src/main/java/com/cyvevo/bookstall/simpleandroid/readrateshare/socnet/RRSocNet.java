/*
 * Holds one social network entry read from a JSON object; being Serializable lets the adapter put
 * a list of them into a Bundle.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import java.io.Serializable;

import org.json.JSONObject;

public class RRSocNet implements Serializable{

    private static final long serialVersionUID = -3878271730169420739L;

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String ACTIVE = "active";
    private static final String URL = "url";
    private static final String ACTIVE_URL = "icon_active";
    private static final String INACTIVE_URL = "icon_inactive";
    

    /**
     * The adapter and parser match entries by this id.
     */
    public String id;
    public String name;
    public boolean active;
    public String url;
    
    /**
     * Remote icon URLs, picked by checked state in the adapter for ids with no bundled icon.
     */
    public String active_url;
    public String inactive_url;
    
    static RRSocNet parse(JSONObject obj) {
        
        RRSocNet result = null;
        
        if (obj != null) {
            
            result = new RRSocNet();
            
            result.id = JsonUtil.getString(obj, ID);
            
            // An entry without a readable "id" is dropped by returning null, since other code
            // calls id.equals on every entry; other missing fields just stay null or false.
            if (result.id == null)
                result = null;
            else {
                result.name = JsonUtil.getString(obj, NAME);
                
                result.active = JsonUtil.getBoolean(obj, ACTIVE);
                result.url = JsonUtil.getString(obj, URL);
                result.active_url = JsonUtil.getString(obj, ACTIVE_URL);
                result.inactive_url = JsonUtil.getString(obj, INACTIVE_URL);
            }
        }
        
        
        return result;
    }
}
