/*
 * Sets the scan activity's progress bar back to 0 when run.
 */
package com.dorrevex.secureaplus.activity;

/**
 * Reset progress bar
 */
class ScanTabResetProgress implements Runnable {

    final ScanTabActivity activity;

    ScanTabResetProgress(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    @Override
    public void run() {
        activity.progressBar.setProgress(0);
    }
}
