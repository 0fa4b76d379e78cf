/*
 * Cancels the scan when back is pressed on a scan dialog.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key listener, handles back button presses
 */
class ScanTabKeyListener implements DialogInterface.OnKeyListener {

    final ScanTabActivity activity;

    ScanTabKeyListener(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.cancelScan();
        }

        // Returning true for every key means the dialog swallows all keys, so back never dismisses
        // it directly.
        return true;
    }
}
