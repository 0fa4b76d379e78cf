/*
 * Dialog button handler that closes the given scanner activity, whichever button it is attached
 * to, since the button index is ignored.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

    class ExitDialogClickListener implements DialogInterface.OnClickListener {
        final SimpleScannerActivity activity;

        ExitDialogClickListener(SimpleScannerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
