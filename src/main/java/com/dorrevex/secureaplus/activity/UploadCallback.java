package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.model.UploadJsonResult;

class UploadCallback extends e.b.a.c.a_2<UploadJsonResult> {

    /**
     * The owning activity, fixed at construction because the field is final.
     */
    final ScanTabActivity scanTabActivity;

    UploadCallback(ScanTabActivity scanTabActivity) {
        this.scanTabActivity = scanTabActivity;
    }
}
