/*
 * Opens the login screen from a scan result dialog button.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog to redirect user to login activity
 */
class ScanResultLoginClickListener implements DialogInterface.OnClickListener {

    final ScanResultActivity activity;

    ScanResultLoginClickListener(ScanResultActivity scanActivity) {
        activity = scanActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        // No flags are set and the scan result activity is not finished, so it stays beneath the
        // login screen.
        activity.startActivity(loginIntent);
    }
}
