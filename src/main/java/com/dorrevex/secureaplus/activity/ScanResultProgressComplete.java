/*
 * Fills the scan result loading bar by setting its progress to 100 when run.
 */
package com.dorrevex.secureaplus.activity;

/**
 * ScanResultProgress update for show completion
 */
class ScanResultProgressComplete implements Runnable {

    final ScanResultActivity activity;

    ScanResultProgressComplete(ScanResultActivity scanResultActivity) {
        activity = scanResultActivity;
    }

    @Override
    public void run() {
        // set to 100%
        activity.loadingBar.setProgress(100);
    }
}
