/*
 * When its settings preference is clicked, opens PatternActivity with change_pin set to true. It
 * is started for a result with request code 2 from the fragment's host activity, so that activity
 * receives the result. Returning true marks the click as handled.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.preference.Preference;

class AppLockerPatternClickListener implements Preference.OnPreferenceClickListener {

    final AppLockerSettingsActivity.SettingsFragment activity;

    AppLockerPatternClickListener(AppLockerSettingsActivity.SettingsFragment fragment) {
        this.activity = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(activity.getActivity(), PatternActivity.class);
        intent.putExtra("change_pin", true);
        activity.getActivity().startActivityForResult(intent, 2);
        return true;
    }
}
