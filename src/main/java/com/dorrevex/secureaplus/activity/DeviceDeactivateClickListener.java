/*
 * When the dialog is confirmed, sends a deactivate-device request for the activity's device and
 * routes the reply through DeviceDeactivateCallback.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

import app.scan.ScanRequestTask;

import com.dorrevex.secureaplus.util.ApiRequests;

/**
 * Dialog click listener that sends the deactivate device request
 */
class DeviceDeactivateClickListener implements DialogInterface.OnClickListener {

    final DeviceDetailActivity activity;

    DeviceDeactivateClickListener(DeviceDetailActivity deviceDetailActivity) {
        activity = deviceDetailActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url = "https://portal.example/portal/api/deactivateDevice";
        // The payload uses the activity's auth token and both machine ids as they stand at click
        // time; the fourth argument is null.
        String reqPayload = ApiRequests.buildDeviceRequest(activity.authToken, activity.prefMachineId, activity.machineId, null);
        ScanRequestTask requestTask = new ScanRequestTask(new DeviceDeactivateCallback(this), url,
                reqPayload);
        // Runs asynchronously, and the reply arrives later through DeviceDeactivateCallback.
        requestTask.execute();
    }
}
