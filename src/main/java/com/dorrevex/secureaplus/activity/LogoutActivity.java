/*
 * Signs the user out. onCreate writes a log entry with the stored full name, shows a progress
 * dialog and sends the saved auth token and machine id to the logout endpoint. When the reply
 * reaches onScanResult, the local token is invalidated, the result is set to OK and reload_main is
 * set, so MainActivity rebuilds for the signed-out state.
 */
package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.home.ui.HomeFragment;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

public class LogoutActivity extends AppCompatActivity implements ServerReplyCallback {
	private ProgressDialog progressDialog;
	
	@Override
    public void onScanResult(String result) {
    	// The reply text is not read, so any reply signs the user out on this device.
    	AppUtils.invalidateToken(getApplicationContext());
    	setResult(RESULT_OK, null);
    	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("reload_main", true);
		// commit completes before finish, so MainActivity sees the flag when it resumes.
		editor.commit();
    	
    	finish();
    	progressDialog.dismiss();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String machineId = preferences.getString("machine_id", null);
		String token = preferences.getString("auth_token", null);
		
		LogDatabase db = new LogDatabase(this);
		LogsInfo info = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(6),
				"0021", new String[] { preferences.getString("full_name", "") });
		db.insertLog(info);		
		
		/** Show progress */
		progressDialog = AppUtils.createProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getText(R.string.logging_out));
		progressDialog.show();
		
		new ScanRequestTask(this, "https://portal.example/portal/api/logout",
				ApiRequests.buildTokenRequest(token, machineId)).execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
