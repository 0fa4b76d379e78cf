/*
 * Lets the user rename a device and sends the new name to the server. onCreate fills the form from
 * the machine_id, machine_name and app_position extras. send checks the name, shows a progress
 * dialog and posts the request, and onScanResult handles the reply. On success the activity
 * finishes with RESULT_OK and returns app_position, the new name and a message. The progress
 * dialog and this phone's machine id are set in send and used in onScanResult, so send must run
 * first.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import org.json.JSONObject;
import timber.log.Timber;

public class UpdateDeviceActivity extends AppCompatActivity implements ServerReplyCallback {

	private TextView deviceIdView;
	private EditText machineNameInput;
	private ProgressDialog progressDialog;
	/**
	 * This phone's id from the preferences, set in send and used as the decryption key in
	 * onScanResult. It is distinct from the device id shown on screen.
	 */
	private String machineId;
	/**
	 * The list position from the caller, 0 if missing, returned unchanged in the result.
	 */
	private int appPosition;

	@Override
	public void onScanResult(String result) {
		progressDialog.dismiss();

		Intent intent;

		if(result != null) {
			// a response starting with ### means the session has expired
			if(result.startsWith("###"))
			{
				AppUtils.showAlert(this, R.string.alert_session_timeout);
				// The token is dropped and MainActivity is opened, but this activity is not
				// finished.
				AppUtils.invalidateToken(this);
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				return;
			}

			try {
				result = AesCrypt.decrypt(result, machineId);
				JSONObject jsonObject = new JSONObject(result);
				// A result of 0 means success; any other value picks its message from
				// update_device_message by index.
				int ret = jsonObject.getInt("result");

				if(ret == 0)
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("app_position", appPosition);
					returnIntent.putExtra("device_name", machineNameInput.getText().toString());
					String [] updateDeviceMsg = getResources().getStringArray(R.array.update_device_message);
					returnIntent.putExtra("message", updateDeviceMsg[ret]);

					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
				else
				{
					String [] updateDeviceMsg = getResources().getStringArray(R.array.update_device_message);
					AppUtils.showAlert(this, updateDeviceMsg[ret]);
				}
			} catch (Exception e) {
				// A failure in decryption, in JSON parsing or from a missing result key ends here
				// and is handled like the session-timeout case, with a login error alert.
				Timber.e(e.getMessage());

				AppUtils.showAlert(this, R.string.alert_login_request_error);
				AppUtils.invalidateToken(this);
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}

		} else {
			showRequestError();
		}

	}

	public void showRequestError() {
		AppUtils.showAlert(this, R.string.alert_request_error);
	}

	public boolean validateMachineName() {
		boolean valid = true;

		String name = machineNameInput.getText().toString();
		// An empty name flags the field with an error and blocks sending; a non-empty name clears
		// any earlier error.
		if (name.isEmpty()) {
			machineNameInput.setError(getText(R.string.required));
			valid = false;
		} else {
			machineNameInput.setError(null);
		}

		return valid;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.applyTheme(this);
		
		setContentView(R.layout.activity_update_device);
		setTitle(R.string.title_activity_update_device);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}


		String id = getIntent().getStringExtra("machine_id");
		String name = getIntent().getStringExtra("machine_name");

		appPosition = getIntent().getIntExtra("app_position", 0);

		machineNameInput = findViewById(R.id.input_machine_name);
		deviceIdView = findViewById(R.id.device_id);
		machineNameInput.setText(name);
		deviceIdView.setText(id);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// The up button finishes the activity but still passes the item to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public void send(View view) {
		if (!validateMachineName()) {
			return;
		}

		progressDialog = AppUtils.createProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getText(R.string.sending));
		progressDialog.show();

		// The id sent is the one shown on screen from the intent, while machineId comes from the
		// preferences.
		String id = deviceIdView.getText().toString();
		String name = machineNameInput.getText().toString();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String authToken = settings.getString("auth_token", null);
		machineId = settings.getString("machine_id", null);

		ScanRequestTask task = new ScanRequestTask(this, "https://service.example/portal/api/updateDevice",
				ApiRequests.buildDeviceRequest(authToken, machineId, id, name));
		task.execute();
	}
}
