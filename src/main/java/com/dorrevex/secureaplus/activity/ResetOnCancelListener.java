/*
 * When the dialog is cancelled, for example with the back key, notifies the optional session
 * listener first, then resets the session state and reloads it.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Context;
import android.content.DialogInterface;

final class ResetOnCancelListener implements DialogInterface.OnCancelListener
{

	final Context context;

	ResetOnCancelListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (ApprovalSession.listener != null) {
			ApprovalSession.listener.onReset();
		}
		ApprovalSession.resetState(context);
		ApprovalSession.reload(context);

	}
}
