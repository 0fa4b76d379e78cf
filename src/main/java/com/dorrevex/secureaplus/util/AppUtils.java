/*
 * Static helpers for an Android app: reading total memory, formatting byte counts, showing alerts
 * and notifications, checking usage-stats access and clearing stored sign-in data. Most UI helpers
 * call isDarkTheme, which reads the "theme_dark" boolean from the default SharedPreferences, so
 * that single flag switches the activity theme, dialog styles, divider and colour resources
 * together. The notification helpers read "notification_vibrate" on every call instead of caching
 * it. The class keeps no state of its own.
 */
package com.dorrevex.secureaplus.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.dorrevex.secureaplus.R;

import app.log.Logger;
import e.d.a.dialog.LoadingDialog;
import app.scan.AppLockerManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    // Returns the last number on the first line of /proc/meminfo (kB) converted to MB, or "" on I/O failure.
    public static String readTotalMemory() {
        RandomAccessFile reader = null;
        String totalMemory = "";
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            // The loop keeps only the last run of digits, so a first line such as "MemTotal:
            // 3951268 kB" yields 3951268, which becomes 3951268 / 1024 ≈ 3858.66 and is rounded to
            // "3859".
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(line);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            // When the line has no digits, value stays "" and parseDouble throws
            // NumberFormatException, which the IOException handler does not catch, so it reaches
            // the caller.
            double total_ram = Double.parseDouble(value);
            double result = total_ram/1024.0;
            totalMemory = String.valueOf(Math.round(result));

        } catch (IOException e) {
            Logger.error(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }
            }
        }
        return totalMemory;
    }



    /**
     * Divides by 1024 at most twice with integer division, so anything larger stays in MB: 1536
     * gives "1KB", 5368709120 gives "5,120MB", and 999 gives "999" with no suffix and no space.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas are inserted from the right, so each insertion lands to the left of the positions
        // still to be visited: "1234567" becomes "1234,567", then "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }


    /**
     * Logs the resolved message, then shows a cancelable dialog at once, using the themed builder
     * from createAlertDialogBuilder.
     */
    public static void showAlert(Context c, int alertRes) {
        Logger.debug(c.getString(alertRes));
        AlertDialog.Builder builder = createAlertDialogBuilder(c);
        builder.setCancelable(true);
        builder.setMessage(alertRes);
        builder.create().show();
    }


    /**
     * Posting again with the same id replaces the existing notification, so callers can call this
     * repeatedly with a rising progress value; when indeterminate is true, max and progress don't
     * set a fixed bar position.
     */
    public static void showProgressNotification(Context context, int id, String content, int max, int progress, boolean indeterminate, PendingIntent notificationPendingIntent) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"channel_secureaplus");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean vibrateChecked = sharedPref.getBoolean("notification_vibrate", false);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.secureaplus_logo_notif_large);
        mBuilder.setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(context.getText(R.string.app_name));
        mBuilder.setContentText(content);
        mBuilder.setLargeIcon(icon);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        mBuilder.setSmallIcon(R.drawable.secureaplus_logo_notif);
        mBuilder.setProgress(max, progress, indeterminate);

        // Vibration is added only when the preference is on; otherwise no defaults are set on the
        // builder.
        if (vibrateChecked) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }
        if (notificationPendingIntent != null)
            mBuilder.setContentIntent(notificationPendingIntent);
        notificationManager.notify(
                id,
                mBuilder.build());
    }


    /**
     * Repeats the builder setup of showProgressNotification without a progress bar, so any change
     * to the channel, icons or colour must be made in both methods.
     */
    public static void showNotification(Context context, int id, String content, PendingIntent notificationPendingIntent) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"channel_secureaplus");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean vibrateChecked = sharedPref.getBoolean("notification_vibrate", false);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.secureaplus_logo_notif_large);
        // Auto-cancel dismisses the notification when tapped, which matters only if a content
        // intent was attached below.
        mBuilder.setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(context.getText(R.string.app_name));
        mBuilder.setContentText(content);
        mBuilder.setLargeIcon(icon);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        mBuilder.setSmallIcon(R.drawable.secureaplus_logo_notif);


        if (vibrateChecked) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }
        if (notificationPendingIntent != null)
            mBuilder.setContentIntent(notificationPendingIntent);
        notificationManager.notify(id,
                mBuilder.build());
    }

    public static void showAlert(Context context, String alertMsg) {
        Logger.debug(alertMsg);
        AlertDialog.Builder builder = createAlertDialogBuilder(context);
        builder.setCancelable(true);
        builder.setMessage(alertMsg);
        builder.create().show();
    }


    // True when the version name has more than three dot-separated parts.
    public static boolean hasLongVersionName(Activity activity) {
        try {
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            String[] array = versionName.split("\\.");
            if(array.length>3){
                return true;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }


    public static boolean hasUsageStatsPermission(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted; every other mode, and a failed lookup of this
            // app's own package, returns false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            if(mode == AppOpsManager.MODE_ALLOWED){
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }


    public static LoadingDialog createLoadingDialog(Activity a){
        if (isDarkTheme(a)) {
            return new LoadingDialog(a, R.style.LoadingDialogDark);
        } else{
            return new LoadingDialog(a, R.style.LoadingDialog);
        }
    }

    public static String getAndroidId(Context c){
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns a colour resource id, not a colour value, so the caller must resolve it through the
     * resources; getTextColor and getDividerDrawable also return resource ids.
     */
    public static int getThemeIconColor(Activity c) {
        if (isDarkTheme(c)){
            return R.color.colorDarkThemeIcon;
        } else{
            return R.color.colorAccent2;
        }
    }

    public static void invalidateToken(Context c) {
        Logger.debug("invalidateToken");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The token and photo id are always removed, while the name and username are removed only
        // when "pref_fingerprint" is false.
        editor.remove("auth_token");
        editor.remove("photo_id");
        if (!sharedPref.getBoolean("pref_fingerprint", false)) {
            editor.remove("full_name");
            editor.remove("username");
        }
        // commit() writes synchronously, so the preferences are already cleared before the Graph
        // request below is queued.
        editor.commit();
        // The Graph DELETE on /me/permissions/ is sent only when AccessToken.getCurrentAccessToken() is non-null.
        if (AccessToken.getCurrentAccessToken() != null) {
            // The DELETE runs asynchronously and returns at once, and its result goes to
            // LogoutCallback.
            new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/me/permissions/", null,
                    HttpMethod.DELETE, new LogoutCallback()).executeAsync();
        }
    }

    public static int getTextColor(Activity c) {
        if (isDarkTheme(c)){
            return R.color.colorTextDarkTheme;
        } else{
            return R.color.colorTextLightBg;
        }
    }

    /**
     * Defaults to false, so the light styles apply until "theme_dark" is set.
     */
    public static boolean isDarkTheme(Context c){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("theme_dark", false);
    }

    /**
     * setTheme has to run before the activity inflates its views, so this must be called before
     * setContentView to take effect.
     */
    public static void applyTheme(Activity myActivity) {
        if (isDarkTheme(myActivity)) {
            myActivity.setTheme(R.style.AppThemeDark);
        } else{
            myActivity.setTheme(R.style.AppTheme);
        }
    }

    public static void onAppLockerBroadcast(Context context) {
        Logger.info("AppLocker broadcast received");
        // Schedules the job only while AppLockerManager.jobScheduled is false, so repeated
        // broadcasts do nothing while that flag stays set.
        if (!AppLockerManager.jobScheduled){
            Logger.info("AppLocker broadcast running");
            AppLockerManager.scheduleLockerJob(context);
        }
    }


    /**
     * Both showAlert overloads build their dialogs here, so dialog styling changes in one place.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context c) {
        AlertDialog.Builder builder;
        if (isDarkTheme(c)){
            builder = new AlertDialog.Builder(c, R.style.MyAlertDialogDarkStyle);
        } else{
            builder = new AlertDialog.Builder(c, R.style.MyAlertDialogStyle);
        }
        return builder;
    }

    public static int getDividerDrawable(Context myActivity) {
        if (isDarkTheme(myActivity)){
            return R.drawable.line_divider_dark;
        } else{
            return R.drawable.line_divider;
        }
    }

    /**
     * Returns the dialog unconfigured and unshown, and the caller sets the message and shows it.
     */
    public static ProgressDialog createProgressDialog(Context c) {
        ProgressDialog mProgress;
        if (isDarkTheme(c)) {
            mProgress = new ProgressDialog(c, R.style.MyProgressDialogDark);
        } else {
            mProgress = new ProgressDialog(c, R.style.MyProgressDialog);
        }
        return mProgress;
    }

}
