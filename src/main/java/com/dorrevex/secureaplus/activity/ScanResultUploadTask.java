/*
 * Captures the UploadJsonResult type as a TypeToken so Gson can decode upload replies for the scan
 * result activity.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.UploadJsonResult;

/**
 * Gson decoder definition for ScanResultActivity
 */
class ScanResultUploadTask extends TypeToken<UploadJsonResult> {

    // calling activity
    final ScanResultActivity activity;

    ScanResultUploadTask(ScanResultActivity scanResultActivity) {
        activity = scanResultActivity;
    }
}
