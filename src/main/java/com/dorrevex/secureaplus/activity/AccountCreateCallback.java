/*
 * Relays the server's reply to the Facebook account creation request back to the create-account
 * activity, reaching that activity through the chain of parent callbacks.
 */
package com.dorrevex.secureaplus.activity;

import app.scan.ServerReplyCallback;

/**
 * Callback for the facebook account creation request
 */
class AccountCreateCallback implements ServerReplyCallback {

    final FacebookProfileCallback parent;

    AccountCreateCallback(FacebookProfileCallback facebookProfileCallback) {
        parent = facebookProfileCallback;
    }

    @Override
    public void onScanResult(String response) {
        // parent.parent.activity climbs from FacebookProfileCallback to FacebookLoginCallback and
        // then to its CreateAccountActivity.
        parent.parent.activity.handleResponse(response, true);
    }
}
