/*
 * Makes the back key on the scan result dialog cancel and finish the activity.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener for scanresult view
 */
class ScanResultKeyListener implements DialogInterface.OnKeyListener {

    final ScanResultActivity activity;

    ScanResultKeyListener(ScanResultActivity scanActivity) {
        activity = scanActivity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // back button was clicked
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.cancelAndFinish();
        }

        // True is returned for every key, so the dialog consumes all key events, not only back.
        return true;
    }
}
