/*
 * Dialog key listener that cancels the dialog when the back key arrives and otherwise leaves key
 * handling to the dialog.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelOnBackListener implements DialogInterface.OnKeyListener {
	
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the back key, and every other key returns false so the dialog's
        // default handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.cancel();
            return true;
        }
        return false;
    }
}
