/*
 * On a broadcast, resets app-locker state in the default shared preferences. On Android 8.0 and
 * later, it then schedules or cancels real-time scan jobs according to real_time_scan, which
 * defaults to on. Finally it restarts the app locker when app_locker_enable is set.
 */
package com.dorrevex.secureaplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dorrevex.secureaplus.util.AppUtils;

import app.scan.PackageScanner;

import app.log.Logger;

public class AutoStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean appLocker = prefs.getBoolean("app_locker_enable", false);
        boolean realTimeScan = prefs.getBoolean("real_time_scan", true);
        SharedPreferences.Editor editor = prefs.edit();
        // Drops the unlocked-apps record and zeroes sequence; commit() writes synchronously, so
        // these values are stored before any scheduling below runs.
        editor.remove("app_locker_unlocked_apps");
        editor.putInt("sequence", 0);
        editor.commit();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(realTimeScan) {
                PackageScanner.scheduleRealTimeScan(context);
            } else {
                PackageScanner.cancelJobs(context);
            }
        }

        if(appLocker) {
            Logger.log("Starting AppLockerJobScheduler");
            AppUtils.onAppLockerBroadcast(context);
        }
    }

}
