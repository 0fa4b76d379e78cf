/*
 * Routes the approval request's reply to the activity behind the clicked listener, passing true so
 * it is handled as an approval.
 */
package com.dorrevex.secureaplus.activity;

import app.scan.ServerReplyCallback;

class ApproveResponseListener implements ServerReplyCallback
{

	final ApproveClickListener clickListener;

	ApproveResponseListener(ApproveClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onScanResult(String result) {
		clickListener.activity.handleScanResult(result, true);
	}
}
