/*
 * Registers another device with the portal account, either from a typed name and id (send) or from
 * a QR code read by SimpleScannerActivity (scanQrCode, then onActivityResult with request code 1).
 * Both paths read auth_token and machine_id from default preferences, build the request with
 * ApiRequests and post it through ScanRequestTask, which reports back to onScanResult. The fields
 * deviceId, deviceName and machineId are set before the request and read again when the reply
 * arrives; machineId is the key used to decrypt that reply. progressDialog is shown before sending
 * and dismissed when the reply comes in. On success the activity finishes with RESULT_OK and the
 * device details as extras.
 */
package com.dorrevex.secureaplus.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.AppUtils;

import org.json.JSONObject;

import timber.log.Timber;

public class AddDeviceActivity extends AppCompatActivity implements ServerReplyCallback {
	private EditText machineNameInput;
	private EditText machineIdInput;
	private String deviceId;
	private String deviceName;
	private String machineId;
	private ProgressDialog progressDialog;
	
	/**
	 * Receives the raw server reply, or null when the request itself failed.
	 */
	@Override
	public void onScanResult(String result) {
		progressDialog.dismiss();
		
		if (result != null) {
			Intent intent;
			// A reply starting with "###" is a session timeout: the token is dropped and the user
			// is sent to MainActivity to sign in again.
			if (result.startsWith("###")) {
				AppUtils.showAlert(this, R.string.alert_session_timeout);
				AppUtils.invalidateToken(this);
				intent = new Intent(this, MainActivity.class);
			} else {
				try {
					// The reply is decrypted with this device's stored machine id and parsed as
					// JSON holding a numeric result code and, on success, the device details.
					String response = AesCrypt.decrypt(result, machineId);
					
					JSONObject jsonObject = new JSONObject(response);
					int resultCode = jsonObject.getInt("result");
					
					// Codes above 1 count as success. Both branches show the message at index
					// resultCode of add_device_message, so code 2 shows the third entry.
					if (resultCode > 1) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("device_id", deviceId);
						returnIntent.putExtra("device_name", deviceName);
						int itype = jsonObject.getInt("type");
						returnIntent.putExtra("type", itype);
						// The infected count is read only for types 1 and 2; every other type
						// reports 0.
						returnIntent.putExtra("infected", itype == 1 || itype == 2 ? jsonObject.getInt("infected") : 0);
						returnIntent.putExtra("device_type", jsonObject.getInt("deviceType"));
						returnIntent.putExtra("product_id", jsonObject.getString("prodId"));
						returnIntent.putExtra("message", getResources().getStringArray(R.array.add_device_message)[resultCode]);

						setResult(RESULT_OK, returnIntent);
						finish();
					} else {
						AppUtils.showAlert(this, getResources().getStringArray(R.array.add_device_message)[resultCode]);
					}
					
					// Returning here skips the startActivity below, which is reached only on the
					// timeout and error paths.
					return;
					
				} catch (Exception e) {
					Timber.e(e.getMessage());
					AppUtils.showAlert(this, R.string.alert_login_request_error);
					AppUtils.invalidateToken(this);
					intent = new Intent(this, MainActivity.class);
				}
			}
			
			startActivity(intent);
		} else {
			showRequestError();
		}
	}
	
	public void showRequestError() {
		AppUtils.showAlert(this, R.string.alert_request_error);
	}
	
	/**
	 * Checks both fields before returning, so both errors can show at once, and a field that is
	 * now filled has its earlier error cleared. The local machineId here is the typed id, not the
	 * field of the same name.
	 */
	public boolean validateInputs() {
		boolean isValid = true;
		
		String machineId = machineIdInput.getText().toString();
		String machineName = machineNameInput.getText().toString();
		
		if (machineId.isEmpty()) {
			machineIdInput.setError(getText(R.string.required));
			isValid = false;
		} else {
			machineIdInput.setError(null);
		}
		
		if (machineName.isEmpty()) {
			machineNameInput.setError(getText(R.string.required));
			isValid = false;
		} else {
			machineNameInput.setError(null);
		}
		
		return isValid;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the QR scanner; its result carries the device id and name read from
		// the code.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				deviceId = data.getStringExtra("device_id");
				deviceName = data.getStringExtra("device_name");

				if (deviceId != null && !"".equals(deviceId)) {
					progressDialog = AppUtils.createProgressDialog(this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getText(R.string.sending));
					progressDialog.show();

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String authToken = pref.getString("auth_token", null);
					machineId = pref.getString("machine_id", null);
					String url = "https://portal.vendor.example/portal/api/addDevice";
					String request = ApiRequests.buildDeviceRequest(authToken, machineId, deviceId, deviceName);

					ScanRequestTask requestTask = new ScanRequestTask(this, url, request);
					requestTask.execute();
				} else {
					// A scan that yields no device id shows message index 1 of add_device_message
					// and does not contact the server.
					AppUtils.showAlert(this, getResources().getStringArray(R.array.add_device_message)[1]);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_add_device);
		setTitle(R.string.title_activity_add_device);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		machineNameInput = (EditText) findViewById(R.id.input_machine_name);
		machineIdInput = (EditText) findViewById(R.id.input_machine_id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
	    // Code 1 is the camera request made in scanQrCode; on grant, the scanner opens exactly as
	    // it does when the permission was already held.
	    case 1: {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	startActivityForResult(new Intent(this, SimpleScannerActivity.class).putExtra("activity", "SimpleScannerActivity"), 1);
	        }
	    }
		}
	}
	
	public void scanQrCode(View view) {
		// The permission is requested only when the platform does not call for a rationale first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
		    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
		    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		} else {
			startActivityForResult(new Intent(this, SimpleScannerActivity.class).putExtra("activity", "SimpleScannerActivity"), 1);
		}
	}
	
	public void send(View view) {
		if (!validateInputs()) {			
			return;
		}
		
		progressDialog = AppUtils.createProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getText(R.string.sending));
		progressDialog.show();
		
		String url = "https://portal.vendor.example/portal/api/addDevice";
		// Unlike the scan path, the device id and name come from the text fields; from here on,
		// both paths build the same request.
		deviceId = machineIdInput.getText().toString();
		deviceName = machineNameInput.getText().toString();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String authToken = pref.getString("auth_token", null);
		machineId = pref.getString("machine_id", null);
		String request = ApiRequests.buildDeviceRequest(authToken, machineId, deviceId, deviceName);
		
		ScanRequestTask requestTask = new ScanRequestTask(this, url, request);
		requestTask.execute();
	}
}
