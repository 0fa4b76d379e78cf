package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.model.UploadJsonResult;

/**
 * Keeps a reference to ScanFileActivity and declares no members of its own.
 */
class ScanFileUploadCallback extends e.b.a.c.a_2<UploadJsonResult> {

    final ScanFileActivity activity;

    ScanFileUploadCallback(ScanFileActivity activity) {
        super();
        this.activity = activity;
    }

}
