/*
 * Forwards the server's reply to the deactivate-device request to the device detail activity,
 * which it reaches through the click listener that sent the request.
 */
package com.dorrevex.secureaplus.activity;

import app.scan.ServerReplyCallback;

/**
 * Callback for deactivate device
 */
class DeviceDeactivateCallback implements ServerReplyCallback {

    final DeviceDeactivateClickListener parent;

    DeviceDeactivateCallback(DeviceDeactivateClickListener deviceDeactivateClickListener) {
        parent = deviceDeactivateClickListener;
    }

    @Override
    public void onScanResult(String result) {
        // The raw reply string is passed on without being parsed.
        parent.activity.handleDeactivateResponse(result);
    }
}
