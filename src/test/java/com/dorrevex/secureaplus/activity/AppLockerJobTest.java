/*
 * Tests the app locker's background job and its boot receiver in Robolectric. Set-up enables the
 * locker with a PIN and one locked package. foreground records usage stats and a
 * move-to-foreground event for a package. runJob calls the service's onStartJob directly, then
 * reads which package's lock screen the job started. Tests steer the job between runs through the
 * locker keys in the default shared preferences.
 */
package com.dorrevex.secureaplus.activity;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.service.AppLockerBackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background lock (J21): job 2000 with the foreground app from the usage stats, by the
 * locking frequency; and the boot receiver (J22).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockerJobTest {

	private Application context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppLockerTest.resetLocker();
		AppLockerTest.usageAccess(AppOpsManager.MODE_ALLOWED);
		// com.example.mail is the only locked package, so the other package used here stays
		// unlocked.
		prefs.edit().putBoolean("app_locker_enable", true).putInt("app_locker_opt", 1)
				.putString("app_locker_pin", "0125")
				.putStringSet("app_locker_app", new HashSet<>(Collections.singleton("com.example.mail"))).commit();
	}

	/** The user has just brought the app to the front. */
	private void foreground(String packageName) {
		long now = System.currentTimeMillis();
		ShadowUsageStatsManager usage = shadowOf(context.getSystemService(UsageStatsManager.class));
		// Adds a daily stats entry ending now and a MOVE_TO_FOREGROUND event at now, so the usage
		// data shows this package as the latest one in front.
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
				.setLastTimeUsed(now).build());
		usage.addEvent(packageName, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	/** Runs the job once; returns the package whose lock screen it opened, or null. */
	private String runJob() {
		// Clears earlier starts so only this run's lock screen is seen.
		shadowOf(context).clearNextStartedActivities();
		// Each run uses a freshly created service, and onStartJob receives null parameters.
		Robolectric.buildService(AppLockerBackgroundService.class).create().get().onStartJob(null);
		// Each run has to leave job 2000 pending so the lock keeps being checked.
		assertEquals(2000, context.getSystemService(JobScheduler.class).getPendingJob(2000).getId());
		Intent lock = shadowOf(context).getNextStartedActivity();
		if (lock == null) {
			return null;
		}
		assertEquals(PatternActivity.class.getName(), lock.getComponent().getClassName());
		// The lock screen is a PatternActivity flagged as unlocking an app, and its extra names
		// the package.
		assertTrue(lock.getBooleanExtra("unlock_app", false));
		return lock.getStringExtra("unlock_app_name");
	}

	@Test
	public void jobLocksALockedAppUntilItIsUnlocked() {
		foreground("com.example.notes");
		assertNull(runJob());

		foreground("com.example.mail");
		assertEquals("com.example.mail", runJob());

		// Once the package is the last one unlocked, the job stops locking it.
		prefs.edit().putString("app_locker_last_unlock", "com.example.mail").commit();
		assertNull(runJob());
	}

	@Test
	public void frequencyRulesDecideWhenToLockAgain() {
		// With the restart frequency, being the last unlocked app is not enough; only the
		// unlocked-apps set keeps the lock off.
		prefs.edit().putString("locking_frequency", context.getString(R.string.settings_locking_freq_restart))
				.putString("app_locker_last_unlock", "com.example.mail").commit();
		foreground("com.example.mail");
		assertEquals("com.example.mail", runJob());
		prefs.edit().putStringSet("app_locker_unlocked_apps", Collections.singleton("com.example.mail")).commit();
		assertNull(runJob());

		// last unlocked before the process was restarted
		prefs.edit().putString("locking_frequency", context.getString(R.string.settings_locking_freq_five_min))
				.putString("app_locker_last_unlock", "com.example.notes")
				.remove("app_locker_unlocked_apps").commit();
		// Under the five-minute rule, a last unlock of another package locks mail again and
		// removes the stale last-unlock key.
		assertEquals("com.example.mail", runJob());
		assertFalse(prefs.contains("app_locker_last_unlock"));
	}

	@Test
	public void bootClearsUnlockedAppsAndReschedulesTheLock() throws Exception {
		prefs.edit().putStringSet("app_locker_unlocked_apps", Collections.singleton("com.example.mail"))
				.putInt("sequence", 7).putBoolean("real_time_scan", false).commit();

		// as the system delivers it: to the receivers the manifest names for the action
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName());
		// Each receiver found is instantiated by class name, and its onReceive is called with the
		// application and the boot intent.
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(boot, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, boot);
		}

		// Boot empties the unlocked apps, resets sequence from 7 to 0 and schedules job 2000
		// again.
		assertFalse(prefs.contains("app_locker_unlocked_apps"));
		assertEquals(0, prefs.getInt("sequence", -1));
		assertEquals(2000, context.getSystemService(JobScheduler.class).getPendingJob(2000).getId());
	}
}
