package com.dorrevex.secureaplus.activity;

/**
 * Reset progress on scan result view
 */
class ScanResultResetProgress implements Runnable {

    final ScanResultActivity activity;

    ScanResultResetProgress(ScanResultActivity scanResultActivity) {
        activity = scanResultActivity;
    }

    /**
     * Touches a view, so it must run on the UI thread.
     */
    @Override
    public void run() {
        // reset to 0
        activity.loadingBar.setProgress(0);
    }
}
