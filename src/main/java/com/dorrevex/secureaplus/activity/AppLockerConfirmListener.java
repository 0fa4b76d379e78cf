/*
 * On confirm, sets skipNextToggle before checking enableSwitch from code. The switch's change
 * listener then ignores that single change and resets the flag, and the dialog is dismissed.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

class AppLockerConfirmListener implements DialogInterface.OnClickListener {

    final AppLockerActivity activity;

    AppLockerConfirmListener(AppLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.skipNextToggle = true;
        activity.enableSwitch.setChecked(true);
        dialog.dismiss();
    }
}
