/*
 * Negative-button handler for the confirm-scan dialog built by ScanItemClickListener; a click only
 * dismisses the dialog.
 */
package app.adapter;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final ScanItemClickListener parent;

    CancelDialogListener(ScanItemClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
