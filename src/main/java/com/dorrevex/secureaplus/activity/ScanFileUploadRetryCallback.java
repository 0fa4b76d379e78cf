package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.model.UploadJsonResult;

/**
 * Keeps a reference to ScanFileActivity and declares no members of its own.
 */
class ScanFileUploadRetryCallback extends e.b.a.c.a_2<UploadJsonResult> {

    final ScanFileActivity activity;

    ScanFileUploadRetryCallback(ScanFileActivity activity) {
        super();
        this.activity = activity;
    }

}
