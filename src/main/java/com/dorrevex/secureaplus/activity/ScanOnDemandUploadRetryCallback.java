package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.model.UploadJsonResult;

/**
 * Keeps a reference to ScanOnDemandResultActivity and declares no members of its own.
 */
class ScanOnDemandUploadRetryCallback extends e.b.a.c.a_2<UploadJsonResult> {

    final ScanOnDemandResultActivity activity;

    ScanOnDemandUploadRetryCallback(ScanOnDemandResultActivity activity) {
        super();
        this.activity = activity;
    }

}
