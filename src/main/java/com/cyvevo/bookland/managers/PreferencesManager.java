/*
 * Typed getters and setters over the private SharedPreferences file "bookland_store_prefferences",
 * each value stored as a string under a fixed key. Enums are saved by name() and restored with
 * valueOf, falling back to ASC and LIST when nothing is stored. The download directory goes
 * through AppSettings.BookStore instead of this file. Each write uses commit, which writes
 * synchronously on the calling thread.
 */
package com.cyvevo.bookland.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.settings.AppSettings;

public class PreferencesManager {
    
    private SharedPreferences prefs;

    /**
     * Package-private: instances come from ManagersFactory, which passes the application context.
     */
    PreferencesManager(Context context) {
        prefs = context.getSharedPreferences("bookland_store_prefferences", Context.MODE_PRIVATE);
    }
    
    public void setSearchLanguage(String lang) {
        // The boolean that commit returns is dropped, so a failed write goes unnoticed here.
        prefs.edit().putString("SearchModel.searchLanguage", lang).commit();
    }
    
    public String getSearchLanguage() {
        return prefs.getString("SearchModel.searchLanguage", null);
    }
    
    public String getAccountEmail() {
        return prefs.getString("BLAccountManager.email_v1", null);
    }
    
    public void setAccountEmail(String email) {
        prefs.edit().putString("BLAccountManager.email_v1", email).commit();
    }
    
    public void setContentLanguage(String lang) {
        prefs.edit().putString("ContentSettingsModel.iso639_3", lang).commit();
    }
    
    public String getContentLanguage() {
        return prefs.getString("ContentSettingsModel.iso639_3", null);
    }
    
    public void setContentSortDirection(CommunicationManager.SortDirection direction) {
        // direction must not be null, since name() is called on it.
        prefs.edit().putString("ContentSettingsModel.sortDirection", direction.name()).commit();
    }
    
    public CommunicationManager.SortDirection getContentSortDirection() {
        // valueOf throws IllegalArgumentException when the stored string names no constant; ASC is
        // used only when the key is absent.
        return CommunicationManager.SortDirection.valueOf(prefs.getString("ContentSettingsModel.sortDirection",
                CommunicationManager.SortDirection.ASC.name()));
    }
    
    public void setContentDisplayMode(ContentSettingsModel.DisplayMode mode) {
        prefs.edit().putString("ContentSettingsModel.displayMode", mode.name()).commit();
    }
    
    public ContentSettingsModel.DisplayMode getContentDisplayMode() {
        // Same rule as the sort direction, with LIST as the default.
        return ContentSettingsModel.DisplayMode.valueOf(prefs.getString("ContentSettingsModel.displayMode",
                ContentSettingsModel.DisplayMode.LIST.name()));
    }
    
    public void setDownloadDirecory(String path) {
        // Kept in AppSettings, not in this preferences file.
        AppSettings.BookStore.putDownloadDirecory(path);
    }
    
    public String getDownloadDirecory() {
        return AppSettings.BookStore.getDownloadDirecory();
    }
    
    /**
     * The store server's scheme, host and port, e.g. "http://127.0.0.1:8080"; defaultHost when
     * none is set.
     */
    public String getStoreHost(String defaultHost) {
        return prefs.getString("CommunicationManager.host", defaultHost);
    }
    
    public void setDeviceId(String id) {
        prefs.edit().putString("DrmModel.KEY_DEVICE_ID", id).commit();
    }
    
    public String getDeviceId() {
        // Null until setDeviceId has stored a value.
        return prefs.getString("DrmModel.KEY_DEVICE_ID", null);
    }

}
