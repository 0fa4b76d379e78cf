/*
 * Handles the auto-upload switch in the settings screen: it stores the new value under
 * "auto_upload", adds one log entry whose code depends on whether the stored value is now on or
 * off, and recreates the hosting activity so the screen is rebuilt.
 */
package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.home.ui.HomeFragment;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;

class AutoUploadListener implements Preference.OnPreferenceChangeListener {
        final SettingsActivity.SettingsFragment settingsFragment;

        AutoUploadListener(SettingsActivity.SettingsFragment settingsFragment) {
            this.settingsFragment = settingsFragment;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LogDatabase logDatabase = new LogDatabase(settingsFragment.getActivity());
            // The cast assumes a two-state preference whose new value arrives as a Boolean.
            boolean autoUpload = (Boolean) newValue;
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(settingsFragment.getActivity().getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("auto_upload", autoUpload);
            // commit() writes synchronously, so the read just below and the recreated activity
            // already see the new value.
            editor.commit();

            LogsInfo logsInfo;
            boolean autoUploadOn = sharedPref.getBoolean("auto_upload", false);
            if (autoUploadOn)
                logsInfo = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(5), "0024",
                        ModelConstants.EMPTY_STRINGS);
            else
                logsInfo = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(5), "0025",
                        ModelConstants.EMPTY_STRINGS);
            logDatabase.insertLog(logsInfo);
            settingsFragment.getActivity().recreate();
            // Returning true accepts the change, so the preference keeps the new value too.
            return true;
        }
    }
