/*
 * Reacts to a change of the re-locking frequency setting by replacing the map of unlock times with
 * an empty one and saving the new value. After that, no app counts as recently unlocked.
 */
package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.scan.AppLockerManager;

import java.util.HashMap;

/**
 * Change listener for the frequency of package re-locking
 */
class FrequencyChangeListener implements Preference.OnPreferenceChangeListener {

    final AppLockerSettingsActivity.SettingsFragment settingsActivity;

    FrequencyChangeListener(AppLockerSettingsActivity.SettingsFragment activity) {
        settingsActivity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The preference must deliver a String value; any other type throws ClassCastException
        // here.
        String val = (String) newValue;

        // remove all times for when apps were unlocked
        AppLockerManager.relockTimes = new HashMap<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settingsActivity.getActivity().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // The value is written and committed here, and returning true also lets the preference
        // framework accept the change.
        editor.putString("locking_frequency", val);
        editor.commit();

        return true;
    }
}
