/*
 * Runs when the upload-all confirmation is accepted. Without Wi-Fi, a second dialog asks again;
 * its OK goes to DialogClickListener and its cancel only dismisses. On Wi-Fi, uploads start at
 * once through ScanTabActivity.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.NetworkUtil;

class WifiUploadConfirmListener implements DialogInterface.OnClickListener {
    final UnknownUploadClickListener owner;

    WifiUploadConfirmListener(UnknownUploadClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The adapter's context must be a ScanTabActivity, because the Wi-Fi branch casts it to
        // reach startUploads.
        if (!NetworkUtil.isWifiConnected(owner.owner.context)) {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(owner.owner.context);
            builder.setCancelable(true);
            builder.setMessage(R.string.confirm_upload_not_wifi);
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, new DismissDialogListener(this));
            AlertDialog wifiDialog = builder.create();
            wifiDialog.show();
        } else {
            ((ScanTabActivity) owner.owner.context).startUploads();
        }
    }
}
