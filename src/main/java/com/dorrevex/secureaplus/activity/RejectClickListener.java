/*
 * Sends a rejection for one whitelist request when its button is clicked; the reply reaches the
 * activity through RejectResponseListener.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;
import android.widget.EditText;

import app.scan.ScanRequestTask;
import com.dorrevex.secureaplus.model.WhitelistApprovalInfo;
import com.dorrevex.secureaplus.util.ApiRequests;

class RejectClickListener implements View.OnClickListener
{

	final WhitelistApprovalActivity activity;
	final String requestToken;
	final WhitelistApprovalInfo approvalInfo;
	final EditText remarksInput;

	RejectClickListener(WhitelistApprovalActivity activity, String requestToken, WhitelistApprovalInfo approvalInfo, EditText remarksInput)
	{
		this.activity = activity;
		this.requestToken = requestToken;
		this.approvalInfo = approvalInfo;
		this.remarksInput = remarksInput;
	}

	@Override
	public void onClick(View v) {
		// Uses the same endpoint and request builder as approval, with the flag set to false; the
		// remarks text is taken at click time.
		ScanRequestTask api = new ScanRequestTask(new RejectResponseListener(this), "https://service.example/portal/api/approveRequestWhitelist",
				ApiRequests.buildApproveRequest(requestToken, activity.machineId, approvalInfo.getId(), false, remarksInput.getText().toString()));
		api.execute();
	}
}
