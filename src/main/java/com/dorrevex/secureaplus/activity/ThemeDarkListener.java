/*
 * Saves the dark-theme switch under "theme_dark", raises the "reload_main" flag in the same edit,
 * and recreates the settings activity so it is rebuilt with the new setting.
 */
package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

    class ThemeDarkListener implements Preference.OnPreferenceChangeListener {
        final SettingsActivity.SettingsFragment settingsFragment;
        ThemeDarkListener(SettingsActivity.SettingsFragment settingsFragment) {
            this.settingsFragment = settingsFragment;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isThemeDark = (Boolean) newValue;
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(settingsFragment.getActivity().getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("theme_dark", isThemeDark);
            editor.putBoolean("reload_main", true);
            // commit() is synchronous, so both values are written before recreate rebuilds the
            // activity.
            editor.commit();
            settingsFragment.getActivity().recreate();
            // Returning true accepts the change, so the preference keeps the new value too.
            return true;
        }
    }
