/*
 * When back is pressed in the dialog, cancels the scan in ScanFileActivity. Because it returns
 * true for every key, the dialog consumes all key events, including back.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ScanFileKeyListener implements DialogInterface.OnKeyListener {

    final ScanFileActivity activity;

    ScanFileKeyListener(ScanFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.cancelScan();
        }
        return true;
    }
}
