/*
 * Sends user feedback to the server. send validates the form, reads machine_id and starts a
 * LogUploadTask that gets this activity as both context and callback, plus the send-log choice.
 * onScanResult treats any reply that decrypts without error as success. It then returns RESULT_OK
 * with a message resource id, logs a type-12 entry with code "0030" holding the description, and
 * finishes.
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
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.home.ui.HomeFragment;
import app.scan.LogUploadTask;
import app.scan.ServerReplyCallback;

import timber.log.Timber;

public class ContactUsActivity extends AppCompatActivity implements ServerReplyCallback {

    private TextView email;
    private TextView description;
    private CheckBox sendLogCheckBox;
    /**
     * Captured by validateInput and cut before logging; a 300-character description becomes its
     * first 250 characters plus "...", 253 in all.
     */
    private String message;
    private ProgressDialog progressDialog;
    /**
     * Read in send and used as the key that decrypts the reply.
     */
    private String machineId;

    @Override
    public void onScanResult(String jsonResponse) {
        progressDialog.dismiss();
        // A null reply or one starting with "###" counts as a failed request.
        if (jsonResponse == null || jsonResponse.startsWith("###")) {
            showRequestError();
        } else {
            try {
                // Success depends only on this decryption not throwing; the decrypted text is not
                // inspected further.
                String decryptedResponse = AesCrypt.decrypt(jsonResponse, machineId);

                Intent intent = new Intent();
                // The extra holds an int string resource id, not text. NavigationItemListener
                // starts this screen with request code 4.
                intent.putExtra("message", R.string.contact_us_send_success);
                setResult(Activity.RESULT_OK, intent);
                LogDatabase db = new LogDatabase(this);
                if (message.length() > 250)
                    message = message.substring(0, 250) + "...";
                db.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(12), "0030",
                        new String[] { message }));
                finish();
            } catch (Exception e) {
                Timber.e(e.getMessage());
                showRequestError();
            }
        }
    }

    public void showRequestError() {
        AppUtils.showAlert(this, R.string.alert_request_error);
    }

    /**
     * Checks every field so all errors show at once. The description may be empty only when log
     * sending is checked; for example, checked with an empty description passes.
     */
    public boolean validateInput() {
        String emailText = email.getText().toString();
        String descriptionText = description.getText().toString();
        boolean sendLog = sendLogCheckBox.isChecked();

        boolean validate = true;

        if (emailText.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            email.setError(getText(R.string.email_invalid));
            validate = false;
        } else {
            email.setError(null);
        }

        if (!sendLog && descriptionText.isEmpty()) {
            description.setError(getText(R.string.description_invalid));
            validate = false;
        } else {
            description.setError(null);
        }

        // Stored even when validation fails; send goes on only if this method returns true.
        message = descriptionText;

        return validate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_contactus);
        setTitle(R.string.title_activity_contact_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        email = findViewById(R.id.input_email);
        description = findViewById(R.id.input_description);
        sendLogCheckBox = findViewById(R.id.checkbox_send_log);

        // With a long version name the checkbox is disabled, so the user cannot change whether
        // logs are sent.
        if (AppUtils.hasLongVersionName(this)) {
            sendLogCheckBox.setEnabled(false);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The email field is prefilled with the stored username, if there is one.
        String usernameText = preferences.getString("username", null);
        if (usernameText != null) {
            email.setText(usernameText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void send(View v) {
        if (!validateInput()) {
            return;
        }

        progressDialog = AppUtils.createProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.sending));
        progressDialog.show();

        String emailText = email.getText().toString();
        String descriptionText = description.getText().toString();
        boolean sendLog = sendLogCheckBox.isChecked();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        machineId = preferences.getString("machine_id", null);

        // The checkbox state is passed along with the request, and the reply comes back to
        // onScanResult.
        new LogUploadTask(this, ApiRequests.buildFeedbackRequest(machineId, emailText, descriptionText), this,
                sendLog).execute();
    }
}
