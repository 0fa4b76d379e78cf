/*
 * Captures UploadJsonResult as a Gson generic type, and keeps the ScanOnDemandResultActivity that
 * created it.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.UploadJsonResult;

class ScanOnDemandUploadCallback extends TypeToken<UploadJsonResult> {

    final ScanOnDemandResultActivity activity;

    ScanOnDemandUploadCallback(ScanOnDemandResultActivity activity) {
        super();
        this.activity = activity;
    }

}
