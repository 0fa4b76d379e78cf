package com.dorrevex.secureaplus.activity;

import android.view.View;

/**
 * Scan Result view click listener that cancels and finishes the activity
 */
class ScanResultCloseListener implements View.OnClickListener {

    final ScanResultActivity activity;

    ScanResultCloseListener(ScanResultActivity scanResultActivity) {
        activity = scanResultActivity;
    }

    @Override
    public void onClick(View view) {
        // Any click on this view cancels and closes the scan result screen.
        activity.cancelAndFinish();
    }
}
