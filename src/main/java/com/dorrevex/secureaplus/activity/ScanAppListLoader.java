/*
 * Subclassing Gson's TypeToken captures the full generic type ArrayList<ScanAppInfo>, which Gson
 * needs to read JSON into a typed list.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.ScanAppInfo;

import java.util.ArrayList;

class ScanAppListLoader extends TypeToken<ArrayList<ScanAppInfo>> {
    final PreviousScanResult scanResult;

    ScanAppListLoader(PreviousScanResult scanResult) {
        this.scanResult = scanResult;
    }
}
