/*
 * Maps the ids of four known networks to a bundled icon, a background colour shown when checked
 * and a transparent one when not; the adapter uses typeOf to choose between these and a remote
 * icon.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare.socnet;

import com.cyvevo.bookstall.R;

public enum RRSocNetIconType {
    FACEBOOK("facebook", R.drawable.sa_ic_rr_fb, R.color.sa_rr_facebook_pressed, android.R.color.transparent),
    TWITTER("twitter", R.drawable.sa_ic_rr_twiter, R.color.sa_rr_tweeter_pressed, android.R.color.transparent),
    VK("vk", R.drawable.sa_ic_rr_vk, R.color.sa_rr_vk_pressed, android.R.color.transparent),
    ODNOKLASSNIKI("odnoklassniki", R.drawable.sa_ic_rr_odnoklassniki, R.color.sa_rr_odnoklassniki_pressed, android.R.color.transparent);
    
    final String id;
    final int iconRes;
    final int activeBgRes;
    final int passiveBgRes;
    
    private RRSocNetIconType(String id, int iconRes, int activeBgRes, int passiveBgRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.activeBgRes = activeBgRes;
        this.passiveBgRes = passiveBgRes;
    }

    /**
     * Linear scan with exact, case-sensitive matching; an unknown or null id yields null, since
     * equals(null) is false.
     */
    public static RRSocNetIconType typeOf(String id) {
        
        RRSocNetIconType result = null;
        
        for (RRSocNetIconType type : values()) {
            if (type.id.equals(id)) {
                result = type;
                
                break;
            }
        }
        
        return result;
    }
}
