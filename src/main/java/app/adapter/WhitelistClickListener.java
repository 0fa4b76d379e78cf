/*
 * Opens WhitelistApprovalActivity for the tapped request row, passing the request and its list
 * position so the result can be matched back to the row; it starts with request code 1 and casts
 * the adapter's context, which must be an Activity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorrevex.secureaplus.activity.WhitelistApprovalActivity;
import com.dorrevex.secureaplus.model.WhitelistApprovalInfo;

class WhitelistClickListener implements View.OnClickListener {
	final WhitelistApprovalAdapter adapter;

	WhitelistClickListener(WhitelistApprovalAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		int position = adapter.recyclerView.getChildAdapterPosition(v);
		WhitelistApprovalInfo requestInfo = adapter.requests.get(position);
		Intent intent = new Intent(adapter.context, WhitelistApprovalActivity.class);
		intent.putExtra("whitelist_approval_info", requestInfo);
		intent.putExtra("app_position", position);

		((Activity) adapter.context).startActivityForResult(intent, 1);
	}
}
