package app.adapter;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final UploadClickListener outer;

    DismissListener(UploadClickListener uacl) {
        this.outer = uacl;
    }


    /**
     * Only closes the dialog; the stored outer listener is not used.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
    }
}
