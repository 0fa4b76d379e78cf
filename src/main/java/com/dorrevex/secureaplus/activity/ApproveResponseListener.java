package com.dorrevex.secureaplus.activity;

import app.scan.ScanCallback2;

class ApproveResponseListener implements ScanCallback2
{

	final ApproveClickListener clickListener;

	ApproveResponseListener(ApproveClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onScanResult(String result) {
		// true marks this as the approve path; the reject path passes false.
		clickListener.activity.handleScanResult(result, true);
	}
}
