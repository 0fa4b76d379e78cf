package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.EngineInfo;

import java.util.ArrayList;

/**
 * Gson type of the engine list that the last scan saved.
 */
class PreviousEngineInfoLoader extends TypeToken<ArrayList<EngineInfo>> {
    final PreviousScanResult scanResult;

    PreviousEngineInfoLoader(PreviousScanResult scanResult) {
        this.scanResult = scanResult;
    }
}
