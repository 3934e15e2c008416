/*
 * Settings screen that keeps a sync checkbox in step with the SyncManager singleton's link state.
 * Turning sync on when not linked starts authentication and rejects the change; onResume later
 * checks the box if authentication succeeded. Logging out clears the box. Changes to the enable,
 * auto and backup keys reconfigure the manager and may post an automatic sync 200 ms later. Other
 * keys go to the base class.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.widget.PreferenceListFragment;

public class DropboxSyncPreferenceFragment extends PreferenceListFragment {

    /**
     * Used only to delay the start of automatic sync.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onResume() {
        super.onResume();
        // Checks the box after successful authentication, since onPreferenceChange refused the
        // change while the account was not linked.
        if (SyncManager.getInstance().authenticationSuccessful(getActivity())) {
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_dropbox_sync_enabled");
            if (pref != null) {
                pref.setChecked(true);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if ("pref_dropbox_sync_enabled".equals(key)) {
            // Assumes the checkbox delivers a Boolean. Turning sync off skips this block and is
            // always accepted.
            if ((Boolean) newValue) {
                // The manager is prepared when no server folder exists yet, before the link check.
                if (SyncManager.getInstance().getServerSyncFolder() == null) {
                    SyncManager.getInstance().updateCurrentManager(true);
                }
                if (!SyncManager.getInstance().isLinked()) {
                    SyncManager.getInstance().startAuthentication(getActivity());
                    // Returning false leaves the box unchecked until onResume confirms
                    // authentication.
                    return false;
                }
            }
            return true;
        } else {
            return super.onPreferenceChange(preference, newValue);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ("pref_dropbox_sync_logout".equals(key)) {
            SyncManager.getInstance().logOut(getActivity());
            // Clears the box so sync no longer shows as enabled after logout.
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_dropbox_sync_enabled");
            if (pref != null)
                pref.setChecked(false);
            return false;
        } else {
            return super.onPreferenceClick(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_dropbox_sync_enabled".equals(key)) {
            // Each branch first reapplies the enabled flag to the manager. This branch syncs only
            // when enabled, linked and set to automatic.
            SyncManager.getInstance().updateCurrentManager(AppSettings.Dropbox.isSyncEnabled());
            if (AppSettings.Dropbox.isSyncEnabled() && SyncManager.getInstance().isLinked() && SyncManager.isSyncAuto()) {
                postStartAutoSync();
            }
        } else if ("pref_dropbox_sync_auto".equals(key)) {
            SyncManager.getInstance().updateCurrentManager(AppSettings.Dropbox.isSyncEnabled());
            if (AppSettings.Dropbox.isSyncEnabled() && AppSettings.Dropbox.isSyncAuto()) {
                postStartAutoSync();
            }
        } else if ("pref_backup_enabled".equals(key)) {
            SyncManager.getInstance().updateCurrentManager(AppSettings.Dropbox.isSyncEnabled());
            // Starts a sync whenever backup is enabled, whatever the sync-enabled flag says.
            if (AppSettings.Dropbox.isBackupEnabled()) {
                postStartAutoSync();
            }
        } else {
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    private void postStartAutoSync() {
        // The sync starts 200 ms after the change, on the handler's thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncManager.startAutoSync(getActivity(), 2);
            }
        }, 200);
    }

}
