/*
 * Dialog handler that, for any button pressed, calls startUploads on the ScanTabActivity reached
 * through owner.owner.owner.context.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener
{
  final WifiUploadConfirmListener owner;

  DialogClickListener(final WifiUploadConfirmListener wifiUploadConfirmListener)
  {
    owner = wifiUploadConfirmListener;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int button)
  {
    ((ScanTabActivity) owner.owner.owner.context).startUploads();
  }
}
