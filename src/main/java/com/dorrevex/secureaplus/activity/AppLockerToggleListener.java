package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

class AppLockerToggleListener implements CompoundButton.OnCheckedChangeListener {

    final AppLockerActivity activity;

    AppLockerToggleListener(AppLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {

        // Check if this is automatically invoked due to other reasons.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext());
        // AppLockerConfirmListener sets skipNextToggle just before checking the switch in code, so
        // that one change is skipped and the flag reset. Otherwise setAppLockEnabled runs only
        // when the switch differs from the stored app_locker_enable.
        if (!activity.skipNextToggle) {
            if (activity.enableSwitch.isChecked() != sharedPref.getBoolean(
                    "app_locker_enable", false)) {
                activity.setAppLockEnabled(isChecked);
            }
        } else {
            activity.skipNextToggle = false;
        }
    }
}
