package com.dorrevex.secureaplus.activity;

/**
 * Thread to fetch all installed apps on the device
 */
class ScanTabWorkerThread extends Thread {

    final ScanTabActivity activity;

    ScanTabWorkerThread(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    @Override
    public void run() {
        activity.loadInstalledApps();

        // Apps load first, and the scan starts only if it is still active after loading.
        if (activity.scanActive) {
            activity.startScanTask();
        }
    }
}
