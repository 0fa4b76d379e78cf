package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

import app.scan.AppLockerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The App Locker PIN screen, the twin of PatternActivity: with change_pin a new PIN is entered
 * twice; otherwise the entry is checked against the stored one, and with unlock_app that unlocks
 * unlock_app_name.
 */
public class PinActivity extends AppCompatActivity {
	/**
	 * Static, so AppLockerActivity can dismiss the loading dialog after this screen has finished.
	 */
	static ProgressDialog progressDialog;
	TextView lockText;
	EditText pinText;
	Button switchButton;
	Button resetButton;
	boolean changePin;
	boolean pinSet;
	boolean unlockApp;
	/**
	 * The first entry of a new PIN.
	 */
	String newPin;
	/**
	 * The stored PIN, null when none is set.
	 */
	String pin;
	Context activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_pin);
		activityContext = this;

		changePin = getIntent().getBooleanExtra("change_pin", false);
		unlockApp = getIntent().getBooleanExtra("unlock_app", false);
		pin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("app_locker_pin", null);

		lockText = (TextView) findViewById(R.id.lock_text);
		pinText = (EditText) findViewById(R.id.pin_text);
		switchButton = (Button) findViewById(R.id.switch_button);
		resetButton = (Button) findViewById(R.id.reset_button);
		// Only a change offers the switch to a pattern.
		updateButtons(changePin, false);
	}

	/**
	 * Shows or hides the switch to a pattern and the start-over button.
	 */
	void updateButtons(boolean switchShown, boolean resetShown) {
		switchButton.setVisibility(switchShown ? View.VISIBLE : View.GONE);
		resetButton.setVisibility(resetShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * The OK button. Works as PatternLockListener does for a drawing.
	 */
	public void enterPin(View view) {
		String currentPin = pinText.getText().toString();
		// An empty entry is ignored, as a drawing always has a dot.
		if (currentPin.isEmpty()) {
			return;
		}
		if (changePin) {
			// The first entry is stored and the second must match it.
			if (!pinSet) {
				newPin = currentPin;
				pinSet = true;
				pinText.setText("");
				lockText.setText(R.string.pin_confirm);
				updateButtons(false, true);
			} else if (currentPin.equals(newPin)) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				// Saving also sets lock option 2 and enables the app locker.
				editor.putString("app_locker_pin", newPin);
				editor.putInt("app_locker_opt", 2);
				editor.putBoolean("app_locker_enable", true);
				editor.commit();
				setResult(RESULT_OK, new Intent());
				finish();
				// go to another activity to provide the notice of success
				Intent intent = new Intent(getApplicationContext(), ChangePinSuccessActivity.class);
				startActivityForResult(intent, 1);
			} else {
				showError(new PinConfirmResetTask(this, lockText.getTextColors().getDefaultColor()));
			}
		} else if (pin != null) {
			// With no stored pin the entry is ignored.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// copy the stored set, the instance returned by the preferences must not be modified
			Set<String> unlockedApps = new HashSet<String>(prefs.getStringSet("app_locker_unlocked_apps", new HashSet<String>()));
			String packageName = getIntent().getStringExtra("unlock_app_name");
			if (pin.equals(currentPin)) {
				if (unlockApp) {
					unlockedApps.add(packageName);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("app_locker_last_unlock", packageName);
					editor.putStringSet("app_locker_unlocked_apps", unlockedApps);
					editor.apply();
					AppLockerManager.unlockedApps.put(packageName, true);
				} else {
					// dismissed by AppLockerActivity once its list is built
					progressDialog = AppUtils.createProgressDialog(activityContext);
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getText(R.string.loading));
					progressDialog.show();
				}
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				// A wrong PIN marks the package as locked in the shared map.
				AppLockerManager.unlockedApps.put(packageName, false);
				showError(new PinErrorResetTask(this, lockText.getTextColors().getDefaultColor()));
			}
		}
	}

	/**
	 * Shows the mismatch in red; after 1000 ms resetTask restores the prompt and its color.
	 */
	private void showError(Runnable resetTask) {
		lockText.setText(R.string.pin_not_match);
		lockText.setTextColor(getResources().getColor(R.color.colorRed));
		pinText.setTextColor(getResources().getColor(R.color.colorRed));
		new Handler().postDelayed(resetTask, 1000);
	}

	/**
	 * The caller restarts the change on the pattern screen (change_opt 1).
	 */
	public void switchLock(View view) {
		Intent intent = new Intent();
		intent.putExtra("change_opt", 1);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Drops the first entry of a new PIN, so it is entered again.
	 */
	public void resetLock(View view) {
		pinSet = false;
		newPin = null;
		pinText.setText("");
		lockText.setText(R.string.enter_pin);
		updateButtons(true, false);
	}
}
