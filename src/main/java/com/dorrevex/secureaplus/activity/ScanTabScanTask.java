/*
 * Captures the ScanJsonResult type as a TypeToken so Gson can decode scan replies for the scan tab
 * activity.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.ScanJsonResult;

/**
 * Gson decode block for ScanTabActivity
 */
class ScanTabScanTask extends TypeToken<ScanJsonResult> {

    // calling activity
    final ScanTabActivity activity;

    ScanTabScanTask(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }
}
