/*
 * Shows one device's details fetched from the portal and lets the user rename or deactivate it.
 * onCreate reads the target machine id, list position and paid flag from the starting intent, and
 * the auth token and this phone's own machine id from default preferences. It then starts a
 * request whose reply arrives in onScanResult. Replies beginning with "###" are treated as a
 * timed-out session. Other replies are decrypted with the stored machine id and parsed as JSON,
 * and any failure invalidates the token and opens MainActivity. A rename comes back through
 * onActivityResult and is handed to the caller as the result when leaving by back or up.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.log.Logger;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailActivity extends AppCompatActivity implements ServerReplyCallback {
    String authToken;
    /**
     * Id of the device being shown, taken from the intent extra "machine_id"; it differs from
     * prefMachineId.
     */
    String machineId;
    /**
     * This phone's own machine id from preferences; it is sent with each request and used as the
     * key to decrypt every reply.
     */
    String prefMachineId;
    private TextView machineNameText;
    private TextView licenseCodeText;
    private TextView licenseTypeText;
    private TextView lastCheckInDateText;
    private TextView policyNameText;
    private TextView infectedText;
    private TextView avStatusText;
    private TextView uavStatusText;
    private TextView expiryDateText;
    private Button viewInfectionButton;
    private RelativeLayout licenseTypeLayout;
    private RelativeLayout expiryDateLayout;
    private RelativeLayout licenseCodeLayout;
    private RelativeLayout policyNameLayout;
    private RelativeLayout avStatusLayout;
    private RelativeLayout uavStatusLayout;
    private ProgressDialog progressDialog;
    /**
     * Taken from the intent; it lets mobile devices show check-in and infection rows even though
     * they have no license edition.
     */
    private boolean paidUser;
    /**
     * Set only after a successful rename; returnUpdatedResult sets a result only when it is true.
     */
    private boolean deviceChanged = false;
    /**
     * The caller's list position, passed back unchanged in every result so the caller can update
     * that row.
     */
    private int appPosition;

    /**
     * Handles the response of the device deactivation request.
     */
    void handleDeactivateResponse(String response) {
        // A null response does nothing at all: no alert and no navigation.
        if (response != null) {
            Intent intent;
            // A "###" prefix means the session expired, so the token is dropped and the user is
            // sent back to MainActivity.
            if (response.startsWith("###")) {
                AppUtils.showAlert(this, R.string.alert_session_timeout);
                AppUtils.invalidateToken(this);
                intent = new Intent(this, MainActivity.class);
            } else {
                try {
                    String decrypted = AesCrypt.decrypt(response, prefMachineId);
                    JSONObject jsonObject = new JSONObject(decrypted);
                    int result = jsonObject.getInt("result");
                    // A result of 0 means success. The message is read from the
                    // deactivate_device_message array at index result, which is always 0 here. The
                    // caller receives type 1 together with the position.
                    if (result == 0) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("app_position", appPosition);
                        resultIntent.putExtra("type", 1);
                        String message = getResources().getStringArray(R.array.deactivate_device_message)[result];
                        resultIntent.putExtra("message", message);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } else {
                        AppUtils.showAlert(this, R.string.alert_request_error);
                    }
                    // Reached both on success and on a non-zero result, so neither of those paths
                    // reaches startActivity below.
                    return;

                } catch (Exception ex) {
                    // Decryption or JSON failures are handled like a lost session: the token is
                    // invalidated and the user is sent to MainActivity.
                    Logger.error(ex.getMessage());
                    AppUtils.showAlert(this, R.string.alert_login_request_error);
                    AppUtils.invalidateToken(this);
                    intent = new Intent(this, MainActivity.class);
                }
            }
            // Reached only after a timeout or a failure, when intent points to MainActivity.
            startActivity(intent);
        }
    }

    /**
     * Return changes to the activity that starts it
     */
    private void returnUpdatedResult() {
        // Without a rename no result is set here, so whatever result was set earlier stays in
        // place.
        if (deviceChanged) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("device_name", machineNameText.getText().toString());
            resultIntent.putExtra("app_position", appPosition);
            setResult(Activity.RESULT_OK, resultIntent);
        }
    }

    @Override
    public void onScanResult(String response) {
        // Dismissed first so the loading dialog closes on every path, including a null response.
        progressDialog.dismiss();
        if (response != null) {
            Intent intent;
            if (response.startsWith("###")) {
                AppUtils.showAlert(this, R.string.alert_session_timeout);
                AppUtils.invalidateToken(this);
                intent = new Intent(this, MainActivity.class);
            } else {
                try {
                    String decrypted = AesCrypt.decrypt(response, prefMachineId);
                    JSONObject jsonObject = new JSONObject(decrypted);
                    int deviceTypeCode = jsonObject.getInt("deviceType");
                    // A deviceType of 1 marks a mobile device.
                    boolean mobile = 1 == deviceTypeCode;
                    int licEdition = jsonObject.getInt("licEdition");
                    // display non-license related information about the device
                    machineNameText.setText(jsonObject.getString("machineName"));
                    if (mobile) {
                        // Mobile devices hide every license, policy and antivirus row.
                        licenseTypeLayout.setVisibility(View.GONE);
                        licenseCodeLayout.setVisibility(View.GONE);
                        expiryDateLayout.setVisibility(View.GONE);
                        policyNameLayout.setVisibility(View.GONE);
                        avStatusLayout.setVisibility(View.GONE);
                        uavStatusLayout.setVisibility(View.GONE);
                    } else if (licEdition == 1 || licEdition == 2) {
                        licenseCodeText.setText(jsonObject.getString("productKey"));
                        String license_type = licEdition == 2 ?
                                getResources().getString(R.string.pro) :
                                getResources().getString(R.string.essentials);
                        licenseTypeText.setText(license_type);
                        policyNameText.setText(jsonObject.getString("policyName"));
                        int avStatusIndex = jsonObject.getInt("avStatus");
                        // avStatus is used directly as an index into boolean_enable_status; for
                        // example, 1 selects the second entry.
                        String avStatus = getResources().getStringArray(R.array.boolean_enable_status)[avStatusIndex];
                        avStatusText.setText(avStatus);
                        int uavStatusValue;
                        // A missing uavStatus makes getInt throw JSONException, so the value falls
                        // back to 0 and the row is still filled.
                        try {
                            uavStatusValue = jsonObject.getInt("uavStatus");
                        } catch (JSONException ex1) {
                            Logger.error(ex1.getMessage());
                            uavStatusValue = 0;
                        }
                        String uavStatus = getResources().getStringArray(R.array.boolean_enable_status)[uavStatusValue];
                        uavStatusText.setText(uavStatus);
                        String expiry_date = jsonObject.getString("expiryDate");
                        // The fixed date 9999-01-01 00:00:00 is shown as the perpetual label; any
                        // other date is shown as received.
                        String expiryDate = "9999-01-01 00:00:00".equals(expiry_date) ?
                                getResources().getString(R.string.perpetual) : expiry_date;
                        expiryDateText.setText(expiryDate);
                    } else {
                        // A non-mobile device with any other edition hides only the license rows;
                        // the policy and antivirus rows keep their layout text.
                        licenseTypeLayout.setVisibility(View.GONE);
                        licenseCodeLayout.setVisibility(View.GONE);
                        expiryDateLayout.setVisibility(View.GONE);
                    }
                    // Check-in and infection rows are filled for editions 1 and 2, or for a mobile
                    // device when the caller passed the paid flag.
                    if (licEdition == 1 || licEdition == 2 || (paidUser && mobile)) {
                        String last_check_in_date = jsonObject.getString("lastCheckInDate");
                        // The server can send the literal text "null", which is shown as an empty
                        // field.
                        String lastCheckInDate = "null".equals(last_check_in_date) ? "" : last_check_in_date;
                        lastCheckInDateText.setText(lastCheckInDate);
                        int infected = jsonObject.getInt("infected");
                        String infect = getResources().getStringArray(R.array.boolean_status)[infected];
                        infectedText.setText(infect);
                        // An infected value of 1 reveals the view-infection button and turns the
                        // status text red.
                        if (infected == 1) {
                            viewInfectionButton.setVisibility(View.VISIBLE);
                            infectedText.setTextColor(getResources().getColor(R.color.colorRed));
                        }
                    }
                    // The success path returns here, so startActivity below is never reached.
                    return;
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                    AppUtils.showAlert(this, R.string.alert_login_request_error);
                    AppUtils.invalidateToken(this);
                    intent = new Intent(this, MainActivity.class);
                }
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // show the new device name after it was edited
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // With RESULT_OK the data intent is expected to carry both extras.
            String deviceName = data.getStringExtra("device_name");
            String message = data.getStringExtra("message");
            machineNameText.setText(deviceName);
            AppUtils.showAlert(this, message);
            // Recorded so that back or up passes the new name to the caller.
            deviceChanged = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // never receives it.
        returnUpdatedResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_device_detail);
        setTitle(R.string.title_activity_device_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Shown for the initial load; onScanResult dismisses it.
        progressDialog = AppUtils.createProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.loading));
        progressDialog.show();
        machineId = getIntent().getStringExtra("machine_id");
        // Defaults to 0 when the caller passed no position.
        appPosition = getIntent().getIntExtra("app_position", 0);
        paidUser = getIntent().getBooleanExtra("paid_user", false);
        ((TextView) findViewById(R.id.machine_id)).setText(machineId);
        machineNameText = (TextView) findViewById(R.id.machine_name);
        licenseCodeText = (TextView) findViewById(R.id.license_code);
        licenseTypeText = (TextView) findViewById(R.id.license_type);
        lastCheckInDateText = (TextView) findViewById(R.id.last_check_in_date);
        policyNameText = (TextView) findViewById(R.id.policy_name);
        infectedText = (TextView) findViewById(R.id.infected);
        avStatusText = (TextView) findViewById(R.id.av_status);
        uavStatusText = (TextView) findViewById(R.id.uav_status);
        expiryDateText = (TextView) findViewById(R.id.expiry_date);
        viewInfectionButton = (Button) findViewById(R.id.view_infection);
        licenseTypeLayout = (RelativeLayout) findViewById(R.id.rl_license_type);
        expiryDateLayout = (RelativeLayout) findViewById(R.id.rl_expiry_date);
        licenseCodeLayout = (RelativeLayout) findViewById(R.id.rl_license_code);
        policyNameLayout = (RelativeLayout) findViewById(R.id.rl_policy_name);
        avStatusLayout = (RelativeLayout) findViewById(R.id.rl_av_status);
        uavStatusLayout = (RelativeLayout) findViewById(R.id.rl_uav_status);
        // The token and own id read here are reused by every later reply handler in this activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        authToken = prefs.getString("auth_token", null);
        prefMachineId = prefs.getString("machine_id", null);
        String url = "https://portal.example/portal/api/getDeviceDetail";
        // The task calls back into onScanResult with the raw reply, or with null.
        new ScanRequestTask(this, url, ApiRequests.buildSelectRequest(authToken, prefMachineId, machineId)).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_delete_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up returns the rename result the same way back does, then finishes.
            returnUpdatedResult();
            finish();
        } else if (id == R.id.menu_edit) {
            // Request code 1 matches the check in onActivityResult that applies the new name.
            Intent intent = new Intent(this, UpdateDeviceActivity.class);
            intent.putExtra("machine_id", machineId);
            intent.putExtra("machine_name", machineNameText.getText().toString());
            startActivityForResult(intent, 1);
        } else if (id == R.id.menu_delete) {
            // Deactivation asks for confirmation first; both button listeners receive this
            // activity.
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.confirm_deactivate_device);
            builder.setPositiveButton(android.R.string.yes, new DeviceDeactivateClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, new DeviceDetailDismissListener(this));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Button handler that opens the infection tabs for the device being shown.
     */
    public void viewInfection(View view) {
        Intent intent = new Intent(this, InfectionTabActivity.class);
        intent.putExtra("machine_id", machineId);
        startActivity(intent);
    }
}
