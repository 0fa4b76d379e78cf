package com.dorrevex.secureaplus.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Junk files are cleared only when write storage permission is granted already. Otherwise
 * permission is requested first.
 */
class JunkFilesPermissionListener implements View.OnClickListener {

    final JunkFilesActivity activity;
    final Activity hostActivity;

    JunkFilesPermissionListener(JunkFilesActivity junkFilesActivity, Activity callingActivity) {
        activity = junkFilesActivity;
        hostActivity = callingActivity;
    }

    @Override
    public void onClick(View v) {
        // make sure permissions are enabled for scanning junk
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request code 1 identifies this request in the permission result callback. This click
            // does not clear anything.
            ActivityCompat.requestPermissions(hostActivity,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);

        } else {
            // permissions already granted, clear the junk files
            activity.clearJunkFiles();
        }
    }
}
