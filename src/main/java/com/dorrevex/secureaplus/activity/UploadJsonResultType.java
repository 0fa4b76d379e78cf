/*
 * Subclassing TypeToken records UploadJsonResult as a runtime Type that Gson can deserialize JSON
 * into.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.UploadJsonResult;

class UploadJsonResultType extends TypeToken<UploadJsonResult> {

    final ScanTabActivity scanTabActivity;

    UploadJsonResultType(ScanTabActivity scanTabActivity) {
        this.scanTabActivity = scanTabActivity;
    }
}
