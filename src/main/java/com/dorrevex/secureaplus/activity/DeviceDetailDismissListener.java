/*
 * Closes the device detail popup dialog when its button is pressed and does nothing else.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

/**
 * Dismiss listener for popup dialog
 */
class DeviceDetailDismissListener implements DialogInterface.OnClickListener {

    final DeviceDetailActivity activity;

    DeviceDetailDismissListener(DeviceDetailActivity deviceDetailActivity) {
        activity = deviceDetailActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
