/*
 * Cancel button handler for the sort dialog: it only dismisses the dialog, so the sort preference
 * and the fragment's order stay as they were.
 */
package app.home.ui;

import android.content.DialogInterface;

class SortDialogCancelListener implements DialogInterface.OnClickListener {

    final ScanResultFragment.SortDialogFragment sortDialog;

    SortDialogCancelListener(ScanResultFragment.SortDialogFragment fragment) {
        sortDialog = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        sortDialog.dismiss();
    }
}
