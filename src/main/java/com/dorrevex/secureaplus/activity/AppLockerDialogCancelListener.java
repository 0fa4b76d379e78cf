/*
 * Routes the click on whichever dialog button it is bound to to
 * AppLockerActivity.openUsageAccessSettings. It ignores both the button index and the dialog.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

class AppLockerDialogCancelListener implements DialogInterface.OnClickListener {

    final AppLockerActivity activity;

    AppLockerDialogCancelListener(AppLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openUsageAccessSettings();
    }
}
