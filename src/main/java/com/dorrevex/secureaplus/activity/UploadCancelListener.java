/*
 * Negative-button handler for the upload-all confirmation; it only dismisses the dialog and never
 * reads its owner.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

class UploadCancelListener implements DialogInterface.OnClickListener {
    final UnknownUploadClickListener owner;

    UploadCancelListener(UnknownUploadClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
