/*
 * Passes the server's reply to the fingerprint authorization request straight to the authorize
 * activity's response handler, flagged with true.
 */
package com.dorrevex.secureaplus.activity;

import app.scan.ServerReplyCallback;

/**
 * Callback for fingerprint authorization
 */
class FingerprintAuthorizeListener implements ServerReplyCallback {

    // calling authorize activity
    final AuthorizeFingerPrintActivity activity;

    FingerprintAuthorizeListener(AuthorizeFingerPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResult(String response) {
        activity.handleResponse(response, true);
    }
}
