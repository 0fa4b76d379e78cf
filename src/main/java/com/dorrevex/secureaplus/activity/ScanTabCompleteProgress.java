/*
 * Sets the scan activity's progress bar to 100 when run, marking the scan as complete.
 */
package com.dorrevex.secureaplus.activity;

/**
 * Progress completion runnable
 */
class ScanTabCompleteProgress implements Runnable {

    final ScanTabActivity activity;

    ScanTabCompleteProgress(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    @Override
    public void run() {
        activity.progressBar.setProgress(100);
    }
}
