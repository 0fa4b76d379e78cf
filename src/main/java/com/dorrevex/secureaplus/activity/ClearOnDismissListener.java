package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

final class ClearOnDismissListener implements DialogInterface.OnDismissListener {

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Pending items are cleared however the dialog is closed.
		ApprovalSession.pendingItems.clear();
	}
}
