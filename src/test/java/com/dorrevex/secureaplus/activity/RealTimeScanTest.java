/*
 * Robolectric tests of the real-time scan path. A test installs a package whose APK file holds
 * given bytes and then delivers ACTION_PACKAGE_ADDED, or runs the changed-packages job, so the app
 * looks the package up and posts a notification. The tests read the outcome from the notification
 * id: 1 for a verdict, 3 while an upload runs, 4 for an unknown app and 5 for a failed upload.
 * Bytes for known verdicts come from the server's sample files. unknown() adds a random UUID, so
 * no two unknown APKs have the same content. Log entries are checked through ScanFileTest.lastLog
 * with their event codes.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.service.RealTimeScanBackgroundService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import app.scan.PackageScanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14 and J15: a new package (broadcast or the changed-packages job) is looked up in the cloud and
 * scanned by the local model, its verdict notified; an unknown one is uploaded or its
 * notification opens the on-demand screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeScanTest {

	/**
	 * Holds each test's APK files and deletes them after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Presets what the app reads at start: a fixed machine id with its unique flag, and the
		// terms flag.
		prefs.edit().putString("machine_id", "D0C0FFEE00000003").putBoolean("machine_unique_id", true)
				.putBoolean("agree_tnc_1", true).commit();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Installs a package whose APK holds these bytes; gives its name. */
	private String install(String label, byte[] apk) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), apk);
		PackageInfo info = new PackageInfo();
		// A random suffix gives each install its own package name, so tests and repeated installs
		// never clash.
		info.packageName = "com.example.app" + UUID.randomUUID().toString().replace("-", "");
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The APK path points at the temporary file, so reading the APK reads the given bytes.
		info.applicationInfo.sourceDir = file.getAbsolutePath();
		// This label is what the notification text quotes, for example " \"Dialer\": Infected".
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
		return info.packageName;
	}

	private static byte[] sample(String name) throws Exception {
		return Files.readAllBytes(Paths.get(TestSupport.SERVER, "data", "samples", name));
	}

	private static byte[] unknown(String content) {
		// ISO-8859-1 turns each character of these strings into exactly one byte.
		return (content + UUID.randomUUID()).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Delivers a system broadcast to the receiver the manifest names for it (Robolectric sends none with data). */
	private void broadcast(Intent intent) throws Exception {
		// Finds the receivers that the manifest declares for this intent, creates each one by its
		// public no-argument constructor and calls onReceive directly.
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(context, intent);
		}
	}

	private void added(String pkg) throws Exception {
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}

	/** Waits for notification id and gives its text. */
	private String notified(int id) {
		// Waits up to the limit of 40 for the notification, then returns its EXTRA_TEXT; if it
		// never appears, the read throws.
		TestSupport.waitFor(() -> shadowOf(notifications).getNotification(id) != null, 40);
		return shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void packageAddedPostsTheCloudVerdict() throws Exception {
		added(install("Dialer", sample("infected.bin")));
		assertEquals(" \"Dialer\": Infected", notified(1));
		assertNull(shadowOf(notifications).getNotification(2));
		// Log event "0006" records the label and the verdict.
		assertArrayEquals(new String[] {"Dialer", "Infected"}, ScanFileTest.lastLog("0006"));

		// Without cancelAll, the next notified(1) would return the first app's notification at
		// once.
		notifications.cancelAll();
		added(install("Report tool", sample("clean.bin")));
		assertEquals(" \"Report tool\": Clean", notified(1));
		assertArrayEquals(new String[] {"Report tool", "Clean"}, ScanFileTest.lastLog("0006"));
	}

	@Test
	public void jobScheduledAtBootScansChangedPackagesAndReschedules() throws Exception {
		JobScheduler jobs = context.getSystemService(JobScheduler.class);
		// Turning real-time scan on schedules the job (CustomApp), and so does the boot.
		prefs.edit().putBoolean("real_time_scan", true).putInt("sequence", 7).commit();
		// The job that real-time scan schedules has id 1000.
		assertEquals(1000, jobs.getPendingJob(1000).getId());
		jobs.cancelAll();
		// The boot broadcast resets sequence to 0 and schedules a persisted job with a 10 second
		// minimum delay.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, prefs.getInt("sequence", -1));
		JobInfo job = jobs.getPendingJob(1000);
		assertEquals(RealTimeScanBackgroundService.class.getName(), job.getService().getClassName());
		assertEquals(10000, job.getMinLatencyMillis());
		assertTrue(job.isPersisted());

		// The first run after boot only records where the changes stand.
		String pkg = install("Notes", unknown("notes"));
		shadowOf(context.getPackageManager()).addChangedPackage(0, "com.example.old");
		jobs.cancelAll();
		RealTimeScanBackgroundService service = Robolectric.setupService(RealTimeScanBackgroundService.class);
		// onStartJob returns false, so no work goes on after it returns. This first run only moves
		// sequence from 0 to 1 and schedules the job again.
		assertFalse(service.onStartJob(null));
		assertEquals(1, prefs.getInt("sequence", 0));
		assertEquals(1000, jobs.getPendingJob(1000).getId());

		// The change recorded at sequence 1 is the new package, so the next run scans it, moves
		// sequence to 2 and reports it as unknown.
		shadowOf(context.getPackageManager()).addChangedPackage(1, pkg);
		service.onStartJob(null);
		assertEquals(2, prefs.getInt("sequence", 0));
		assertEquals(" \"Notes\": Unknown. Tap for details.", notified(4));
	}

	@Test
	public void unknownAppsNotificationOpensTheOnDemandScreenWithItsVerdict() throws Exception {
		// The test-file text with a UUID added is unknown to the cloud lookup, yet the result
		// screen's engines all name it.
		added(install("Free game", unknown(ScanFileTest.EICAR)));
		assertEquals(" \"Free game\": Unknown. Tap for details.", notified(4));

		// The notification's pending intent is sent to the splash screen, which passes it on to
		// the result screen.
		Intent tapped = shadowOf(shadowOf(notifications).getNotification(4).contentIntent).getSavedIntent();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ScanOnDemandResultActivity.class.getName(), next.getComponent().getClassName());
		ScanOnDemandResultActivity result = Robolectric.buildActivity(ScanOnDemandResultActivity.class, next).setup().get();
		// Opening the result screen removes the unknown-app notification.
		assertNull(shadowOf(notifications).getNotification(4));

		List<String> engines = ScanFileTest.engines(result);
		assertTrue(engines.get(0), engines.get(0).startsWith("DorreVex APEX Beta="));
		assertEquals(List.of("Orion=EICAR-Test-File", "Lyra=EICAR-Test-File", "Vega=EICAR-Test-File"), engines.subList(1, 4));
		assertEquals(R.drawable.ic_result_infected, ScanFileTest.logo(result));
		// Log event "0026" records the label and two further fields.
		assertArrayEquals(new String[] {"Free game", "3", "4"}, ScanFileTest.lastLog("0026"));
	}

	@Test
	public void unknownAppIsUploadedWhenAutoUploadAndTheWifiRuleAllow() throws Exception {
		prefs.edit().putBoolean("auto_upload", true).putBoolean("upload_wifi_only", true).commit();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On mobile data the wifi-only rule blocks the upload, so the app stays unknown.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		added(install("Camera", unknown("camera")));
		assertEquals(" \"Camera\": Unknown. Tap for details.", notified(4));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// On wifi it is uploaded: notification 3 shows while the scan runs, then the verdict
		// replaces it as notification 1 and notification 3 is removed.
		added(install("Torch", unknown(ScanFileTest.EICAR)));
		assertEquals(context.getString(R.string.notify_scanning_in_progress) + " Torch", notified(3));
		assertEquals(" \"Torch\": Infected", notified(1));
		assertNull(shadowOf(notifications).getNotification(3));
		assertArrayEquals(new String[] {"Torch", "Infected"}, ScanFileTest.lastLog("0006"));
	}

	@Test
	public void failedOrTimedOutCloudScansGoWhereTheCodeSays() throws Exception {
		// The app was removed before its notification was tapped: the upload fails.
		Intent intent = new Intent(context, ScanOnDemandResultActivity.class)
				.putExtra("label", "Gone").putExtra("package_name", "com.example.gone")
				.putExtra("filehash", "00").putExtra("filesize", 1L).putExtra("uri", Uri.EMPTY)
				.putExtra("machine_id", "D0C0FFEE00000003")
				.putParcelableArrayListExtra("engine_info", new java.util.ArrayList<>());
		ScanOnDemandResultActivity result = Robolectric.buildActivity(ScanOnDemandResultActivity.class, intent).setup().get();
		TestSupport.waitFor(result::isFinishing, 20);
		Intent next = shadowOf(result).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The main screen gets the upload-timeout message, and log event "0007" records the label.
		assertEquals(R.string.alert_upload_scan_timeout, next.getIntExtra("message", 0));
		assertArrayEquals(new String[] {"Gone"}, ScanFileTest.lastLog("0007"));

		// A poll that got no reply at all: the screen closes with the request error. Its own upload
		// waits behind a held task meanwhile.
		CountDownLatch held = new CountDownLatch(1);
		// execute() runs AsyncTasks one at a time by default, so this blocked task holds back any
		// task the screen queues after it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					held.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return null;
			}
		}.execute();
		ScanOnDemandResultActivity polled = Robolectric.buildActivity(ScanOnDemandResultActivity.class, intent).setup().get();
		// Calls the poll callback with a null reply; the screen must finish at once with the
		// request error.
		polled.onUploadFinishedWithName("Gone", null, 0);
		assertTrue(polled.isFinishing());
		assertEquals(R.string.alert_request_error, shadowOf(polled).getResultIntent().getIntExtra("message", 0));
		// Releases the held task so the screen's own queued work can go on and start its next
		// activity.
		held.countDown();
		TestSupport.waitFor(() -> shadowOf(polled).peekNextStartedActivity() != null, 20);

		// An uploaded app whose scan the server no longer has: no verdict, the upload failed.
		PackageScanner scanner = new PackageScanner(context, install("Lost", unknown("lost")));
		scanner.startScan();
		notified(4);
		// Reports an OK upload with a random id that the server has no scan for; the app must post
		// the upload-failed notification and no verdict.
		scanner.onUploadFinished("{\"Result\":\"OK\",\"id\":\"" + UUID.randomUUID() + "\"}", 3);
		assertEquals(context.getString(R.string.notify_upload_fail) + " Lost", notified(5));
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
