package com.dorrevex.secureaplus.activity;

import android.widget.Toast;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.ApiRequests;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import timber.log.Timber;

/**
 * Stores the machine id that GetMachineId.php issued, ties it to this phone's unique id through
 * checkPhone and goes on to the next screen. Without a reply the app goes on as a guest.
 */
class MachineIdCallback implements ServerReplyCallback {
	final SplashActivity splashActivity;

	MachineIdCallback(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void onScanResult(String result) {
		Timber.d("GetMachineId reply: " + result);
		if (result == null || result.trim().isEmpty()) {
			Toast.makeText(splashActivity, R.string.alert_request_error, Toast.LENGTH_LONG).show();
			splashActivity.machineId = "Guest";
			splashActivity.launchNextScreen();
			return;
		}

		splashActivity.machineId = result.trim();
		splashActivity.storeMachineId();

		String params = ApiRequests.buildUniqueIdRequest(splashActivity.uniqueId, splashActivity.machineId);
		new ScanRequestTask(null, "https://service.example/portal/api/checkPhone", params).execute();

		splashActivity.launchNextScreen();
	}
}
