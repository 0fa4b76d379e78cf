/*
 * Negative-button handler for the non-Wi-Fi upload prompt; it only dismisses the dialog and never
 * reads its owner.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final WifiUploadConfirmListener owner;

    DismissDialogListener(WifiUploadConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
