package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.UploadJsonResult;

/**
 * Gson decoder definition for UploadJsonResult in ScanResultActivity
 */
class ScanResultUploadRetryTask extends TypeToken<UploadJsonResult> {

    // calling activity
    final ScanResultActivity activity;

    /**
     * The decode type is UploadJsonResult, the same as ScanResultUploadTask, captured through this
     * TypeToken subclass.
     */
    ScanResultUploadRetryTask(ScanResultActivity scanResultActivity) {
        activity = scanResultActivity;
    }
}
