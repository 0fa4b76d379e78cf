/*
 * Click handler that asks for confirmation before uploading all unknown items. The dialog is built
 * on the pager adapter's context. Yes passes control to the Wi-Fi check in
 * WifiUploadConfirmListener, and cancel only dismisses.
 */
package com.dorrevex.secureaplus.activity;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

class UnknownUploadClickListener implements View.OnClickListener {
    final ScanTabActivity.TabPagerAdapter owner;

    UnknownUploadClickListener(ScanTabActivity.TabPagerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(owner.context);
        builder.setCancelable(true);
        builder.setMessage(R.string.confirm_upload_all_unknown);
        builder.setPositiveButton(android.R.string.yes, new WifiUploadConfirmListener(this));
        builder.setNegativeButton(android.R.string.cancel, new UploadCancelListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
