/*
 * Holds a token string with an expiry time in milliseconds since the epoch, where 0 means it never
 * expires.
 */
package com.cyvevo.bookland.models;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccessToken {
    private String token;
    private long exparationDate;
    
    public String getToken() {
        return token;
    }
    
    public void setToken(String token) {
        this.token = token;
    }
    
    public long getExparationDate() {
        return exparationDate;
    }
    
    public void setExparationDate(long exparationDate) {
        this.exparationDate = exparationDate;
    }
    
    public boolean isValid() {
        // Valid when the token is non-empty and either has no expiry or the clock is before it:
        // with exparationDate 1000, now 999 is valid and now 1000 is not.
        return !TextUtils.isEmpty(token) && (exparationDate == 0 || (new Date().getTime() < exparationDate));
    }
    
    /**
     * Both fields are a String and a long, so the copy shares no changeable state with the source.
     */
    public AccessToken copy() {
        AccessToken result = new AccessToken();
        result.token = token;
        result.exparationDate = exparationDate;
        return result;
    }
    
    @Override
    public String toString() {
        // A new formatter is built on each call; an expiry of 0 prints as the epoch in the local
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("MMM/dd, HH:mm:ss ");
        return "AccessToken [token=" + token + ", exparationDate=" + exparationDate + " (" + format.format(new Date(exparationDate)) + ")" + "]";
    }

}
