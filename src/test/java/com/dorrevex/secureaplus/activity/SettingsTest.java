/*
 * Drives the settings screen the way a user reaches it: main() builds the main activity and waits
 * for its home fragment, drawer() fires a drawer entry and reads the intent it started, and
 * settings() builds an activity from that intent. click() finds a preference row by its key and
 * idles the main looper, so the listener's effects are in place before the asserts. The asserts
 * then read shared preferences, the package manager, the job scheduler and the log database
 * through logCodes(). Each test starts with a new machine id in the default preferences, and the
 * class starts the test server once before any test.
 */
package com.dorrevex.secureaplus.activity;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.receiver.RealTimeScanReceiver;

import app.scan.AppLockerManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, opened from the main screen's drawer: each switch and what its listener does, and
 * clear log.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Context context;
	private SharedPreferences prefs;

	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// 1L << 60 makes the top hex digit at least 1, so toHexString always gives exactly 16
		// digits (0x1000000000000000 is the smallest), and nanoTime makes the id differ from test
		// to test.
		prefs.edit().putString("machine_id", Long.toHexString(System.nanoTime() | 1L << 60).toUpperCase()).commit();
	}

	static ActivityController<MainActivity> main() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Returns only once a fragment tagged "home" exists or the wait of 5 gives up, so callers
		// start from a main screen whose home content is in place.
		TestSupport.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("home") != null, 5);
		return controller;
	}

	/** Picks a drawer entry of the main screen and returns the screen it starts. */
	static Intent drawer(MainActivity main, int id) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	private ActivityController<SettingsActivity> settings(MainActivity main) {
		Intent intent = drawer(main, R.id.nav_settings);
		// Fails early, before an activity is built from the intent, if the settings drawer entry
		// starts some other screen.
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	/** Clicks the row of a setting as the user does; the screen may recreate itself. */
	private void click(ActivityController<SettingsActivity> settings, String key) {
		ListView list = settings.get().getFragmentManager().findFragmentById(R.id.content_frame).getView()
				.findViewById(android.R.id.list);
		// Every row whose key matches is clicked; the loop does not stop at the first match.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		// Idling the main looper runs the work the click posted, including a recreation of the
		// screen, before the caller reads preferences or logs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> logCodes(Context context) {
		List<String> codes = new ArrayList<>();
		// Codes come in the order loadLogs returns them, and the tests compare them with fixed
		// lists, so that order is part of what they check.
		for (LogsInfo info : new LogDatabase(context).loadLogs()) {
			codes.add(info.getActivityLog());
		}
		return codes;
	}

	@Test
	public void realTimeScanTurnsReceiverAndJobOffAndOn() {
		ActivityController<SettingsActivity> settings = settings(main().get());
		PackageManager pm = context.getPackageManager();
		ComponentName receiver = new ComponentName(context, RealTimeScanReceiver.class);
		JobScheduler jobs = context.getSystemService(JobScheduler.class);
		// With the app locker enabled and its job scheduled, a second job is pending: the asserts
		// below expect job 2000 to outlive the switch while job 1000 goes away.
		prefs.edit().putBoolean("app_locker_enable", true).commit();
		AppLockerManager.scheduleLockerJob(context);

		// The first click must turn the switch off, so it starts on: the receiver becomes disabled
		// and job 1000 is no longer pending.
		click(settings, "real_time_scan");
		assertFalse(prefs.getBoolean("real_time_scan", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
		assertNull(jobs.getPendingJob(1000));
		assertNotNull(jobs.getPendingJob(2000));

		// The second click enables the receiver again and reschedules job 1000, and the log holds
		// one entry per toggle, "0028" and then "0027".
		click(settings, "real_time_scan");
		assertTrue(prefs.getBoolean("real_time_scan", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
		assertNotNull(jobs.getPendingJob(1000));
		assertEquals(List.of("0028", "0027"), logCodes(context));
	}

	@Test
	public void autoUploadIsLoggedAndPlainSwitchesStoreTheirKeys() {
		ActivityController<SettingsActivity> settings = settings(main().get());

		// Auto-upload starts off, so one click turns it on and the next turns it off, and each
		// toggle adds one log entry in that order.
		click(settings, "auto_upload");
		assertTrue(prefs.getBoolean("auto_upload", false));
		click(settings, "auto_upload");
		assertFalse(prefs.getBoolean("auto_upload", true));
		assertEquals(List.of("0024", "0025"), logCodes(context));

		// One click flips each switch: upload_wifi_only ends false and notification_vibrate ends
		// true, so they start on and off.
		click(settings, "upload_wifi_only");
		click(settings, "notification_vibrate");
		assertFalse(prefs.getBoolean("upload_wifi_only", true));
		assertTrue(prefs.getBoolean("notification_vibrate", false));
	}

	@Test
	public void darkThemeReloadsTheMainScreen() {
		ActivityController<MainActivity> main = main();
		ActivityController<SettingsActivity> settings = settings(main.get());

		// Turning the dark theme on also sets reload_main, a flag that the main screen reads when
		// it comes back to the front.
		click(settings, "theme_dark");
		assertTrue(prefs.getBoolean("theme_dark", false));
		assertTrue(prefs.getBoolean("reload_main", false));

		MainActivity before = main.get();
		// Pausing and resuming the main controller makes it act on reload_main: it is replaced by
		// a new activity instance, the flag is cleared, and the new drawer shows the dark theme's
		// text color.
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(before != main.get());
		assertFalse(prefs.getBoolean("reload_main", true));
		NavigationView nav = main.get().findViewById(R.id.nav_view);
		assertEquals(context.getResources().getColor(R.color.colorTextDarkTheme), nav.getItemTextColor().getDefaultColor());
	}

	@Test
	public void clearLogInSettingsEmptiesTheLog() {
		ActivityController<SettingsActivity> settings = settings(main().get());
		// One auto-upload toggle gives a single known log entry, so an empty log afterwards shows
		// that the clear removed something.
		click(settings, "auto_upload");
		assertEquals(1, logCodes(context).size());

		click(settings, "clear_log");
		// The clear_log row opens a confirmation dialog; after its positive button the log is
		// empty and a toast reports it.
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertTrue(logCodes(context).isEmpty());
		assertEquals(context.getString(R.string.toast_logs_cleared), ShadowToast.getTextOfLatestToast());
	}
}
