/*
 * Takes the package name from a package broadcast's data URI and scans that package through
 * PackageScanner, unless real_time_scan has been switched off (it defaults to on).
 */
package com.dorrevex.secureaplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.scan.PackageScanner;

import app.log.Logger;

public class RealTimeScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("onReceive");
        // For a package URI, the scheme-specific part is the bare package name; an intent without
        // data throws here.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean("real_time_scan", true);
        if(enabled)
            PackageScanner.scanPackage(context, packageName);
    }

}
