/*
 * Records the tapped option's index in the dialog's sortOption without saving it; the Done
 * listener saves it later, and Cancel discards it.
 */
package app.home.ui;

import android.content.DialogInterface;

class SortDialogItemListener implements DialogInterface.OnClickListener {

    final ScanResultFragment.SortDialogFragment sortDialog;

    SortDialogItemListener(ScanResultFragment.SortDialogFragment fragment) {
        sortDialog = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        sortDialog.sortOption = which;
    }
}
