/*
 * Walks the app's first-run path under Robolectric against the test server. runSplash() builds the
 * splash screen and waits until it either starts a next screen or raises an alert dialog. The
 * machine-id tests use registerThenForget() to register a device, wipe its preferences and start
 * again, so the splash meets a phone that is already registered. Other tests drive the terms and
 * tour screens by their buttons, the drawer and back key of the main screen, and the rate prompt,
 * which ratePrompt() brings about by seeding the "rate_app" preferences before each start of the
 * main screen.
 */
package com.dorrevex.secureaplus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import app.home.ui.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start path: splash (machine id from the server) → terms → tour → main screen, the drawer,
 * and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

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
		// A dashless UUID has 32 hex digits; cutting it to 16 gives each test a random ANDROID_ID
		// of its own.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
				UUID.randomUUID().toString().replace("-", "").substring(0, 16));
	}

	private Intent runSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The wait ends on either outcome of the splash: a started activity, or an alert dialog
		// about a known phone; 20 bounds it when neither comes.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null, 20);
		// getNextStartedActivity consumes the intent, and it is null when the wait ended on a
		// dialog instead.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstStartGetsMachineIdAndShowsTerms() {
		Intent next = runSplash();

		assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
		String machineId = prefs.getString("machine_id", null);
		assertNotNull(machineId);
		// The id issued by the server is 16 characters long, and machine_unique_id is set true
		// alongside it.
		assertEquals(16, machineId.length());
		assertTrue(prefs.getBoolean("machine_unique_id", false));
	}

	private String registerThenForget() {
		runSplash();
		String first = prefs.getString("machine_id", null);
		// Clearing all preferences forgets the id while ANDROID_ID stays the same, so the second
		// splash meets a registered phone and stops at a dialog instead of starting a screen.
		prefs.edit().clear().commit();
		Intent none = runSplash();
		assertEquals(null, none);
		return first;
	}

	@Test
	public void knownPhoneKeepsItsIdWhenTheUserSaysYes() {
		String first = registerThenForget();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.confirm_clear_phone_info),
				shadowOf(dialog).getMessage().toString());
		// The negative button keeps the earlier registration: after the wait, machine_id is back
		// to the first value.
		TestSupport.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		TestSupport.waitFor(() -> prefs.getString("machine_id", null) != null, 10);

		assertEquals(first, prefs.getString("machine_id", null));
	}

	@Test
	public void knownPhoneGetsNewIdWhenTheUserSaysNo() {
		String first = registerThenForget();

		// The positive button of the same dialog takes a new id instead, different from the first
		// and again flagged with machine_unique_id.
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> prefs.getString("machine_id", null) != null, 20);

		assertNotEquals(first, prefs.getString("machine_id", null));
		assertTrue(prefs.getBoolean("machine_unique_id", false));
	}

	@Test
	public void noReplyFromServerGoesOnAsGuest() {
		// An id is stored before the splash is built, and any screen it started is consumed, so
		// the next started activity read below can only come from the callback.
		prefs.edit().putString("machine_id", "0123456789ABCDEF").putBoolean("machine_unique_id", true).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(splash).getNextStartedActivity();
		// Preferences are wiped so that the final check, machine_id still null, shows that a null
		// reply stores nothing.
		prefs.edit().clear().commit();

		// A null result goes straight to the callback, which falls back to the "Guest" id and
		// still moves on to the terms screen.
		new ServerResponseCallback(splash, splash).onScanResult(null);

		assertEquals("Guest", splash.machineId);
		assertEquals(AgreementActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, prefs.getString("machine_id", null));
	}

	@Test
	public void termsThenTourThenMainScreen() {
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		agreement.findViewById(R.id.start_button).performClick();
		// The start button records agreement in agree_tnc_1 before it starts the tour.
		assertTrue(prefs.getBoolean("agree_tnc_1", false));
		Intent tour = shadowOf(agreement).getNextStartedActivity();
		assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());

		TourActivity tourActivity = Robolectric.buildActivity(TourActivity.class, tour).setup().get();
		// The tour has five pages, 0 to 4; the next button on the last page starts the main screen
		// and finishes the tour.
		for (int page = 0; page < 5; page++) {
			assertEquals(page, tourActivity.viewPager.getCurrentItem());
			tourActivity.findViewById(R.id.btn_next).performClick();
		}
		Intent main = shadowOf(tourActivity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(tourActivity.isFinishing());
	}

	@Test
	public void drawerOpensAndClosesHomeShowsAndBackLeaves() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null, 5);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof HomeFragment);

		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// A 480 by 800 bitmap gives the decor view something to draw into during the waits below.
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		drawer.openDrawer(Gravity.START);
		TestSupport.waitFor(() -> {
			// Drawing the window on each poll lets the drawer's slide advance, because
			// DrawerLayout steps its animation while drawing, so isDrawerOpen can turn true within
			// the wait.
			main.getWindow().getDecorView().draw(canvas);
			return drawer.isDrawerOpen(Gravity.START);
		}, 5);
		// With the drawer open, back closes it and leaves the activity running; only the second
		// back finishes the main screen.
		main.onBackPressed();
		TestSupport.waitFor(() -> {
			main.getWindow().getDecorView().draw(canvas);
			return !drawer.isDrawerOpen(Gravity.START);
		}, 5);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The prompt that a start of the main screen shows, or null when it shows none. */
	private android.support.v7.app.AlertDialog ratePrompt(int launches, long installedDaysAgo) {
		// install_date is set installedDaysAgo days back, and the product is a long because
		// installedDaysAgo is one: 30 days gives 30 * 86,400,000 = 2,592,000,000 ms, which is
		// above Integer.MAX_VALUE.
		context.getSharedPreferences("rate_app", Context.MODE_PRIVATE).edit()
				.putInt("launch_times", launches)
				.putLong("install_date", System.currentTimeMillis() - installedDaysAgo * 24 * 3600 * 1000)
				.commit();
		// Cleared so that no dialog recorded by an earlier start of the main screen carries into
		// this one.
		ApprovalSession.shownDialogs.clear();
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		Robolectric.buildActivity(MainActivity.class).setup();
		android.app.Dialog after = ShadowDialog.getLatestDialog();
		// A prompt counts as shown only if the latest dialog changed during this start; the same
		// instance as before means none was shown.
		return after == before ? null : (android.support.v7.app.AlertDialog) after;
	}

	@Test
	public void ratePromptFollowsItsRuleAndEachAnswer() {
		SharedPreferences rate = context.getSharedPreferences("rate_app", Context.MODE_PRIVATE);

		// Neither 3 launches over 30 days nor 20 launches over 2 days brings the prompt; 20
		// launches over 30 days does.
		assertEquals(null, ratePrompt(3, 30));
		assertEquals(null, ratePrompt(20, 2));

		// The neutral answer resets the launch count to 0 and leaves opt_out false, so the prompt
		// can come back later.
		TestSupport.click(ratePrompt(20, 30), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, rate.getInt("launch_times", -1));
		assertFalse(rate.getBoolean("opt_out", false));

		// The positive answer opens the app's store page with ACTION_VIEW and opts out, after
		// which the same counts bring no prompt.
		TestSupport.click(ratePrompt(20, 30), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dorrevex.secureaplus", store.getDataString());
		assertTrue(rate.getBoolean("opt_out", false));
		assertEquals(null, ratePrompt(20, 30));

		// opt_out is reset by hand to reach the prompt again; the negative answer also sets
		// opt_out.
		rate.edit().putBoolean("opt_out", false).commit();
		TestSupport.click(ratePrompt(20, 30), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(rate.getBoolean("opt_out", false));
	}
}
