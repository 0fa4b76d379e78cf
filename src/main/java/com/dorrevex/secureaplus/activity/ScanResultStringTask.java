/*
 * Subclassing TypeToken keeps the generic type ArrayList<String> at runtime, so Gson can decode
 * JSON string arrays for the scan result activity.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson decoder block for ScanResultActivity
 */
class ScanResultStringTask extends TypeToken<ArrayList<String>> {

    // calling activity
    final ScanResultActivity activity;

    ScanResultStringTask(ScanResultActivity activity) {
        this.activity = activity;
    }
}
