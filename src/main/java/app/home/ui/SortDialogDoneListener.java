/*
 * Done button handler that saves the dialog's current sort choice. commit writes synchronously,
 * and the change fires the result fragment's preference listener, which re-sorts while that
 * fragment is resumed.
 */
package app.home.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class SortDialogDoneListener implements DialogInterface.OnClickListener {

    final ScanResultFragment.SortDialogFragment sortDialog;

    SortDialogDoneListener(ScanResultFragment.SortDialogFragment fragment) {
        sortDialog = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        SharedPreferences.Editor editor = sortDialog.prefs.edit();
        editor.putInt("sort_by_type", sortDialog.sortOption);
        editor.commit();
    }
}
