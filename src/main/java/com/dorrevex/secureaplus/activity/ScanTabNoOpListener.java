package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

/**
 * Dummy no-op button for popup dialogs
 */
class ScanTabNoOpListener implements DialogInterface.OnClickListener {

    final ScanTabActivity activity;

    ScanTabNoOpListener(ScanTabActivity scanTabActivity) {
        activity = scanTabActivity;
    }

    /**
     * The dialog still closes by default on click, and nothing else happens.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to do here
    }
}
