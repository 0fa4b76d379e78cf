package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

/**
 * The App Locker pattern screen. With change_pin a new pattern is drawn twice; otherwise the
 * drawing is checked against the stored one, and with unlock_app that unlocks unlock_app_name.
 * PatternLockListener does the checking.
 */
public class PatternActivity extends AppCompatActivity {
	/**
	 * Static, so AppLockerActivity can dismiss the loading dialog after this screen has finished.
	 */
	static ProgressDialog progressDialog;
	PatternLockView lockView;
	TextView lockText;
	Button switchButton;
	Button resetButton;
	boolean changePin;
	boolean patternSet;
	boolean unlockApp;
	/**
	 * The first drawing of a new pattern.
	 */
	String pattern;
	/**
	 * The stored pattern, null when none is set.
	 */
	String pin;
	Context activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_pattern);
		activityContext = this;

		changePin = getIntent().getBooleanExtra("change_pin", false);
		unlockApp = getIntent().getBooleanExtra("unlock_app", false);
		pin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("app_locker_pin", null);

		lockText = (TextView) findViewById(R.id.lock_text);
		lockView = (PatternLockView) findViewById(R.id.lock_view);
		switchButton = (Button) findViewById(R.id.switch_button);
		resetButton = (Button) findViewById(R.id.reset_button);
		lockView.addPatternLockListener(new PatternLockListener(this));
		// Only a change offers the switch to a PIN.
		updateButtons(changePin, false);
	}

	/**
	 * Shows or hides the switch to a PIN and the start-over button.
	 */
	void updateButtons(boolean switchShown, boolean resetShown) {
		switchButton.setVisibility(switchShown ? View.VISIBLE : View.GONE);
		resetButton.setVisibility(resetShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * The caller restarts the change on the PIN screen (change_opt 2).
	 */
	public void switchLock(View view) {
		Intent intent = new Intent();
		intent.putExtra("change_opt", 2);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Drops the first drawing of a new pattern, so it is drawn again.
	 */
	public void resetLock(View view) {
		patternSet = false;
		pattern = null;
		lockText.setText(R.string.enter_pattern);
		updateButtons(true, false);
	}
}
