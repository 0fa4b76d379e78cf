package com.dorrevex.secureaplus.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the rate-this-app prompt, kept in its own preferences: when the app was first
 * started, how often it was launched, and whether the user rated it or declined for good.
 */
final class ApprovalSession {

	interface Listener {
		void onConfirm();
		void onReset();
	}

	interface RateListener {
		void onRateClicked();
	}

	/** When the prompt may show; marketUrl replaces the store link when set. */
	static final class Options {
		String marketUrl;
		int installDays = 7;
		int launchTimes = 10;
	}

	static final Options options = new Options();
	static Listener listener;
	static RateListener rateListener;
	/** The prompt while it is showing, so that it is shown only once at a time. */
	static final List<DialogInterface> shownDialogs = new ArrayList<DialogInterface>();

	static long installDate;
	static int launchTimes;
	static boolean optOut;

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("rate_app", Context.MODE_PRIVATE);
	}

	static void reload(Context context) {
		SharedPreferences preferences = preferences(context);
		installDate = preferences.getLong("install_date", 0);
		launchTimes = preferences.getInt("launch_times", 0);
		optOut = preferences.getBoolean("opt_out", false);
	}

	/** Starts counting days and launches again, as after a fresh install. */
	static void resetState(Context context) {
		preferences(context).edit()
				.putLong("install_date", System.currentTimeMillis())
				.putInt("launch_times", 0)
				.commit();
	}

	static void setRated(Context context, boolean rated) {
		setOptOut(context, rated);
	}

	/** With true the prompt never shows again. */
	static void setOptOut(Context context, boolean optOut) {
		preferences(context).edit().putBoolean("opt_out", optOut).commit();
		ApprovalSession.optOut = optOut;
	}

	/** Counts a launch; the first one also stores the install date. */
	static void countLaunch(Context context) {
		reload(context);
		SharedPreferences.Editor editor = preferences(context).edit();
		if (installDate == 0) {
			installDate = System.currentTimeMillis();
			editor.putLong("install_date", installDate);
		}
		launchTimes++;
		editor.putInt("launch_times", launchTimes).commit();
	}

	static boolean shouldShow() {
		long days = (System.currentTimeMillis() - installDate) / (24L * 60 * 60 * 1000);
		return !optOut && shownDialogs.isEmpty()
				&& launchTimes >= options.launchTimes && days >= options.installDays;
	}
}
