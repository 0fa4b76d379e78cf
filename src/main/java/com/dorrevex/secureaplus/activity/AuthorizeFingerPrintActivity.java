/*
 * Turns on fingerprint sign-in by first checking the typed email and password with the server.
 * authorizeUseOfFingerprint reads machine_id into machineId, shows a progress dialog and starts a
 * login request wrapped in a FingerprintAuthorizeListener. handleResponse, also reached through
 * onScanResult, decrypts the reply with that same machineId. On result 0 it encrypts the
 * credentials, saves the profile fields and sends the new token straight back in a logout request.
 * Any other result, or any failure, shows an alert and signs out of Facebook if a Facebook token
 * is present.
 */
package com.dorrevex.secureaplus.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Signs in with the typed email and password and, when the server accepts them, stores
 * "email:password" encrypted under an Android keystore key and sets pref_fingerprint.
 */
public class AuthorizeFingerPrintActivity extends AppCompatActivity implements ServerReplyCallback {

    /**
     * Bound in onCreate and read again by encryptCredentials when the reply arrives, so the text
     * stored is whatever the fields hold at that moment, not at request time.
     */
    private TextView emailInput;
    private TextView passwordInput;
    /**
     * Set by authorizeUseOfFingerprint and used as the decryption key in handleResponse, so a
     * reply can only be decoded after that method has run.
     */
    private String machineId;
    /**
     * Each request replaces this dialog. handleResponse dismisses only the current one, and the
     * logging-out dialog it opens on success is not dismissed in this class.
     */
    ProgressDialog progressDialog;

    Context context;

    @Override
    public void onScanResult(String jsonResponse) {
        handleResponse(jsonResponse, false);
    }

    public void handleResponse(String response, boolean fromFacebook) {
        progressDialog.dismiss();
        // A null reply or one starting with "###" counts as a failed request, and no decryption is
        // attempted.
        if (response == null || response.startsWith("###")) {
            showRequestError();
        } else {
            try {
                // A wrong key, malformed JSON or a missing field all throw here or below, and
                // every such case ends in the generic request error of the catch block.
                String decryptedResponse = AesCrypt.decrypt(response, machineId);
                JSONObject jsonObject = new JSONObject(decryptedResponse);

                int result = jsonObject.getInt("result");
                // A non-zero result indexes authenticate_message directly; for example, result 2
                // shows the third string of that array.
                if (result == 0) {
                    // Runs before name, token and photoId are read, so the credentials and
                    // pref_fingerprint are already stored even if one of those reads then throws.
                    encryptCredentials();
                    String fullName = jsonObject.getString("name");
                    String authToken = jsonObject.getString("token");
                    String photoId = jsonObject.getString("photoId");

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("full_name", fullName);
                    editor.putString("auth_token", authToken);
                    editor.putString("photo_id", photoId);
                    editor.putString("username", emailInput.getText().toString());
                    // commit writes synchronously, so the reads just below already see the new
                    // auth_token.
                    editor.commit();

                    String savedMachineId = preferences.getString("machine_id", null);
                    authToken = preferences.getString("auth_token", null);

                    progressDialog = AppUtils.createProgressDialog(this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getText(R.string.logging_out));
                    progressDialog.show();

                    // The token issued by the login is sent back at once with the stored machine
                    // id in a logout request, whose reply goes to a FingerprintLogoutListener
                    // wrapping this activity.
                    new ScanRequestTask(new FingerprintLogoutListener(this), "https://portal.example/api/logout",
                            ApiRequests.buildTokenRequest(authToken, savedMachineId)).execute();

                } else {
                    AppUtils.showAlert(this, getResources().getStringArray(R.array.authenticate_message)[result]);

                    //if authorize with facebook credentials fail, logout of facebook
                    if (AccessToken.getCurrentAccessToken() != null)
                        LoginManager.getInstance().logOut();
                }
            } catch (Exception e) {
                // Only the exception message is logged before the user sees the generic alert.
                Timber.e(e.getMessage());
                showRequestError();
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler. The dialog stays up until handleResponse
     * dismisses it.
     */
    public void authorizeUseOfFingerprint(View view) {
        progressDialog = AppUtils.createProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.authenticating));
        progressDialog.show();

        String username = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // May be null if machine_id was never stored; it is passed to the request and to
        // decryption as it is.
        machineId = preferences.getString("machine_id", null);
        String androidId = AppUtils.getAndroidId(this);

        new ScanRequestTask(new FingerprintAuthorizeListener(this), "https://portal.example/api/login",
                ApiRequests.buildLoginRequest(username, password, machineId, androidId)).execute();
    }

    /**
     * The annotation only silences lint; KeyGenParameterSpec needs API 23, so callers must not
     * reach this method on older devices.
     */
    @TargetApi(23)
    public void encryptCredentials() {
        // Each call generates a new key under this fixed alias, replacing the earlier one, so only
        // the latest encrypted_credentials and iv pair matches the stored key.
        String KEY_NAME = "default_key";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

            Cipher c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The AndroidKeyStore must be loaded before getKey can return the key just generated.
            keyStore.load(null);
            // No IV is passed, so the cipher creates a random one. getIV must be read and saved,
            // or the text could never be decrypted.
            c.init(Cipher.ENCRYPT_MODE, (SecretKey)keyStore.getKey(KEY_NAME, null));

            // Encrypt the text
            byte[] iv = c.getIV();
            // Stored as email, a colon, then password, encoded as UTF-8 bytes.
            String text = emailInput.getText().toString() + ":" + passwordInput.getText().toString();
            byte[] encoded = c.doFinal(text.getBytes(Charset.forName("UTF-8")));

            // With DEFAULT flags the output may carry line breaks. A 16-byte AES IV becomes 24
            // Base64 characters plus a newline.
            String encodedText = Base64.encodeToString(encoded, Base64.DEFAULT);
            String encodedIV = Base64.encodeToString(iv, Base64.DEFAULT);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("encrypted_credentials", encodedText);
            editor.putString("iv", encodedIV);
            // Reached only after doFinal succeeds. Any listed exception skips every write and is
            // only logged, leaving fingerprint sign-in off.
            editor.putBoolean("pref_fingerprint", true);
            editor.commit();
        } catch (NoSuchProviderException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                NoSuchPaddingException | CertificateException | IOException | InvalidKeyException |
                UnrecoverableKeyException | KeyStoreException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
        }
    }

    /**
     * Shared failure path for a null, "###" or undecodable reply.
     */
    public void showRequestError() {
        AppUtils.showAlert(this, R.string.alert_request_error);

        //if authorize with facebook credentials fail, logout of facebook
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_authorize_fingerprint);
        setTitle(R.string.title_activity_authorize_fingerprint);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        emailInput = findViewById(R.id.input_fingerprint_email);
        passwordInput = findViewById(R.id.input_fingerprint_password);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button finishes the screen, and the item is still passed to super for its return
        // value.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
