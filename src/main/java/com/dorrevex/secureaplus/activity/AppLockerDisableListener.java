/*
 * Turns the app locker off when its dialog button is pressed. It deletes the locker's preference
 * keys, including the PIN and the unlocked-app set. It then disables AutoStartReceiver, hides the
 * app list in AppLockerActivity and cancels the locker job through AppLockerManager. A LogsInfo is
 * passed to the LogDatabase only when usage access is granted, and the dialog is dismissed last.
 */
package com.dorrevex.secureaplus.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import app.home.ui.HomeFragment;
import app.scan.AppLockerManager;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;
import com.dorrevex.secureaplus.receiver.AutoStartReceiver;
import com.dorrevex.secureaplus.util.AppUtils;

class AppLockerDisableListener implements DialogInterface.OnClickListener {
    final AppLockerActivity activity;

    final LogDatabase logger;

    AppLockerDisableListener(AppLockerActivity activity, LogDatabase logger) {
        this.activity = activity;
        this.logger = logger;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // The keys are removed rather than set to false, so later reads fall back to their
        // defaults. commit saves them synchronously before the steps below run.
        editor.remove("app_locker_pin");
        editor.remove("app_locker_enable");
        editor.remove("app_locker_opt");
        editor.remove("app_locker_last_unlock");
        editor.remove("app_locker_unlocked_apps");
        editor.commit();
        ComponentName componentName = new ComponentName(activity.getApplicationContext(),
                AutoStartReceiver.class);
        // DONT_KILL_APP keeps the app's process running while the receiver component is disabled.
        activity.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // INVISIBLE hides the list but, unlike GONE, keeps its space in the layout.
        activity.appListLayout.setVisibility(View.INVISIBLE);
        AppLockerManager.cancelLockerJob(activity.getApplicationContext());
        boolean usageAccessGranted = AppUtils.hasUsageStatsPermission(activity.getApplicationContext());
        if (usageAccessGranted) {
            logger.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(7),
                    "0001", ModelConstants.EMPTY_STRINGS));
        }
        dialog.dismiss();
    }
}
