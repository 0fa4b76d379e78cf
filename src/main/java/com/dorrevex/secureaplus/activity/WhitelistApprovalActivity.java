/*
 * Shows one whitelist request passed in the intent and lets it be approved or rejected. onCreate
 * fills the detail rows from the WhitelistApprovalInfo extra and attaches the approve and reject
 * listeners only to a new request. It also fires a ScanRequestTask whose reply is handled in
 * onScanResult. That reply sets the detection text and shows the approve, reject and remarks
 * controls only for a new request when premium is 1. handleScanResult processes the reply to an
 * approve or reject call and, on success, returns the outcome and list position to the caller.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.WhitelistApprovalInfo;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import app.log.Logger;

import org.json.JSONObject;

public class WhitelistApprovalActivity extends AppCompatActivity implements ServerReplyCallback {

    /**
     * Shown near the start of onCreate and dismissed only in onScanResult, so it spins until the
     * detection request answers.
     */
    private ProgressDialog progressDialog;

    /**
     * Taken from the app_position extra, defaulting to 0, and returned unchanged with a successful
     * result.
     */
    private int appPosition;

    /**
     * The request's status as received; it decides both which rows onCreate shows and whether
     * onScanResult reveals the buttons.
     */
    private int status;

    /**
     * Read from preferences in onCreate, sent with the detection request, and passed to
     * AesCrypt.decrypt with every reply.
     */
    String machineId;

    private TextView uavDetectionView;

    /**
     * Stays hidden or becomes visible in onScanResult, together with remarksLayout, once the
     * premium flag is known.
     */
    private LinearLayout approveRejectLayout;

    private TextInputLayout remarksLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_whitelist_approval);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        progressDialog = AppUtils.createProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(this.getText(R.string.loading));
        progressDialog.show();

        Intent intent = getIntent();

        // The caller must supply whitelist_approval_info, because every row below reads from it.
        WhitelistApprovalInfo appInfo = intent.getParcelableExtra("whitelist_approval_info");

        TextView machineIdView = (TextView) this.findViewById(R.id.machine_id);
        machineIdView.setText(appInfo.getMachineId());

        TextView machineNameView = (TextView) this.findViewById(R.id.machine_name);
        machineNameView.setText(appInfo.getMachineName());

        TextView filenameView = (TextView) this.findViewById(R.id.filename);
        filenameView.setText(appInfo.getFilename());

        TextView filesizeView = (TextView) this.findViewById(R.id.filesize);
        // The size is shown as a plain number, so 2048 appears as "2048" with no unit.
        filesizeView.setText(String.valueOf(appInfo.getFilesize()));

        TextView sha256View = (TextView) this.findViewById(R.id.sha256);
        sha256View.setText(appInfo.getSha256());

        TextView trustLevelView = (TextView) this.findViewById(R.id.trust_level);
        String[] trustLevelArray = this.getResources().getStringArray(
                R.array.whitelist_trust_level);
        // getTrustLevel is used as an index, so it must lie between 0 and the length of
        // whitelist_trust_level minus one.
        trustLevelView.setText(trustLevelArray[appInfo.getTrustLevel()]);

        uavDetectionView = (TextView) this.findViewById(R.id.uav_detection);

        // Requesters and reasons are split on ";" and paired by position. For example, requestedBy
        // "u1; u2" with reason "lost;new" gives "u1: lost" and "u2: new" on two lines. A requester
        // with no reason at its index is shown alone.
        String[] requesterArray = appInfo.getRequestedBy().split(";");
        if (requesterArray != null && requesterArray.length > 0) {
            String[] reasonArray = appInfo.getReason().split(";");
            StringBuilder reason = new StringBuilder();
            int i = 0;
            for (String requester : requesterArray) {
                requester = requester.trim();
                // A newline goes only between entries, so the text has no leading or trailing
                // break.
                if (reason.length() > 0) {
                    reason.append("\n");
                }
                reason.append(requester);

                // Reasons beyond the number of requesters are never shown.
                if (reasonArray.length > i) {
                    reason.append(":").append(" ").append(reasonArray[i].trim());
                }
                i++;
            }
            // If requestedBy is empty and no reason follows, nothing is built and the view keeps
            // its layout text.
            if (reason.length() > 0) {
                TextView reasonView = (TextView) this.findViewById(R.id.reason);
                reasonView.setText(reason.toString());
            }
        }

        final EditText adminRemarksInput = (EditText) this.findViewById(R.id.input_admin_remarks);

        final SharedPreferences sharedPref = PreferenceManager.
                getDefaultSharedPreferences(this.getApplicationContext());

        // A missing auth_token or machine_id gives null, which is passed on to the listeners and
        // the request unchanged.
        final String token = sharedPref.getString("auth_token", null);
        machineId = sharedPref.getString("machine_id", null);

        appPosition = this.getIntent().getIntExtra("app_position",
                0);

        approveRejectLayout = (LinearLayout) this.findViewById(R.id.approve_reject_button);

        remarksLayout = (TextInputLayout) this.findViewById(R.id.input_layout_admin_remarks);

        Button approveButton = (Button) this.findViewById(R.id.approve_button);

        Button rejectButton = (Button) this.findViewById(R.id.reject_button);

        status = appInfo.getStatus();

        // Only a new request gets click listeners and has its status and date rows removed. For
        // any other status the buttons get no listeners, and those two rows are filled instead.
        if (status == WhitelistApprovalInfo.STATUS_NEW) {
            approveButton.setOnClickListener(new ApproveClickListener(this, token,
                    appInfo, adminRemarksInput));

            rejectButton.setOnClickListener(new RejectClickListener(this, token,
                    appInfo, adminRemarksInput));

            RelativeLayout approvalStatusRow = (RelativeLayout) this.findViewById(R.id.relative_layout_07);
            RelativeLayout approveRejectDateRow = (RelativeLayout) this.findViewById(R.id.relative_layout_08);

            approvalStatusRow.setVisibility(View.GONE);
            approveRejectDateRow.setVisibility(View.GONE);
        } else {
            TextView statusView = (TextView) this.findViewById(R.id.approval_status);
            String[] statusArray = this.getResources().getStringArray(
                    R.array.whitelist_approval_status);
            // The status is used as an index, so it must be a valid position in
            // whitelist_approval_status.
            statusView.setText(statusArray[appInfo.getStatus()]);

            TextView approveRejectDate = (TextView) this.findViewById(R.id.approve_reject_date);
            approveRejectDate.setText(appInfo.getApproveRejectDate());
        }

        // The request carries the token, the stored machineId, and the file's hash, size and
        // requesting machine id. Its reply is expected in onScanResult, since this activity is
        // passed as the callback.
        ScanRequestTask scanRequestTask = new ScanRequestTask(this, "https://portal.example/api/getUavDetection",
                ApiRequests.buildFileInfoRequest(token, machineId, appInfo.getSha256(),
                        appInfo.getFilesize(), appInfo.getMachineId()));
        scanRequestTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen without setResult, so the caller gets the default cancelled
        // result.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A portal result of 0 finishes with RESULT_OK, returning scan_status 1 when approved is true
     * and 3 otherwise, together with app_position. A null response is ignored.
     */
    void handleScanResult(String response, boolean approved) {
        if(response != null) {
            // A response starting with "###" marks a failed request
            if (response.startsWith("###")) {
                showRequestError();
            } else {
                try {
                    // The reply is decrypted with machineId before parsing. A decrypt or JSON
                    // error, or a missing or non-numeric result, ends in the catch below and shows
                    // the alert.
                    String jsonString = AesCrypt.decrypt(response, machineId);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int success = jsonObject.getInt("result");
                    if (success == 0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("scan_status", (approved) ? WhitelistApprovalInfo.STATUS_APPROVED : WhitelistApprovalInfo.STATUS_REJECTED);
                        returnIntent.putExtra("app_position", appPosition);
                        setResult(Activity.RESULT_OK, returnIntent);
                        this.finish();
                    } else {
                        // Any nonzero result shows the alert and leaves the activity open with no
                        // result set.
                        showRequestError();
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                    showRequestError();
                }
            }
        }
    }

    /**
     * Shared by every failure path of handleScanResult; it shows an alert and nothing else.
     */
    private void showRequestError() {
        AppUtils.showAlert(this, R.string.alert_request_error);

    }

    @Override
    public void onScanResult(String response) {
        // Dismissed before the null check, so even a null reply closes the spinner.
        progressDialog.dismiss();
        if(response != null) {
            Intent intent = null;
            // Unlike handleScanResult, a "###" reply here calls AppUtils.invalidateToken and opens
            // MainActivity.
            if (response.startsWith("###")) {
                AppUtils.invalidateToken(this);
                intent = new Intent(this, MainActivity.class);
            } else {
                try {
                    String jsonString = AesCrypt.decrypt(response, machineId);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // The status indexes the scan_status array. A value out of range throws and,
                    // through the catch, is treated like a failed reply.
                    int scanStatus = jsonObject.getInt("status");
                    String[] scanStatusArray = this.getResources().getStringArray(
                            R.array.scan_status);
                    uavDetectionView.setText(scanStatusArray[scanStatus]);

                    int premium = jsonObject.getInt("premium");
                    // The controls become visible only when premium is 1 and the request is still
                    // new. Premium 1 with an approved request, or premium 0 with a new one, leaves
                    // them invisible.
                    if(premium == 1) {
                        if(status == WhitelistApprovalInfo.STATUS_NEW) {
                            approveRejectLayout.setVisibility(View.VISIBLE);
                            remarksLayout.setVisibility(View.VISIBLE);
                        } else {
                            approveRejectLayout.setVisibility(View.INVISIBLE);
                            remarksLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        approveRejectLayout.setVisibility(View.INVISIBLE);
                        remarksLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    // Any decrypt, JSON or index error invalidates the token and opens
                    // MainActivity, the same as a "###" reply.
                    Logger.logError(e.getMessage());
                    AppUtils.invalidateToken(this);
                    intent = new Intent(this, MainActivity.class);
                }
            }
            // intent is set only on the two failure paths, so a good reply starts nothing and the
            // screen stays.
            if(intent != null) {
                startActivity(intent);
            }
        }
    }
}
