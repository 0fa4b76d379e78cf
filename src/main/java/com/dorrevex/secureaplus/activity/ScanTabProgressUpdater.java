/*
 * Sets the scan progress bar to the share of completed uploads, as a percentage.
 */
package com.dorrevex.secureaplus.activity;

/**
 * Progress update for scan activity
 */
class ScanTabProgressUpdater implements Runnable {

    final ScanTabActivity activity;

    ScanTabProgressUpdater(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    @Override
    public void run() {
        // Integer division truncates: 3 of 8 done gives 300 / 8 = 37. totalUploads must be
        // nonzero.
        activity.progressBar.setProgress((activity.getCompletedCount() * 100) / activity.totalUploads);
    }
}
