/*
 * Lets the user request a password reset by email. send validates the address, shows a progress
 * dialog, reads this phone's machine id from default preferences and posts a request built from
 * the email and that id. The reply arrives in onScanResult, which decrypts it with the same id. A
 * result of 1 opens the success screen and closes this one, and any other result reports an
 * unknown email. Null, "###"-prefixed or undecodable replies show the generic request error.
 */
package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.log.Logger;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

import org.json.JSONObject;

/**
 * A screen that requests a password reset for an email address.
 */
public class ForgetPasswordActivity extends AppCompatActivity implements ServerReplyCallback {
    /**
     * Set in send and used in onScanResult as the decryption key, so a reply is only handled after
     * send has run.
     */
    private String machineId;
    private TextView emailInput;
    private ProgressDialog progressDialog;

    @Override
    public void onScanResult(String response) {
        // Dismissed before any branch so the dialog never stays open, even on a null reply.
        progressDialog.dismiss();
        if (response == null || response.startsWith("###")) {
            // display message
            showRequestError();
            return;
        }
        try {
            String decrypted = AesCrypt.decrypt(response, machineId);
            JSONObject jsonObject = new JSONObject(decrypted);
            int result = jsonObject.getInt("result");
            // Only a result of 1 counts as sent; for example, 0 shows the email-not-exist alert
            // and keeps the screen open.
            if (result == 1) {
                Intent forgetPasswordIntent = new Intent(this, ForgetPasswordSuccessActivity.class);
                startActivity(forgetPasswordIntent);
                finish();
            } else {
                AppUtils.showAlert(this, R.string.email_not_exist);
            }

        } catch (Exception ex) {
            // Decryption and JSON errors are only logged and reported; unlike other screens, the
            // token is not touched here.
            Logger.error(ex.getMessage());
            showRequestError();
        }
    }

    /**
     * Show message for general request error
     */
    public void showRequestError() {
        AppUtils.showAlert(this, R.string.alert_request_error);
    }

    /**
     * Validate the email field to see if it is a non-empty email address.
     */
    public boolean validateEmail() {
        String email = emailInput.getText().toString();
        boolean valid;
        // The empty check comes first, so an empty field is rejected before the pattern is tried;
        // both cases show the same field error.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getText(R.string.email_invalid));
            valid = false;
        } else {
            // Clears an error left over from an earlier failed attempt.
            emailInput.setError(null);
            valid = true;
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_forget_password);
        setTitle(R.string.title_activity_forget_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        emailInput = (TextView) findViewById(R.id.input_email);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Send the password reset request for the entered email
     */
    public void send(View view) {
        // An invalid address returns before the dialog is created, so no request is sent.
        if (!validateEmail()) {
            return;
        }
        progressDialog = AppUtils.createProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.sending));
        progressDialog.show();
        String email = emailInput.getText().toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        machineId = prefs.getString("machine_id", null);
        String url = "https://portal.example/portal/api/forgetPassword";
        // Only the email and machine id are filled; the other two login fields are passed as null.
        new ScanRequestTask(this, url, ApiRequests.buildLoginRequest(email, null, machineId, null)).execute();
    }
}
