/*
 * Result of a login attempt: access token, user id and the server's status text. getStatusCode
 * turns these into one of four numeric codes.
 */
package com.cyvevo.bookland.models;

public class AuthorizationResponse {
    
    /**
     * Matched as case-sensitive substrings of statusDescription.
     */
    protected static final String USER_NOT_FOUND = "not found";
    protected static final String WRONG_PASSWORD = "Wrong password";
    public static final String KEY_USER_ID = "user_id";
    public static final int STATUS_OK = 0;
    public static final int STATUS_WRONG_PASSWORD = 1;
    public static final int STATUS_USER_NOTFOUND = 2;
    public static final int STATUS_UNKNOWN = 3;
    
    protected AccessToken accessToken;
    protected String userId;
    protected String statusDescription;
    
    public AccessToken getAccessToken() {
        return accessToken;
    }
    
    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getStatusDescription() {
        return statusDescription;
    }
    
    public void setStatusDescription(String status) {
        this.statusDescription = status;
    }
    
    public int getStatusCode() {
        int status = STATUS_UNKNOWN;
        // A token means success whatever the text says; without one, the wrong-password text is
        // checked first, so "Wrong password, user not found" gives 1, and a null or unmatched text
        // gives 3.
        if (accessToken != null) {
            status = STATUS_OK;
        } else {
            if (statusDescription != null) {
                if (statusDescription.contains(WRONG_PASSWORD)) {
                    status = STATUS_WRONG_PASSWORD;
                } else if (statusDescription.contains(USER_NOT_FOUND)) {
                    status = STATUS_USER_NOTFOUND;
                }
            }
        }
        return status;
    }
    
    @Override
    public String toString() {
        return "AuthorizationResponse [accessToken=" + accessToken + ", userId=" + userId + ", statusDescription=" + statusDescription + "]";
    }
    
}
