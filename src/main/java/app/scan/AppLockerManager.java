/*
 * Decides whether the app in the foreground must be locked and, if so, stops
 * AppLockerBackgroundService and opens a pattern or PIN screen. checkAppLock takes the foreground
 * package from recent usage stats. It reads the secured set, the unlocked set and the last
 * unlocked package from default preferences, then applies one of three rules chosen by the
 * locking-frequency setting. The static maps unlockedApps and relockTimes keep per-package state
 * between checks in the same process. scheduleLockerJob and cancelLockerJob add and remove job
 * 2000, which runs the background service, and jobScheduled records which of them ran last.
 */
package app.scan;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.PatternActivity;
import com.dorrevex.secureaplus.activity.PinActivity;
import com.dorrevex.secureaplus.service.AppLockerBackgroundService;
import com.dorrevex.secureaplus.util.AppUtils;

import timber.log.Timber;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class AppLockerManager extends Thread {

    /**
     * Maps a package to the SystemClock.elapsedRealtime() value after which it locks again; it is
     * only written and read in the last locking-frequency branch.
     */
    public static HashMap<String, Long> relockTimes = new HashMap<>();
    /**
     * Maps a package to whether it counts as unlocked; in the last branch a missing or true entry
     * means no prompt is shown.
     */
    public static HashMap<String, Boolean> unlockedApps = new HashMap<>();
    public static boolean jobScheduled = false;

    @TargetApi(Build.VERSION_CODES.O)
    public static void cancelLockerJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // only the locker job: the real-time scan and model update jobs keep running
        jobScheduler.cancel(2000);
        // Reflects only what this class last did; it is not read back from the scheduler.
        jobScheduled = false;
    }

    /**
     * Chooses the screen from "app_locker_opt": 1 opens PatternActivity, 2 opens PinActivity, and
     * 0 or any other value shows nothing. The extras tell the screen which package it unlocks.
     */
    private static void showUnlockScreen(Context context, String foregroundPackage) {
        Intent i;
        int unlockMethod = PreferenceManager.getDefaultSharedPreferences(context).getInt("app_locker_opt", 0);
        switch (unlockMethod) {
            case 0:
                return;
            case 1: //Pattern
                i = new Intent(context, PatternActivity.class);
                break;
            case 2: //Pin
                i = new Intent(context, PinActivity.class);
                break;
            default:
                return;
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity; the other
        // flags keep the lock screen out of recents and without transition.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        i.putExtra("unlock_app", true);
        i.putExtra("unlock_app_name", foregroundPackage);

        context.startActivity(i);
    }

    /**
     * Runs one lock check. It returns at once when the foreground package is unknown, which
     * happens without usage-stats permission or without a recent foreground event.
     */
    public static void checkAppLock(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent = null;

        String foregroundPackage = getForegroundPackage(context);
        if (foregroundPackage == null) {
            return;
        }
        Set<String> securedApps = prefs.getStringSet("app_locker_app", new HashSet<String>());
        String lastOpenedPackage = prefs.getString("app_locker_last_unlock", null);
        Set<String> openedApps = prefs.getStringSet("app_locker_unlocked_apps", new HashSet<String>());
        String lockFreq = prefs.getString("locking_frequency", context.getText(R.string.settings_locking_freq_switch_screen).toString());
        // Restart mode drops any stored last unlock and marks the app locked, so only membership
        // in app_locker_unlocked_apps spares a secured app from a prompt on every check.
        if (lockFreq.equals(context.getText(R.string.settings_locking_freq_restart).toString())) {
            unlockedApps.put(foregroundPackage, false);
            if (lastOpenedPackage != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("app_locker_last_unlock");
                editor.commit();
            }
            if (!securedApps.contains(foregroundPackage))
                return;
            if (!openedApps.contains(foregroundPackage)) {
                unlockedApps.put(foregroundPackage, false);
                intent = new Intent(context, AppLockerBackgroundService.class);
                context.stopService(intent);
                showUnlockScreen(context, foregroundPackage);
            }
        } else if (lockFreq.equals(context.getText(R.string.settings_locking_freq_switch_screen).toString())) {
            // Switch-screen mode: moving to a different package, other than this app itself or the
            // package installer, relocks the last unlocked app and forgets it.
            if (lastOpenedPackage != null && !"com.dorrevex.secureaplus".equals(foregroundPackage) && !lastOpenedPackage.equals(foregroundPackage) && !foregroundPackage.equals("com.google.android.packageinstaller")) {
                unlockedApps.put(lastOpenedPackage, false);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("app_locker_last_unlock");
                editor.commit();
            }
            // The local lastOpenedPackage still holds the value read before the removal. For
            // example, with last unlocked A: foreground A shows nothing, while a secured
            // foreground B is prompted.
            if (lastOpenedPackage == null || (!lastOpenedPackage.equals(foregroundPackage))) {
                if (!securedApps.contains(foregroundPackage))
                    return;
                intent = new Intent(context, AppLockerBackgroundService.class);
                context.stopService(intent);
                showUnlockScreen(context, foregroundPackage);
            }
        } else {
            // Any other frequency value: leaving an unlocked app starts a five-minute grace
            // window. For example, leaving at elapsed 100000 ms sets the relock time to 400000 ms.
            if (lastOpenedPackage != null && !"com.dorrevex.secureaplus".equals(foregroundPackage) && !lastOpenedPackage.equals(foregroundPackage) && !foregroundPackage.equals("com.google.android.packageinstaller")) {
                SharedPreferences.Editor editor = prefs.edit();
                // the stored last unlock outlives this map when the process is restarted
                if (Boolean.TRUE.equals(unlockedApps.get(lastOpenedPackage))) {
                    unlockedApps.put(lastOpenedPackage, false);
                    relockTimes.put(lastOpenedPackage, SystemClock.elapsedRealtime() + (5 * 60 * 1000));
                }
                editor.remove("app_locker_last_unlock");
                editor.commit();
            }
            if (!securedApps.contains(foregroundPackage)) {
                return;
            } else if (!openedApps.contains(foregroundPackage)) {
                intent = new Intent(context, AppLockerBackgroundService.class);
                context.stopService(intent);
                showUnlockScreen(context, foregroundPackage);
            } else {
                // The app is recorded as last unlocked, then prompted only if it is marked locked
                // and it either has no relock time or that time has passed. With a relock time of
                // 400000, a check at 350000 shows nothing and a check at 450000 prompts.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("app_locker_last_unlock", foregroundPackage);
                editor.commit();
                if (unlockedApps.get(foregroundPackage) == null || unlockedApps.get(foregroundPackage))
                    return;
                if (relockTimes.get(foregroundPackage) != null) {
                    if (SystemClock.elapsedRealtime() > relockTimes.get(foregroundPackage)) {
                        intent = new Intent(context, AppLockerBackgroundService.class);
                        context.stopService(intent);
                        showUnlockScreen(context, foregroundPackage);
                    }
                } else {
                    intent = new Intent(context, AppLockerBackgroundService.class);
                    context.stopService(intent);
                    showUnlockScreen(context, foregroundPackage);
                }
            }
        }
    }

    /**
     * Only schedules when "app_locker_enable" is true. The job runs 0.5 to 2 seconds from now and
     * persists across reboots, and scheduling the same id again replaces a pending job.
     */
    public static void scheduleLockerJob(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_locker_enable", false)) {
            ComponentName serviceName = new ComponentName(context, AppLockerBackgroundService.class);
            JobInfo.Builder jBuilder = new JobInfo.Builder(2000, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setMinimumLatency(500)
                    .setOverrideDeadline(2 * 1000)
                    .setPersisted(true)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jBuilder.build());

            jobScheduled = true;
        }
    }

    /**
     * Returns the package with the latest last-used time in the past 10 seconds, but only if the
     * same window holds a MOVE_TO_FOREGROUND event for it; otherwise it returns null.
     */
    private static String getForegroundPackage(Context context) {
        String packageName;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!AppUtils.hasUsageStatsPermission(context)) {
                Timber.i("No permission to usage stats");
                return null;
            }
            // Only the last 10 seconds of usage are considered
            long ts = System.currentTimeMillis();
            // "usagestats" is the service name also held by Context.USAGE_STATS_SERVICE.
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - 10000, ts);
            UsageEvents usageEvents = usm.queryEvents(ts - 10000, ts);
            if (appList != null && appList.size() > 0) {
                // Stats with equal last-used times overwrite each other here, keeping the one
                // later in the list.
                TreeMap<Long, UsageStats> statsByLastUse = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!statsByLastUse.isEmpty()) {
                    packageName = statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();
                    while (usageEvents.hasNextEvent()) {
                        UsageEvents.Event e = new UsageEvents.Event();
                        usageEvents.getNextEvent(e);
                        if (e.getPackageName().equals(packageName) && e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            return packageName;
                        }
                    }
                }
            }
            packageName = null;
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Before Lollipop, takes the process name of the first entry in the running process
            // list.
            packageName = am.getRunningAppProcesses().get(0).processName;
        }
        return packageName;
    }
}
