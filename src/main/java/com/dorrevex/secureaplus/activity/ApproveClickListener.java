/*
 * Sends an approval decision for one whitelist request when its button is clicked, and passes the
 * server's reply to the activity through ApproveResponseListener.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;
import android.widget.EditText;

import app.scan.ScanRequestTask;
import com.dorrevex.secureaplus.model.WhitelistApprovalInfo;
import com.dorrevex.secureaplus.util.ApiRequests;

class ApproveClickListener implements View.OnClickListener
{

	final WhitelistApprovalActivity activity;
	final String requestToken;
	final WhitelistApprovalInfo approvalInfo;
	final EditText remarksInput;

	ApproveClickListener(WhitelistApprovalActivity activity, String requestToken, WhitelistApprovalInfo approvalInfo, EditText remarksInput)
	{
		this.activity = activity;
		this.requestToken = requestToken;
		this.approvalInfo = approvalInfo;
		this.remarksInput = remarksInput;
	}

	@Override
	public void onClick(View v) {
		// The remarks are read from the input at click time, not when the listener is built. The
		// true flag marks this as an approval; rejection uses the same endpoint with false.
		ScanRequestTask api = new ScanRequestTask(new ApproveResponseListener(this), "https://service.example/portal/api/approveRequestWhitelist",
				ApiRequests.buildApproveRequest(requestToken, activity.machineId, approvalInfo.getId(), true, remarksInput.getText().toString()));
		api.execute();
	}

}
