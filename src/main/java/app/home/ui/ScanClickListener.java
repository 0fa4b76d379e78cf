/*
 * Starts a scan from the home screen. Every tap first writes a log entry. Then, if a network is
 * available, it opens ScanTabActivity with the fragment's machine id; otherwise it shows a
 * no-internet alert.
 */
package app.home.ui;

import android.content.Intent;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.LogDatabase;
import com.dorrevex.secureaplus.activity.ScanTabActivity;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.NetworkUtil;

import timber.log.Timber;

class ScanClickListener implements View.OnClickListener {
	final HomeFragment fragment;

	ScanClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		LogDatabase logDatabase = new LogDatabase(v.getContext());
		logDatabase.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(1), "0016", ModelConstants.EMPTY_STRINGS));

		if (NetworkUtil.isNetworkAvailable(fragment.getContext())) {
			Timber.d("Scan");
			Intent intent = new Intent(fragment.getActivity(), ScanTabActivity.class);

			intent.putExtra("machine_id", fragment.machineId);
			// This starts from the host activity with request code 5, so the result goes to that
			// activity, not to the fragment.
			fragment.getActivity().startActivityForResult(intent, 5);
		} else {
			AppUtils.showAlert(fragment.getContext(), R.string.alert_no_internet);
		}
	}
}
