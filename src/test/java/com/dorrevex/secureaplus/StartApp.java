/*
 * Walks the app's screens in one Robolectric test and prints each with its visible text. From the
 * launcher screen on, follow takes the intent the current activity last started, builds that
 * activity with setup and prints it. Meanwhile settle and TestSupport.waitFor run the main looper
 * so background requests can finish. Each step relies on the previous one having just started the
 * screen to follow, and the server has to be started before any screen is built.
 */
package com.dorrevex.secureaplus;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.secureaplus.activity.LoginActivity;
import com.dorrevex.secureaplus.activity.MainActivity;
import com.dorrevex.secureaplus.activity.MyAccountActivity;
import com.dorrevex.secureaplus.activity.SplashActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher would (README: the start command), walks from the
 * main screen to every screen and prints each one with its visible text. The stand-in vendor
 * server is started first; the portal screens are reached by logging in as a seeded account.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static void print(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		System.out.println("== " + activity.getClass().getSimpleName() + " ==" + text);
	}

	/**
	 * Walks depth first in child order, so texts come out in layout order. A view that is not
	 * VISIBLE hides its whole subtree, and empty TextViews add nothing.
	 */
	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Starts the activity that the given one started last, waits for its work, prints it. */
	static Activity follow(Activity from, int seconds) {
		// Removes the most recently started intent from the shadow's list, so each call follows a
		// different screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) shadowOf(next).getIntentClass();
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		settle(seconds);
		print(activity);
		return activity;
	}

	/**
	 * Passes wall-clock time while waitFor idles the looper in 50 ms steps. The extra second of
	 * limit lets the condition turn true before waitFor would throw: settle(2) returns after about
	 * 2000 ms against a 3 s limit.
	 */
	static void settle(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end, seconds + 1);
	}

	/** Opens a drawer entry of the main screen, prints the screen it starts and closes it. */
	static Activity drawer(MainActivity main, int id) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
		return follow(main, 2);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle(1);
	}

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The splash screen gets up to 30 s to start its successor, and peek leaves that intent in
		// place for follow to take.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 30);

		Activity agreement = follow(splash, 1);
		click(agreement, R.id.start_button);
		Activity tour = follow(agreement, 1);
		for (int page = 0; page < 5; page++) {
			click(tour, R.id.btn_next);
		}
		MainActivity main = (MainActivity) follow(tour, 2);

		// Home's buttons
		click(main, R.id.scan_button);
		// Captured before follow consumes the intent, so the scan screen's result can later be
		// delivered to main against the same request.
		Intent scanIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity scan = follow(main, 1);
		TestSupport.waitFor(() -> {
			RecyclerView list = scan.findViewById(R.id.scan_result_list);
			return list != null && list.getChildCount() > 0;
		}, 120);
		RecyclerView apps = scan.findViewById(R.id.scan_result_list);
		print(scan);
		apps.getChildAt(0).performClick();
		follow(scan, 10);
		scan.onBackPressed();
		// Robolectric does not pass results between activities by itself, so main is handed the
		// code and data the scan screen set before going back.
		shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		click(main, R.id.btn_previous_scan);
		follow(main, 2);
		click(main, R.id.scan_file_button);
		follow(main, 2);
		click(main, R.id.app_locker_button);
		Activity locker = follow(main, 2);
		shadowOf(locker).clickMenuItem(R.id.menu_settings);
		follow(locker, 1);

		// The drawer's screens
		for (int id : new int[] {R.id.nav_settings, R.id.nav_activity_log, R.id.nav_about_us, R.id.nav_support,
				R.id.nav_contact_us, R.id.nav_device_info, R.id.nav_junk_files}) {
			drawer(main, id);
		}

		// The account screens, then the portal through the account hub
		if (!FacebookSdk.isInitialized()) {
			Robolectric.setupContentProvider(FacebookInitProvider.class);
		}
		LoginActivity login = (LoginActivity) drawer(main, R.id.nav_login);
		login.createAccount(null);
		follow(login, 1);
		login.forgetPassword(null);
		follow(login, 1);
		((TextView) login.findViewById(R.id.input_email)).setText("alice@example.com");
		((TextView) login.findViewById(R.id.input_password)).setText("alice-pass-1");
		// Empties the list of started intents, so the first one found after logging in is the
		// account hub.
		while (shadowOf(login).getNextStartedActivity() != null) {
			// screens started on their own earlier (such as the file picker) are not followed
		}
		login.login(null);
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20);
		MyAccountActivity hub = (MyAccountActivity) follow(login, 1);
		// Going back finishes the hub and starts a fresh one, which is followed and used for the
		// next row; that is why the list is looked up again each time.
		for (int row = 0; row < 4; row++) {
			ListView menu = hub.findViewById(R.id.menu_list);
			menu.performItemClick(menu.getChildAt(row), row, row);
			settle(4);
			print(hub);
			// The second device in row 1 opens a detail screen whose own screens are followed, and
			// row 3 opens the first approval request.
			if (row == 1) {
				((RecyclerView) hub.findViewById(R.id.device_list)).getChildAt(1).performClick();
				Activity detail = follow(hub, 4);
				click(detail, R.id.view_infection);
				follow(detail, 4);
				shadowOf(detail).clickMenuItem(R.id.menu_edit);
				follow(detail, 1);
				shadowOf(hub).clickMenuItem(R.id.menu_add);
				follow(hub, 1);
			} else if (row == 3) {
				((RecyclerView) hub.findViewById(R.id.rwa_list)).getChildAt(0).performClick();
				follow(hub, 4);
			}
			hub.onBackPressed();
			hub = (MyAccountActivity) follow(hub, 1);
		}
		ListView menu = hub.findViewById(R.id.menu_list);
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		follow(hub, 4);
	}
}
