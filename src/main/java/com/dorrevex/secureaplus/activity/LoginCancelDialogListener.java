/*
 * Cancels the login popup dialog when its button is pressed; cancel() also fires the dialog's
 * cancel listener if one is set.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

/**
 * Cancels the login popup dialog
 */
class LoginCancelDialogListener implements DialogInterface.OnClickListener {

    final LoginActivity activity;

    LoginCancelDialogListener(LoginActivity loginActivity) {
        activity = loginActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
