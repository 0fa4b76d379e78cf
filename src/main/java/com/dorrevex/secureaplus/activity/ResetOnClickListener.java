/*
 * Does on a button click what ResetOnCancelListener does on cancel: notifies the optional session
 * listener, then resets the session state and reloads it.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Context;
import android.content.DialogInterface;

final class ResetOnClickListener implements DialogInterface.OnClickListener
{

	final Context context;

	ResetOnClickListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(ApprovalSession.listener != null) {
			ApprovalSession.listener.onReset();
		}

		ApprovalSession.resetState(context);
		ApprovalSession.reload(context);

	}

}
