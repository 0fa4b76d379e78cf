/*
 * OK-button handler for the Wi-Fi-only alert shown by UploadClickListener; a click only dismisses
 * that alert.
 */
package app.adapter;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final UploadClickListener outer;

    DismissListener(UploadClickListener outer) {
        this.outer = outer;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
    }
}
