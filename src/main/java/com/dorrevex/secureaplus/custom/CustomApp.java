/*
 * Application subclass that publishes itself through a static getter, keeps the real-time scan
 * receiver and scan jobs in line with the "real_time_scan" preference, and supplies typefaces to
 * the custom widgets. onCreate stores the instance, caches the package manager and default
 * preferences, and registers itself as a preference listener. It then syncs the scan state once
 * and calls KeepAliveThread.unpackModel. Each later change to that key reruns the same sync.
 */
package com.dorrevex.secureaplus.custom;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dorrevex.secureaplus.receiver.RealTimeScanReceiver;

import app.scan.KeepAliveThread;
import app.scan.PackageScanner;

public class CustomApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PackageManager packageManager;
    private SharedPreferences preferences;
    /**
     * Assigned in onCreate, so getInstance returns null if called before the application is
     * created.
     */
    private static CustomApp instance;
    private TypefaceFactory typefaceFactory;


    public static synchronized CustomApp getInstance() {
        return instance;
    }

    private void applyRealTimeScan(boolean active) {
        if (active) {
            PackageScanner.scheduleRealTimeScan(this);
        } else {
            PackageScanner.cancelJobs(this);
        }
    }

    private void initScanner() {
        KeepAliveThread.unpackModel(this);
    }

    /**
     * Sets RealTimeScanReceiver's component state through PackageManager; DONT_KILL_APP keeps the
     * running process alive while the state changes.
     */
    private void setReceiverEnabled(boolean enable) {
        ComponentName componentName = new ComponentName(this, RealTimeScanReceiver.class);
        int status = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        int flags = PackageManager.DONT_KILL_APP;
        packageManager.setComponentEnabledSetting(componentName, status, flags);
    }

    private void syncRealTimeScan() {
        // A missing value counts as true, so real-time scanning stays on until the user turns it
        // off.
        boolean active = preferences.getBoolean("real_time_scan", true);

        setReceiverEnabled(active);

        // From API 26 (O) the scan jobs are also scheduled or cancelled; older versions only get
        // the receiver toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applyRealTimeScan(active);
        }
    }

    public Typeface getTypeface(int fontType) {

        if (null == typefaceFactory) {
            typefaceFactory = new TypefaceFactory(this);
        }

        // Maps 1 to regular, 2 to light, 3 to medium and 4 to bold; any other value, such as the
        // widgets' default of 0, falls through to regular below.
        switch (fontType) {
            case 1: {
                return typefaceFactory.getRegular();
            }

            case 2: {
                return typefaceFactory.getLight();
            }

            case 3: {
                return typefaceFactory.getMedium();
            }

            case 4: {
                return typefaceFactory.getBold();
            }
        }

        return typefaceFactory.getRegular();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        packageManager = getPackageManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        syncRealTimeScan();
        initScanner();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("real_time_scan".equals(key)) {
            syncRealTimeScan();

            preferences.getBoolean("real_time_scan", true);
        }
    }

}
