package com.dorrevex.secureaplus.activity;

import android.content.Context;
import android.widget.Toast;

import com.dorrevex.secureaplus.R;

import org.json.JSONObject;

import app.scan.ServerReplyCallback;
import timber.log.Timber;

/**
 * Handles checkPhone's reply: result 1 means the server already knows this phone under the
 * machineId it sends, so the user is asked whether to keep it; any other result gets a new id.
 * Without a reply the app goes on as a guest and asks again at the next start.
 */
class ServerResponseCallback implements ServerReplyCallback {
	final SplashActivity splashActivity;
	final Context context;

	ServerResponseCallback(SplashActivity splashActivity, Context context) {
		this.splashActivity = splashActivity;
		this.context = context;
	}

	@Override
	public void onScanResult(String result) {
		Timber.d("checkPhone reply: " + result);
		try {
			JSONObject reply = new JSONObject(result);
			if (reply.optInt("result") == 1) {
				splashActivity.machineId = reply.getString("machineId");
				splashActivity.showConfirmDialog(context);
			} else {
				splashActivity.fetchMachineId();
			}
		} catch (Exception e) {
			Timber.e(e);
			Toast.makeText(context, R.string.alert_request_error, Toast.LENGTH_LONG).show();
			splashActivity.machineId = "Guest";
			splashActivity.launchNextScreen();
		}
	}
}
