/*
 * Handles the real-time scan switch in settings: it saves the new value under "real_time_scan",
 * adds one log entry whose code depends on whether the saved value is now on or off, and recreates
 * the hosting activity so the screen is rebuilt.
 */
package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.home.ui.HomeFragment;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;

    class RealTimeScanListener implements Preference.OnPreferenceChangeListener {
        final SettingsActivity.SettingsFragment settingsFragment;

        RealTimeScanListener(SettingsActivity.SettingsFragment settingsFragment) {
            this.settingsFragment = settingsFragment;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LogDatabase logDatabase = new LogDatabase(settingsFragment.getActivity());
            // The cast assumes a two-state preference whose new value arrives as a Boolean.
            boolean realTimeScan = (Boolean) newValue;
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(settingsFragment.getActivity().getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("real_time_scan", realTimeScan);
            // commit() writes synchronously, so reading the key back just below returns the value
            // just stored.
            editor.commit();

            LogsInfo logEntry;
            boolean isRealTimeScan = sharedPref.getBoolean("real_time_scan", false);
            if (isRealTimeScan)
                logEntry = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(5), "0027",
                        ModelConstants.EMPTY_STRINGS);
            else
                logEntry = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(5), "0028",
                        ModelConstants.EMPTY_STRINGS);
            logDatabase.insertLog(logEntry);
            settingsFragment.getActivity().recreate();
            // Returning true accepts the change, so the preference keeps it as well.
            return true;
        }
    }
