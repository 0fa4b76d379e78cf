package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Gson type of the local engine's results that the last scan saved.
 */
class PreviousScanMapLoader extends TypeToken<HashMap<String, String>> {
    final PreviousScanResult scanResult;

    PreviousScanMapLoader(PreviousScanResult scanResult) {
        this.scanResult = scanResult;
    }
}
