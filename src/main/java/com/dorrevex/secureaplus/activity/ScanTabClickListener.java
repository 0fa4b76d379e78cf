/*
 * Cancels the running scan through the scan activity when the cancel button is clicked.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;

/**
 * Cancel scan button listener
 */
class ScanTabClickListener implements View.OnClickListener {

    final ScanTabActivity activity;

    ScanTabClickListener(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    @Override
    public void onClick(View view) {
        activity.cancelScan();
    }
}
