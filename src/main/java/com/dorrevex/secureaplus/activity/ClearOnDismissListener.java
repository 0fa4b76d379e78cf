package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

final class ClearOnDismissListener implements DialogInterface.OnDismissListener {

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The shown dialogs are forgotten however the dialog is closed.
		ApprovalSession.shownDialogs.clear();
	}
}
