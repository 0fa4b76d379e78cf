package com.dorrevex.secureaplus.activity;

import android.os.AsyncTask;

import app.log.Logger;
import app.scan.AppLabelScanTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits on the thread pool for the local scan of ScanResultActivity's upload, so the main thread
 * never blocks on it, then hands its results to the activity.
 */
class ScanResultLocalScanWait extends AsyncTask<Void, Void, Map<String, String>> {

    final ScanResultActivity activity;
    final AppLabelScanTask localScan;

    ScanResultLocalScanWait(ScanResultActivity scanResultActivity, AppLabelScanTask localScanTask) {
        activity = scanResultActivity;
        localScan = localScanTask;
    }

    @Override
    protected Map<String, String> doInBackground(Void... voids) {
        try {
            // Waits up to 900000 ms (15 minutes). On timeout, interruption or failure the map is
            // empty, and only the remote verdict is shown.
            return localScan.get(900000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Logger.logException(e);
            return new HashMap<>();
        }
    }

    @Override
    protected void onPostExecute(Map<String, String> fileToNameMap) {
        activity.showLocalResult(fileToNameMap);
    }
}
