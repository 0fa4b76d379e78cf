/*
 * Completes a fingerprint logout once the server replies: it clears the stored token, returns to
 * the login screen and closes this activity.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;

import app.scan.ServerReplyCallback;

import com.dorrevex.secureaplus.util.AppUtils;

/**
 * Callback for fingerprint logout
 */
class FingerprintLogoutListener implements ServerReplyCallback {

    final AuthorizeFingerPrintActivity activity;

    FingerprintLogoutListener(AuthorizeFingerPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResult(String response) {
        // log the user out
        AppUtils.invalidateToken(activity.getApplicationContext());

        // The content of the reply is not examined, so any reply leads to logout.
        Intent intent = new Intent(activity.context, LoginActivity.class);
        // CLEAR_TOP finishes every activity above an existing LoginActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // The dialog is dismissed before finish() so it does not outlive the activity.
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
