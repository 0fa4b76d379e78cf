/*
 * Routes the rejection request's reply to the owning activity, passing false so it is handled as a
 * rejection.
 */
package com.dorrevex.secureaplus.activity;

import app.scan.ServerReplyCallback;

class RejectResponseListener implements ServerReplyCallback
{
	final RejectClickListener clickListener;

	RejectResponseListener(RejectClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onScanResult(String result) {
		clickListener.activity.handleScanResult(result, false);
	}
}
