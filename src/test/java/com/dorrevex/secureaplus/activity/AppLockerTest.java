/*
 * Drives the app locker screen in Robolectric against fake installed apps: one user app and two
 * system apps. It asserts on shared preferences, on AppLockerManager's static maps and on pending
 * jobs. setUp clears the locker's static state and installs the apps before each test.
 * openLockedScreen stores an enabled pattern lock and passes the entry check, for tests that start
 * on a screen that is already on. resetLocker, draw, clickText and open are also called from
 * LockScreenTest, so a change to them affects both files.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.receiver.AutoStartReceiver;
import com.dorrevex.secureaplus.util.AppUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.scan.AppLockerManager;
import app.scan.KeepAliveThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app locker screen (J18): switching it on (usage access, a new pattern, the list), the check
 * on entry when it is on, locking one app or all, search, the settings menu, and switching it off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockerTest {

	private Context context;
	private SharedPreferences prefs;

	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Cleared first so that a job flag, unlock entry or relock time left by an earlier test in
		// the same JVM cannot change what the locker schedules or shows.
		resetLocker();
		install("com.example.notes", "Notes", 0);
		// Camera and System UI both carry FLAG_SYSTEM while Notes has no flags. The tests expect
		// Camera and Notes in the list but never System UI, so the system flag alone does not hide
		// a row.
		install("com.android.camera2", "Camera", ApplicationInfo.FLAG_SYSTEM);
		install("com.android.systemui", "System UI", ApplicationInfo.FLAG_SYSTEM);
	}

	/** The locker's state in static fields lives as long as the test JVM. */
	static void resetLocker() {
		AppLockerManager.jobScheduled = false;
		AppLockerManager.unlockedApps.clear();
		AppLockerManager.relockTimes.clear();
	}

	/** Installs an app with an APK file, as the locker lists only those. */
	static void install(String packageName, String label, int flags) throws IOException {
		// A real temporary file backs sourceDir so that the path exists on disk; it is deleted
		// when the JVM exits.
		File apk = File.createTempFile(packageName, ".apk");
		apk.deleteOnExit();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Robolectric allows every app op until told otherwise. */
	static void usageAccess(int mode) {
		Context context = RuntimeEnvironment.getApplication();
		// The mode is set for this app's own uid and package. MODE_DEFAULT makes the locker ask
		// for usage access and MODE_ALLOWED lets it go on, as the first test shows.
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				context.getApplicationInfo().uid, context.getPackageName(), mode);
	}

	/** Draws over the dots (0 to 8, row by row) of the screen's pattern view, as a finger does. */
	static void draw(Activity activity, int... dots) {
		PatternLockView view = activity.findViewById(R.id.lock_view);
		// Coordinates are taken from the laid-out size, so this waits until the view has a width;
		// before layout every point would land at 0,0.
		TestSupport.waitFor(() -> view.getWidth() > 0, 5);
		long time = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < dots.length; i++) {
			// Dots are numbered row by row in a 3 by 3 grid. Dot 5 is column 5 % 3 = 2 and row 5 /
			// 3 = 1, giving x = 2.5 * width / 3 and y = 1.5 * height / 3, the centre of that cell.
			// The first dot sends DOWN and the later ones MOVE.
			x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3;
			y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// UP at the last point reached ends the gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Clicks the button that shows the given text. */
	static void clickText(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
				View.FIND_VIEWS_WITH_TEXT);
		// Only the first match is clicked; with no match, get(0) throws IndexOutOfBoundsException
		// and the test fails.
		found.get(0).performClick();
	}

	/** Opens the screen that the given one started for a result. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(ShadowActivity.IntentForResult started) {
		// The target class is read from the started intent, and the same intent is passed on so
		// the new screen sees its extras; setup() takes it through create, start and resume.
		return (T) Robolectric.buildActivity((Class<T>) shadowOf(started.intent).getIntentClass(),
				started.intent).setup().get();
	}

	/** The labels of the rows on screen. */
	private static List<String> rows(AppLockerActivity locker) {
		RecyclerView list = locker.findViewById(R.id.app_locker_list);
		// Waits for pending layout so that the children reflect the adapter's data after a click
		// or a search. Only rows attached to the RecyclerView are read.
		TestSupport.waitFor(() -> !list.isLayoutRequested(), 5);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.app_label)).getText().toString());
		}
		return labels;
	}

	/** Opens the locker screen while it is on and passes its check with the given drawing. */
	private AppLockerActivity openLockedScreen() {
		// Option 1 with pin "0125" is the pattern 0-1-2-5 drawn below, the same mapping the first
		// test reads back after drawing that pattern.
		prefs.edit().putBoolean("app_locker_enable", true).putInt("app_locker_opt", 1)
				.putString("app_locker_pin", "0125").commit();
		AppLockerActivity locker = Robolectric.buildActivity(AppLockerActivity.class).setup().get();
		// With the locker on, creating the screen starts a check for a result with request code 1.
		// Option 1 makes that check a PatternActivity.
		ShadowActivity.IntentForResult check = shadowOf(locker).getNextStartedActivityForResult();
		assertEquals(1, check.requestCode);
		PatternActivity pattern = open(check);
		draw(pattern, 0, 1, 2, 5);
		// The pattern screen's result is handed back by hand, because Robolectric does not deliver
		// results between separately built activities.
		shadowOf(locker).receiveResult(check.intent, shadowOf(pattern).getResultCode(),
				shadowOf(pattern).getResultIntent());
		// progressDialog is static on PatternActivity and must be hidden once the check is passed.
		assertFalse(PatternActivity.progressDialog.isShowing());
		return locker;
	}

	@Test
	public void switchOnAsksUsageAccessThenSetsPatternTwiceAndListsApps() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> main.findViewById(R.id.app_locker_button) != null, 5);
		main.findViewById(R.id.app_locker_button).performClick();
		ActivityController<AppLockerActivity> controller =
				Robolectric.buildActivity(AppLockerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		AppLockerActivity locker = controller.get();
		// Usage access is denied only after setup, and no screen has been started yet, so the
		// locker asks for nothing until the switch is touched.
		usageAccess(AppOpsManager.MODE_DEFAULT);
		assertNull(shadowOf(locker).getNextStartedActivity());

		locker.enableSwitch.performClick();
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog opens the system usage access settings. Allowing access and then
		// pausing and resuming the controller stands in for the user coming back, and the locker
		// then goes on to set a pattern.
		assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(locker).getNextStartedActivity().getAction());
		usageAccess(AppOpsManager.MODE_ALLOWED);
		controller.pause().resume();

		ShadowActivity.IntentForResult change = shadowOf(locker).getNextStartedActivityForResult();
		PatternActivity pattern = open(change);
		// The first drawing prompts for the same pattern again. The second, matching drawing
		// finishes the screen and stores pin "0125", option 1 and the enabled flag.
		draw(pattern, 0, 1, 2, 5);
		assertEquals(context.getString(R.string.pattern_confirm), pattern.lockText.getText().toString());
		draw(pattern, 0, 1, 2, 5);
		assertTrue(pattern.isFinishing());
		assertEquals("0125", prefs.getString("app_locker_pin", null));
		assertEquals(1, prefs.getInt("app_locker_opt", 0));
		assertTrue(prefs.getBoolean("app_locker_enable", false));

		// After saving, the pattern screen starts the success screen for a result. Continuing
		// there and then delivering the pattern's result lets the locker show its list.
		ChangePinSuccessActivity success = open(shadowOf(pattern).getNextStartedActivityForResult());
		clickText(success, R.string.lbl_continue);
		shadowOf(locker).receiveResult(change.intent, shadowOf(pattern).getResultCode(),
				shadowOf(pattern).getResultIntent());
		assertFalse(ChangePinSuccessActivity.progressDialog.isShowing());
		// Rows are ordered by label, Camera before Notes; System UI is left out although it was
		// installed with an APK.
		assertEquals(Arrays.asList("Camera", "Notes"), rows(locker));
		// A job with id 2000 is pending once the locker is on; the last test checks that switching
		// off cancels it.
		assertEquals(2000, context.getSystemService(JobScheduler.class).getPendingJob(2000).getId());
	}

	@Test
	public void onScreenLocksOneAppThenAllSearchesAndOpensSettings() {
		// An uninstalled package is stored as locked beforehand, to show how row clicks and
		// unchecking lock all treat a package that has no row.
		prefs.edit().putStringSet("app_locker_app", new HashSet<>(Collections.singleton("com.example.gone"))).commit();
		AppLockerActivity locker = openLockedScreen();
		RecyclerView list = locker.findViewById(R.id.app_locker_list);
		assertEquals(Arrays.asList("Camera", "Notes"), rows(locker));

		// Row 1 is Notes. A click adds its package next to the uninstalled one and marks it FALSE
		// in unlockedApps; a second click removes only Notes.
		list.getChildAt(1).performClick();
		assertEquals(new HashSet<>(Arrays.asList("com.example.gone", "com.example.notes")),
				prefs.getStringSet("app_locker_app", null));
		assertEquals(Boolean.FALSE, AppLockerManager.unlockedApps.get("com.example.notes"));
		list.getChildAt(1).performClick();
		assertEquals(Collections.singleton("com.example.gone"), prefs.getStringSet("app_locker_app", null));

		// Lock all adds every listed package to the set: Notes and Camera, but not System UI.
		// Unchecking it removes the whole key, the uninstalled package included.
		locker.findViewById(R.id.checkbox).performClick();
		assertTrue(prefs.getBoolean("app_locker_lock_all", false));
		assertEquals(new HashSet<>(Arrays.asList("com.example.gone", "com.example.notes", "com.android.camera2")),
				prefs.getStringSet("app_locker_app", null));
		locker.findViewById(R.id.checkbox).performClick();
		assertFalse(prefs.contains("app_locker_app"));

		MenuItem search = ((Toolbar) locker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("CAM", false);
		assertEquals(Collections.singletonList("Camera"), rows(locker));
		search.collapseActionView();
		assertEquals(Arrays.asList("Camera", "Notes"), rows(locker));

		shadowOf(locker).clickMenuItem(R.id.menu_settings);
		assertEquals(AppLockerSettingsActivity.class.getName(),
				shadowOf(locker).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingThePinCheckClosesTheScreen() {
		// Option 2 makes the entry check a PinActivity; the pin itself is never entered here.
		prefs.edit().putBoolean("app_locker_enable", true).putInt("app_locker_opt", 2)
				.putString("app_locker_pin", "2468").commit();
		AppLockerActivity locker = Robolectric.buildActivity(AppLockerActivity.class).setup().get();
		ShadowActivity.IntentForResult check = shadowOf(locker).getNextStartedActivityForResult();
		assertEquals(PinActivity.class.getName(), check.intent.getComponent().getClassName());

		// Cancelling the check finishes the locker instead of showing its list.
		shadowOf(locker).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
		assertTrue(locker.isFinishing());
	}

	@Test
	public void switchOffAsksThenClearsTheLocker() {
		AppLockerActivity locker = openLockedScreen();
		// The stored unlock state, the broadcast and the scheduled job give switching off
		// something to clear and cancel.
		prefs.edit().putStringSet("app_locker_unlocked_apps", Collections.singleton("com.example.notes"))
				.putString("app_locker_last_unlock", "com.example.notes").commit();
		AppUtils.onAppLockerBroadcast(context);
		KeepAliveThread.scheduleUpdateJob(context);

		locker.enableSwitch.performClick();
		// Declining the dialog keeps the switch checked and the locker enabled.
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(locker.enableSwitch.isChecked());
		assertTrue(prefs.getBoolean("app_locker_enable", false));

		locker.enableSwitch.performClick();
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming removes all five keys, hides the list, disables the auto-start receiver and
		// cancels job 2000, while a job with id 0 stays pending.
		for (String key : new String[] {"app_locker_pin", "app_locker_enable", "app_locker_opt",
				"app_locker_last_unlock", "app_locker_unlocked_apps"}) {
			assertFalse(key, prefs.contains(key));
		}
		assertEquals(View.INVISIBLE, locker.appListLayout.getVisibility());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(context, AutoStartReceiver.class)));
		assertNull(context.getSystemService(JobScheduler.class).getPendingJob(2000));
		assertEquals(0, context.getSystemService(JobScheduler.class).getPendingJob(0).getId());
	}
}
