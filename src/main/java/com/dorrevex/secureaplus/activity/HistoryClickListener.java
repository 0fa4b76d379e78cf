/*
 * Opens the clear-logs confirmation from the settings screen when its preference is tapped,
 * passing null for both the log list and the adapter, and returns true so the click counts as
 * handled.
 */
package com.dorrevex.secureaplus.activity;

import android.preference.Preference;

    class HistoryClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity.SettingsFragment settingsFragment;

        HistoryClickListener(SettingsActivity.SettingsFragment settingsFragment) {
            this.settingsFragment = settingsFragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            HistoryActivity.showClearLogsDialog(settingsFragment.getActivity(), null, null);
            return true;
        }
    }
