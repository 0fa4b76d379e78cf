/*
 * Signs a user in by email and password or through Facebook, and offers fingerprint sign-in when
 * the device and stored preferences allow it. The email path runs login, then validateInputs, then
 * authenticate, which sends the request and receives the reply in onScanResult; onScanResult
 * passes the reply to handleAuthResponse. The Facebook path sends its token through a separate
 * callback object. handleAuthResponse decrypts the reply with the machine id, stores the account
 * data in the default shared preferences, sets the reload_main flag and opens MyAccountActivity.
 * The preferences object and the machine id must be loaded before any request is sent, because
 * both are read again when the reply arrives.
 */
package com.dorrevex.secureaplus.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.home.ui.FingerprintLoginDialog;
import app.home.ui.HomeFragment;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import timber.log.Timber;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements ServerReplyCallback {
	/** Booleans */
	private boolean fingerprintEnabled;
	
	/** Strings */
	private String email, machineId;
	
	/** Views */
	private TextView emailInput, passwordInput;
	
	/** Miscellaneous */
	private ProgressDialog progressDialog;
	/**
	 * Receives the Facebook SDK's activity results, which onActivityResult passes in, and hands
	 * them to the callback registered on the login button.
	 */
	private CallbackManager callbackManager;
	/**
	 * SDK login button; loginFb clicks it from code so that another view can start the Facebook
	 * flow.
	 */
	private LoginButton facebookLoginButton;
	/**
	 * Default shared preferences, assigned in onCreate; the request methods read machine_id from
	 * it and handleAuthResponse writes the account data to it, so it must be set before either
	 * runs.
	 */
	SharedPreferences preferences;
	
	/**
	 * Sends the Facebook access token and the stored machine id to the Facebook login endpoint.
	 * The reply goes to a LoginAuthCallback that holds this activity and a LogDatabase, not to
	 * onScanResult. machineId is kept in the field because handleAuthResponse uses it as the
	 * decryption key.
	 */
	void loginWithFacebook(LoginResult loginResult) {
		/** Show progress */
		progressDialog = AppUtils.createProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getText(R.string.authenticating));
		progressDialog.show();		
		LogDatabase db = new LogDatabase(this);
		
		String token = loginResult.getAccessToken().getToken();
		machineId = preferences.getString("machine_id", null);
		LoginAuthCallback callback = new LoginAuthCallback(this, db);
		new ScanRequestTask(callback, "https://portal.example/portal/api/loginFb",
				ApiRequests.buildFacebookLoginRequest(token, machineId)).execute();		
	}
	
	/**
	 * Checks fingerprint hardware, then enrolled fingerprints, then a secure lock screen, stopping
	 * at the first failure and showing that failure's alert. For example, a phone with a sensor
	 * but no enrolled finger shows the none-enrolled alert and returns false.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canUseFingerprint() {
		boolean valid = false;
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		
		try {
			/** Hardware does not support fingerprint */
			if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
				AppUtils.showAlert(this, R.string.alert_fingerprint_unsupported);
			} else if (!fingerprintManager.hasEnrolledFingerprints()) { /** User has no fingerprint enrolled */
				AppUtils.showAlert(this, R.string.alert_fingerprint_none);
			} else if (!keyguardManager.isKeyguardSecure()) { /** Lock screen not set */  
				AppUtils.showAlert(this, R.string.alert_fingerprint_lockscreen_none);
			} else {
				valid = true;
			}
		} catch (SecurityException e) {
			/** No permission for fingerprint */
			Timber.e(e);
			Timber.e(e.getMessage());
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * The email/password request in authenticate registers this activity as its callback, so its
	 * replies are handled with the Facebook flag off and the username taken from the typed email.
	 */
	@Override
	public void onScanResult(String result) {
		/** Process auth response */
		handleAuthResponse(result, false);
	}
	
	/**
	 * Shows a progress dialog that handleAuthResponse dismisses. Stores the email because
	 * handleAuthResponse saves it as the username on this path, then sends the credentials
	 * together with the machine id and Android id.
	 */
	public void authenticate(String email, String password) {
		/** Show progress */
		progressDialog = AppUtils.createProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getText(R.string.authenticating));
		progressDialog.show();		
		
		this.email = email;
		machineId = preferences.getString("machine_id", null);
		String androidId = AppUtils.getAndroidId(this);
		new ScanRequestTask(this, "https://portal.example/portal/api/login",
				ApiRequests.buildLoginRequest(email, password, machineId, androidId)).execute();
	}
	
	/**
	 * A null reply, or one starting with ###, counts as a transport failure. Anything else is
	 * decrypted with machineId and parsed as JSON, and its result field decides the outcome. Any
	 * exception while decrypting or parsing, including a missing name, token or photoId, falls
	 * back to the same request error alert.
	 */
	public void handleAuthResponse(String result, boolean facebook) {
		progressDialog.dismiss();
		
		if (result == null || result.startsWith("###")) {
			/** Request error */
			showRequestError();			
			return;
		}
		
		try {
			result = AesCrypt.decrypt(result, machineId);
			
			JSONObject json = new JSONObject(result);
			// Zero means success. Any other code indexes the authenticate_message string array, so
			// code 3 shows the fourth entry.
			int code = json.getInt("result");
			
			if (code == 0) {
				/** Successfully authenticated, go to Account activity */
				String name = json.getString("name");
				String token = json.getString("token");
				String photoId = json.getString("photoId");
				
				String email = this.email;
				// The Facebook reply carries the account email; the email path uses the address
				// typed earlier.
				if (facebook) {
					email = json.getString("email");
				}
				
				// Setting reload_main makes MainActivity recreate itself on its next resume, so
				// its drawer header shows the new account.
				SharedPreferences.Editor editor = preferences.edit();
				/** Mark to reload main */
				editor.putBoolean("reload_main", true);
				
				String oldEmail = preferences.getString("username", null);
				if (oldEmail == null) {
					Timber.i("[Login] previous fingerprint user not found");
				}
				if (oldEmail != null) {
					Timber.i("[Login] previous fingerprint user found");
				}
				// Stored fingerprint credentials belong to the previous username. A different user
				// signing in therefore clears the fingerprint switch, the encrypted credentials
				// and the iv entry. A first login, with no stored username, clears nothing.
				if (oldEmail != null && !oldEmail.equals(email)) {
					/** Wipe old fingerprint data */	
					Timber.i("[Login] ...and doesn't match current login user! Wiping previous fingerprint user.");
					editor.putBoolean("pref_fingerprint", false);
					editor.remove("encrypted_credentials");
					editor.remove("iv");
					editor.remove("full_name");
				}
				
				// full_name is written again right after the wipe, so only the fingerprint entries
				// stay cleared.
				editor.putString("full_name", name);
				editor.putString("auth_token", token);
				editor.putString("photo_id", photoId);
				editor.putString("username", email);
				// commit writes synchronously, so the values are stored before MyAccountActivity
				// starts.
				editor.commit();
				
				// Only email/password logins made while fingerprint was off at screen start write
				// this log entry, using the full name just saved.
				if (!facebook && !fingerprintEnabled) {
					/** Log message */
					LogDatabase db = new LogDatabase(this);
					String timestamp = HomeFragment.currentTimestamp();
					LogsInfo info = new LogsInfo(timestamp, String.valueOf(6), "0018",
							new String[] { preferences.getString("full_name", "") });
					db.insertLog(info);
				}
				
				Intent intent = new Intent(this, MyAccountActivity.class);
				// An absent trialLicense field counts as false. When it is true, MyAccountActivity
				// receives a string resource id as its message extra.
				if (json.has("trialLicense") && json.getBoolean("trialLicense")) {
					intent.putExtra("message", R.string.trial_license_generated);
				}
				
				startActivity(intent);
				// Finishing removes the login screen, so Back from the account screen does not
				// return to it.
				finish();
			} else {
				String[] messages = getResources().getStringArray(R.array.authenticate_message);
				AppUtils.showAlert(this, messages[code]);
				
				// Ends any Facebook session after a rejected login, so the SDK session does not
				// outlive the failed attempt.
				if (AccessToken.getCurrentAccessToken() != null) {
					/** facebook login was successful */
					LoginManager.getInstance().logOut();
				}
			}
		} catch (Exception e) {
			Timber.e(e.getMessage());
			/** Request error */
			showRequestError();			
		}
	}
	
	public void createAccount(View v) {
		Timber.d("createAccount");
		
		Intent intent = new Intent(this, CreateAccountActivity.class);
		startActivity(intent);
	}
	
	public void forgetPassword(View v) {
		Timber.d("forgetPassword");
		
		Intent intent = new Intent(this, ForgetPasswordActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Returns before any network work when validation fails, leaving the field errors visible.
	 */
	public void login(View v) {
		if (!validateInputs()) {
			return;
		}
		
		this.email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		authenticate(email, password);
	}
	
	/**
	 * Passes a click from another view to the SDK button; the resulting Facebook login comes back
	 * through onActivityResult.
	 */
	public void loginFb(View v) {
		facebookLoginButton.performClick();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasFingerprintEnrolled() {
		FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		
		return fingerprintManager.hasEnrolledFingerprints();
	}	
	
	/**
	 * Used by both login paths; it also ends any Facebook session so that the next Facebook
	 * attempt starts from scratch.
	 */
	public void showRequestError() {
		AppUtils.showAlert(this, R.string.alert_request_error);
		
		if (AccessToken.getCurrentAccessToken() != null) {
			/** facebook was logged in */
			LoginManager.getInstance().logOut();
		}
	}
	
	/**
	 * Both fields are checked on every call so that both errors can show at once. For example, a
	 * valid email with the four-character password abcd clears the email error but marks the
	 * password, because at least five characters are required.
	 */
	public boolean validateInputs() {
		boolean valid = true;
		
		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		
		if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailInput.setError(getText(R.string.email_invalid));
			valid = false;
		} else {
			emailInput.setError(null);
		}
		
		if (password.isEmpty() || password.length() < 5) {
			passwordInput.setError(getText(R.string.password_invalid));
			valid = false;
		} else {
			passwordInput.setError(null);
		}
		
		return valid;
	}	
	
	/**
	 * The Facebook SDK returns its login result through this activity, and passing it to
	 * callbackManager is what lets the LoginFacebookCallback registered in onCreate receive it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_login);
		setTitle(R.string.title_activity_login);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ImageView whiteSplash = (ImageView) findViewById(R.id.whiteSplash);
		ImageView darkSplash = (ImageView) findViewById(R.id.darkSplash);
		
		// FingerprintManager exists only from API 23, so the fingerprint button is removed on
		// older releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			/** Hide fingerprint button */
			View fingerprintView = findViewById(R.id.button_fingerprint);
			fingerprintView.setVisibility(View.GONE);
		}
		
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);			
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean isDarkTheme = preferences.getBoolean("theme_dark", false);
        // Shows the splash image that matches the theme_dark preference.
        View splash = isDarkTheme ? findViewById(R.id.darkSplash) : findViewById(R.id.whiteSplash);
        splash.setVisibility(View.VISIBLE);
		
		emailInput = (TextView) findViewById(R.id.input_email);
		passwordInput = (TextView) findViewById(R.id.input_password);
		facebookLoginButton = (LoginButton) findViewById(R.id.fb_login_button);
		Button fingerprintButton = (Button) findViewById(R.id.button_fingerprint);
		
		callbackManager = CallbackManager.Factory.create();
		facebookLoginButton.registerCallback(callbackManager, new LoginFacebookCallback(this));
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read once here; setupFingerprint and the success path of handleAuthResponse use this
		// value rather than reading the preference again.
		fingerprintEnabled = preferences.getBoolean("pref_fingerprint", false);
		
		// When fingerprint login is already set up, the fingerprint dialog opens immediately.
		// Otherwise the reset fingerprint button is hidden.
		if (fingerprintEnabled && hasFingerprintEnrolled()) {
			fingerprintButton.setText(R.string.login);
			
			FingerprintLoginDialog dialog = new FingerprintLoginDialog();
			dialog.show(getFragmentManager(), "fragment_fingerprint_login");
		} else {
			/** Hide reset fingerprint button */
			View resetView = findViewById(R.id.reset_fingerprint);
			resetView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar up arrow closes this screen.
		case android.R.id.home:
			finish();
			break;
		
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Asks for confirmation before resetting fingerprint data; the listeners for both buttons
	 * receive this activity.
	 */
	public void resetFingerprint(View v) {
		Timber.d("resetFingerprint");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.reset_fingerprint_data);
		builder.setPositiveButton(R.string.dialog_confirm, new FingerprintResetListener(this));
		builder.setNegativeButton(R.string.cancel, new LoginCancelDialogListener(this));
		builder.show();
	}
	
	/**
	 * Opens the fingerprint login dialog when fingerprint login is on and fingerprints are
	 * enrolled. Otherwise, if canUseFingerprint passes, it starts AuthorizeFingerPrintActivity to
	 * set fingerprint login up.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void setupFingerprint(View v) {
		if (fingerprintEnabled && hasFingerprintEnrolled()) {
			FingerprintLoginDialog dialog = new FingerprintLoginDialog();
			dialog.show(getFragmentManager(), "fragment_fingerprint_login");
		} else if (canUseFingerprint()) {
			Intent intent = new Intent(this, AuthorizeFingerPrintActivity.class);
			startActivity(intent);			
		}
	}
}
