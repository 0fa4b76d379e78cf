/*
 * Calls cancelAndFinish on ScanOnDemandResultActivity when back reaches the dialog. It returns
 * true for every key, so the dialog never applies its own key handling.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ScanOnDemandKeyListener implements DialogInterface.OnKeyListener {

    final ScanOnDemandResultActivity activity;

    ScanOnDemandKeyListener(ScanOnDemandResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.cancelAndFinish();
        }
        return true;
    }
}
