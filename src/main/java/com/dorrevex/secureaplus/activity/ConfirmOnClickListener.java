package com.dorrevex.secureaplus.activity;

import android.content.Context;
import android.content.DialogInterface;

final class ConfirmOnClickListener implements DialogInterface.OnClickListener
{

	final Context context;

	ConfirmOnClickListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The listener is optional and is notified before the opt-out is stored.
		if(ApprovalSession.listener != null) {
			ApprovalSession.listener.onConfirm();
		}
		ApprovalSession.setOptOut(context, true);
	}
}
