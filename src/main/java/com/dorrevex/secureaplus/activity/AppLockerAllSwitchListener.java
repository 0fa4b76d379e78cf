/*
 * Applies the lock-all switch of AppLockerActivity to every app in its appInfos list. Checking the
 * switch adds each package to the stored app_locker_app set, marks it false in
 * AppLockerManager.unlockedApps and enables its row. Unchecking removes the app_locker_app key,
 * drops the listed packages from app_locker_unlocked_apps and disables each row. Each branch shows
 * a toast and passes one LogsInfo to the LogDatabase. The adapter is refreshed at the end so the
 * rows redraw.
 */
package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.home.ui.HomeFragment;
import app.scan.AppLockerManager;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.AppLockerInfo;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;

import java.util.HashSet;
import java.util.Set;

class AppLockerAllSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final AppLockerActivity activity;

    /**
     * Receives exactly one insertLog call for each change of the switch.
     */
    final LogDatabase logger;

    AppLockerAllSwitchListener(AppLockerActivity activity, LogDatabase logger) {
        this.activity = activity;
        this.logger = logger;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Copies: a set that preferences hand out must not be changed, or the editor sees no
        // change to save.
        Set<String> lockedApps = new HashSet<>(sharedPref.getStringSet("app_locker_app", new HashSet<String>()));
        Set<String> unlockedApps = new HashSet<>(sharedPref.getStringSet("app_locker_unlocked_apps",
                new HashSet<String>()));
        SharedPreferences.Editor editor = sharedPref.edit();

        if(isChecked) {
            editor.putBoolean("app_locker_lock_all", isChecked);
            for (AppLockerInfo appInfo : activity.appInfos) {
                // A set keeps one entry per package name, so a package that is already locked is
                // never stored twice.
                if (!lockedApps.contains(appInfo.getPackageName())) {
                    lockedApps.add(appInfo.getPackageName());
                }
                // Each listed package gets false in the static unlockedApps map, whatever value it
                // held before.
                AppLockerManager.unlockedApps.put(appInfo.getPackageName(), false);
                appInfo.setEnable(true);
            }

            Toast.makeText(activity.getApplicationContext(), R.string.toast_all_app_locked,
                    Toast.LENGTH_SHORT).show();

            logger.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(7),
                    "0002", ModelConstants.EMPTY_STRINGS));

            // The set is written once, after the loop, so every addition goes into one edit; apply
            // saves in the background.
            editor.putStringSet("app_locker_app", lockedApps);
            editor.apply();
        } else {
            editor.putBoolean("app_locker_lock_all", isChecked);
            for (AppLockerInfo appInfo : activity.appInfos) {
                // Only packages listed in appInfos leave the unlocked set; any other names stored
                // there stay.
                if (unlockedApps.contains(appInfo.getPackageName())) {
                    unlockedApps.remove(appInfo.getPackageName());
                }
                appInfo.setEnable(false);
            }

            // The whole locked set is removed, not just the listed packages, so after unchecking
            // no package remains stored under app_locker_app.
            editor.remove("app_locker_app");
            editor.putStringSet("app_locker_unlocked_apps", unlockedApps);
            editor.apply();

            Toast.makeText(activity.getApplicationContext(), R.string.toast_all_app_unlocked,
                    Toast.LENGTH_SHORT).show();

            logger.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(7),
                    "0003", ModelConstants.EMPTY_STRINGS));
        }

        // Runs after both branches, once setEnable has changed the row models, so the list shows
        // the new states.
        activity.adapter.notifyDataSetChanged();
    }
}
