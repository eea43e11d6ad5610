/*
 * Registers a shared-preferences backup helper under the key "prefs" so that the named preferences
 * file is included in Android backup and restore; that name matches the file PreferenceManager's
 * default preferences use for the package com.teltalix.list.
 */
package com.teltalix.list.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        super.onCreate();
        addHelper("prefs", new SharedPreferencesBackupHelper(this, "com.teltalix.list_preferences"));
    }
}
