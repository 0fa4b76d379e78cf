/*
 * Opens the pattern and PIN screens as the background lock does, with extras naming the app to
 * unlock. It checks that only the stored secret unlocks the app, both in preferences and in
 * AppLockerManager's static map. It also walks the locker settings list: changing from a pattern
 * to a PIN through the same screens, then choosing a locking frequency. setUp clears the locker's
 * static state through AppLockerTest.resetLocker, and the tests reuse that class's drawing and
 * clicking helpers.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import app.scan.AppLockerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pattern and PIN screens (J19) as the background lock opens them, and the locker settings
 * (J20): a new PIN set through them and the locking frequency.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppLockerTest.resetLocker();
	}

	/** The lock screen the background lock opens over the given app. */
	private <T extends Activity> T lockScreen(Class<T> type, String packageName) {
		// The extras mark the screen as unlocking the named package; the tests then expect that
		// package in the stored unlock set.
		Intent intent = new Intent(context, type).putExtra("unlock_app", true)
				.putExtra("unlock_app_name", packageName);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private void enterPin(PinActivity activity, String pin) {
		((EditText) activity.findViewById(R.id.pin_text)).setText(pin);
		// The OK button is found by the platform's own OK text.
		AppLockerTest.clickText(activity, android.R.string.ok);
	}

	private void assertPrompt(Activity activity, int text) {
		assertEquals(context.getString(text),
				((TextView) activity.findViewById(R.id.lock_text)).getText().toString());
	}

	/** The wrong one leaves the app locked and says so for a second; the right one unlocks it. */
	private void assertUnlocked(Activity activity, String packageName) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// A right answer stores the package as the only unlocked app and as the last one unlocked,
		// and marks it TRUE in unlockedApps.
		assertEquals(Collections.singleton(packageName), prefs.getStringSet("app_locker_unlocked_apps", null));
		assertEquals(packageName, prefs.getString("app_locker_last_unlock", null));
		assertEquals(Boolean.TRUE, AppLockerManager.unlockedApps.get(packageName));
	}

	@Test
	public void patternOpensTheAppOnlyWhenRight() {
		prefs.edit().putString("app_locker_pin", "0125").putInt("app_locker_opt", 1).commit();
		PatternActivity pattern = lockScreen(PatternActivity.class, "com.example.mail");

		// 0-1-2 is one dot short of the stored "0125", so the app stays locked (FALSE); after a
		// while the prompt returns to enter_pattern.
		AppLockerTest.draw(pattern, 0, 1, 2);
		assertPrompt(pattern, R.string.pattern_not_match);
		assertFalse(pattern.isFinishing());
		assertEquals(Boolean.FALSE, AppLockerManager.unlockedApps.get("com.example.mail"));
		TestSupport.waitFor(() -> pattern.lockText.getText().toString()
				.equals(context.getString(R.string.enter_pattern)), 3);

		AppLockerTest.draw(pattern, 0, 1, 2, 5);
		assertUnlocked(pattern, "com.example.mail");
	}

	@Test
	public void pinOpensTheAppOnlyWhenRight() {
		prefs.edit().putString("app_locker_pin", "2468").putInt("app_locker_opt", 2).commit();
		PinActivity pin = lockScreen(PinActivity.class, "com.example.mail");

		// 2469 differs from the stored 2468 in its last digit; afterwards the field is cleared and
		// the prompt reset.
		enterPin(pin, "2469");
		assertPrompt(pin, R.string.pin_not_match);
		assertFalse(pin.isFinishing());
		assertEquals(Boolean.FALSE, AppLockerManager.unlockedApps.get("com.example.mail"));
		TestSupport.waitFor(() -> pin.pinText.getText().length() == 0, 3);
		assertPrompt(pin, R.string.enter_pin);

		enterPin(pin, "2468");
		assertUnlocked(pin, "com.example.mail");
	}

	@Test
	public void settingsChangeToAPinAndSetTheFrequency() {
		prefs.edit().putString("app_locker_pin", "0125").putInt("app_locker_opt", 1)
				.putBoolean("app_locker_enable", true).commit();
		AppLockerSettingsActivity settings = Robolectric.buildActivity(AppLockerSettingsActivity.class).setup().get();
		TestSupport.waitFor(() -> settings.findViewById(android.R.id.list) != null, 5);
		ListView list = settings.findViewById(android.R.id.list);
		// Two rows: the first changes the lock and the second sets the frequency.
		TestSupport.waitFor(() -> list.getChildCount() == 2, 5);

		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult change = shadowOf(settings).getNextStartedActivityForResult();
		PatternActivity pattern = AppLockerTest.open(change);
		// With option 1 the change starts on the pattern screen. Choosing to use a PIN ends that
		// screen with a result that makes the settings open the PIN screen instead.
		AppLockerTest.clickText(pattern, R.string.lbl_use_pin);
		shadowOf(settings).receiveResult(change.intent, shadowOf(pattern).getResultCode(),
				shadowOf(pattern).getResultIntent());

		change = shadowOf(settings).getNextStartedActivityForResult();
		PinActivity pin = AppLockerTest.open(change);
		enterPin(pin, "1357");
		assertPrompt(pin, R.string.pin_confirm);
		// A mismatch on confirmation clears the field and asks for confirmation again, not for a
		// new PIN, so entering 1357 next completes the change.
		enterPin(pin, "1358");
		assertPrompt(pin, R.string.pin_not_match);
		TestSupport.waitFor(() -> pin.pinText.getText().length() == 0, 3);
		assertPrompt(pin, R.string.pin_confirm);
		enterPin(pin, "1357");
		assertTrue(pin.isFinishing());
		assertEquals("1357", prefs.getString("app_locker_pin", null));
		assertEquals(2, prefs.getInt("app_locker_opt", 0));
		assertEquals(ChangePinSuccessActivity.class.getName(),
				shadowOf(pin).getNextStartedActivity().getComponent().getClassName());

		// A relock time is stored first so that the frequency choice can be seen clearing it.
		AppLockerManager.relockTimes.put("com.example.mail", 1L);
		list.performItemClick(list.getChildAt(1), 1, 1);
		AlertDialog frequency = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.waitFor(() -> frequency.getListView().getChildCount() == 3, 3);
		// Picking the third of three choices stores the restart frequency string and empties
		// relockTimes.
		shadowOf(frequency).clickOnItem(2);
		TestSupport.waitFor(() -> !frequency.isShowing(), 3);
		assertEquals(context.getString(R.string.settings_locking_freq_restart), prefs.getString("locking_frequency", null));
		assertTrue(AppLockerManager.relockTimes.isEmpty());
	}
}
