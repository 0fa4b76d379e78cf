/*
 * Captures UploadJsonResult as a generic type through Gson's TypeToken, and holds the
 * ScanFileActivity it was created with.
 */
package com.dorrevex.secureaplus.activity;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.UploadJsonResult;

class ScanFileUploadCallback extends TypeToken<UploadJsonResult> {

    final ScanFileActivity activity;

    ScanFileUploadCallback(ScanFileActivity activity) {
        super();
        this.activity = activity;
    }

}
