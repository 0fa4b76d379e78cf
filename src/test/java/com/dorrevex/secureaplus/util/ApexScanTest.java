/*
 * Tests the on-device APEX scan with tiny APKs built while the test runs. dex() writes a
 * classes.dex that holds only string and type tables, and install() zips it with a manifest entry,
 * registers the package with Robolectric's package manager and returns the ScanAppInfo the scan
 * takes. scan() runs AppLabelScanTask on the thread pool and returns its map from source path to
 * verdict text, which the tests compare with the scan_result_1 and scan_result_0 strings. Other
 * tests read the model version on the About screen, send boot to every manifest receiver to check
 * the daily update job, and upload APKs to the test server before a full scan shows a verdict on
 * each row.
 */
package com.dorrevex.secureaplus.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.activity.AboutActivity;
import com.dorrevex.secureaplus.activity.ScanTabActivity;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.service.UpdateAPEXBackgroundService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.scan.AppLabelScanTask;
import app.scan.ApkUploadTask;
import app.scan.KeepAliveThread;
import app.scan.UploadCallback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The on-device model scan (APEX): verdicts of APKs the test writes and installs, the model version
 * About shows, the full scan's rows, and the update job.
 */
@RunWith(RobolectricTestRunner.class)
public class ApexScanTest {

	// Whitelisted in the model: stubs/server/data/samples/clean.bin
	private static final String WHITELISTED = "CF407C989B199460BDC48A93BB6B43B7CFCE6CB75A18E64FA965CDC38452CE7F";

	private Context context;
	private String infected;
	private String clean;

	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		infected = context.getString(R.string.scan_result_1);
		clean = context.getString(R.string.scan_result_0);
		// Reset before each test so that the values asserted after a scan were written by that
		// scan and were not left by an earlier test in the same process.
		KeepAliveThread.apexResult = new int[]{-1, -1};
	}

	/** A classes.dex holding only what ApexPredictor reads: the string and type tables. */
	private static byte[] dex(String... types) {
		int n = types.length;
		// Room for the 0x70-byte header, a 4-byte string id and a 4-byte type id per name, and the
		// string data; 64 bytes per name plus 256 is ample for the short type names used.
		ByteBuffer b = ByteBuffer.allocate(0x70 + 8 * n + 64 * n + 256).order(ByteOrder.LITTLE_ENDIAN);
		// The 8-byte magic is "dex", a newline, version 035 and a NUL; the rest of the header
		// stays zero apart from the four table fields.
		b.put("dex\n035\0".getBytes(StandardCharsets.US_ASCII));
		// The string_ids size and offset sit at 0x38 and 0x3C, and the type_ids size and offset at
		// 0x40 and 0x44; the string ids start right after the header and the type ids right after
		// them, so n = 3 puts the type ids at 0x7C and the data at 0x88.
		b.putInt(0x38, n).putInt(0x3C, 0x70).putInt(0x40, n).putInt(0x44, 0x70 + 4 * n);
		int data = 0x70 + 8 * n;
		for (int i = 0; i < n; i++) {
			// String id i points at its data item, and type id i names string i, so type i is
			// simply types[i].
			b.putInt(0x70 + 4 * i, data);
			b.putInt(0x70 + 4 * n + 4 * i, i);
			byte[] s = types[i].getBytes(StandardCharsets.UTF_8);
			// Each data item is a length byte, then the bytes, then a zero already in place from
			// allocate; a single length byte holds names of up to 127 bytes.
			b.put(data, (byte) s.length);
			b.position(data + 1);
			b.put(s);
			// Moves past the length byte, the bytes and the terminating zero: "[I" takes 4 bytes.
			data += s.length + 2;
		}
		return b.array();
	}

	/** Writes an APK (classes.dex when given) and installs it with the requested permissions. */
	private ScanAppInfo install(byte[] classesDex, String... permissions) throws Exception {
		// A random package name for each install keeps APKs and installed packages from clashing
		// across calls and tests.
		String name = "test.apex.p" + UUID.randomUUID().toString().replace("-", "");
		File apk = new File(context.getCacheDir(), name + ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			// The manifest entry is just the package name as text; what the tests vary between
			// APKs is classes.dex and the requested permissions.
			zip.write(name.getBytes(StandardCharsets.UTF_8));
			if (classesDex != null) {
				zip.putNextEntry(new ZipEntry("classes.dex"));
				zip.write(classesDex);
			}
		}
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.requestedPermissions = permissions;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = name;
		pi.applicationInfo.sourceDir = apk.getPath();
		// Registering the package with sourceDir pointing at the written file lets code that looks
		// the package up reach the APK and its permissions.
		shadowOf(context.getPackageManager()).installPackage(pi);
		// Hash and size come from the written file, just as a scanned app would carry them.
		return new ScanAppInfo(name, name, apk.getPath(), FileHasher.hashFile(apk), apk.length(), false, Uri.fromFile(apk));
	}

	private ScanAppInfo risky() throws Exception {
		// SmsManager among the types together with SEND_SMS is the pairing the tests expect to be
		// flagged; plain() pairs Activity with INTERNET and is expected to be clean.
		return install(dex("Ljava/lang/Object;", "Landroid/telephony/SmsManager;", "[I"), "android.permission.SEND_SMS");
	}

	private ScanAppInfo plain() throws Exception {
		return install(dex("Ljava/lang/Object;", "Landroid/app/Activity;"), "android.permission.INTERNET");
	}

	/** Runs the local scan as ScanTask and PackageScanner start it, and waits for its map. */
	private HashMap<String, String> scan(ScanAppInfo... apps) throws Exception {
		// Run on the thread pool so the task works in the background while waitFor polls its
		// status; get() then returns the finished map at once.
		AppLabelScanTask task = new AppLabelScanTask(null, context, context.getContentResolver(), new ArrayList<>(Arrays.asList(apps)), 2);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 60);
		return task.get();
	}

	@Test
	public void riskyApkIsInfectedPlainAndWhitelistedAreClean() throws Exception {
		ScanAppInfo risky = risky();
		ScanAppInfo plain = plain();
		// Risky content under the whitelisted hash and size: the whitelist is checked first.
		ScanAppInfo listed = risky();
		// Only the label, hash and size are replaced; package, path and URI still lead to the
		// risky APK's content.
		listed = new ScanAppInfo("listed", listed.getPackageName(), listed.getSourceDir(), WHITELISTED, 25, false, listed.getUri());

		HashMap<String, String> results = scan(risky, plain, listed);

		assertEquals(infected, results.get(risky.getSourceDir()));
		assertEquals(clean, results.get(plain.getSourceDir()));
		assertEquals(clean, results.get(listed.getSourceDir()));
		assertEquals(1, KeepAliveThread.apexResult[0]);
		assertEquals(0, KeepAliveThread.apexResult[1]);
	}

	@Test
	public void unreadableApksTakeTheErrorPathAndGetNoVerdictOfTheirOwn() throws Exception {
		ScanAppInfo risky = risky();
		// string_ids said to lie past the end of the dex
		ByteBuffer header = ByteBuffer.allocate(0x70).order(ByteOrder.LITTLE_ENDIAN).putInt(0x38, 1000).putInt(0x3C, 0x70);
		ScanAppInfo malformed = install(header.array(), "android.permission.SEND_SMS");
		ScanAppInfo noDex = install(null, "android.permission.SEND_SMS");

		// The risky APK in the same batch still comes out infected, so a malformed dex or a
		// missing one does not stop the rest of the scan, and both unreadable APKs get the clean
		// text.
		HashMap<String, String> results = scan(risky, malformed, noDex);

		assertEquals(infected, results.get(risky.getSourceDir()));
		assertEquals(clean, results.get(malformed.getSourceDir()));
		assertEquals(clean, results.get(noDex.getSourceDir()));
		// Before its model is loaded a predictor has no whitelist and no verdict.
		assertEquals("", new ApexPredictor(null, context, context.getContentResolver())
				.scanApk(risky.getUri(), risky.getPackageName(), risky.getFilehash(), risky.getFilesize()));
	}

	@Test
	public void aboutShowsTheModelVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionAPEX)).getText().toString());
	}

	@Test
	public void bootSchedulesTheDailyUpdateJobWhichReschedulesItself() throws Exception {
		JobScheduler jobs = context.getSystemService(JobScheduler.class);
		// Boot reaches every receiver the manifest declares for it (manifest receivers are not
		// registered under Robolectric here).
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(boot, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, boot);
		}

		// Job 0 must point at UpdateAPEXBackgroundService with a minimum latency of 24 * 3600 *
		// 1000 = 86,400,000 ms, one day.
		JobInfo job = jobs.getPendingJob(0);
		assertEquals(UpdateAPEXBackgroundService.class.getName(), job.getService().getClassName());
		assertEquals(24 * 3600 * 1000L, job.getMinLatencyMillis());

		// The job is cancelled first, so a pending job 0 afterwards can only have been scheduled
		// by onStartJob itself; returning false tells JobScheduler the work is already done.
		jobs.cancel(0);
		assertEquals(false, Robolectric.setupService(UpdateAPEXBackgroundService.class).onStartJob(null));
		assertEquals(24 * 3600 * 1000L, jobs.getPendingJob(0).getMinLatencyMillis());
	}

	/** Has the cloud scan know the APK (as clean) by uploading it, as the app's upload does. */
	private void upload(ScanAppInfo app) {
		// A one-element array lets the anonymous callback hand its result back to the wait below.
		String[] reply = new String[1];
		new ApkUploadTask(new UploadCallback() {
			@Override
			public void onUploadFinished(String result, int reqID) {
				reply[0] = result;
			}

			@Override
			public void onUploadFinishedWithName(String jsonString, String name, int reqID) {
			}
		}, context.getPackageManager(), "D0C0FFEE00000003", 0).execute(app.getPackageName(), app.getFilehash() + "_" + app.getFilesize());
		// The task gets the package name and "hash_size", the hash, an underscore and the byte
		// count; the wait ends once onUploadFinished delivers any reply, within 20.
		TestSupport.waitFor(() -> reply[0] != null, 20);
	}

	private String rowResult(RecyclerView list, String packageName) {
		// Only rows the RecyclerView has laid out are child views, so an app scrolled out of view
		// gives null, just as a missing one does.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (packageName.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
				return ((TextView) row.findViewById(R.id.result)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void fullScanRowsCarryTheLocalVerdict() throws Exception {
		ScanAppInfo risky = risky();
		ScanAppInfo plain = plain();
		// Both APKs are uploaded under the same machine id that the scan screen is given below, so
		// the row text the asserts read is the local verdict.
		upload(risky);
		upload(plain);

		Intent intent = new Intent(context, ScanTabActivity.class).putExtra("machine_id", "D0C0FFEE00000003");
		ScanTabActivity scan = Robolectric.buildActivity(ScanTabActivity.class, intent).setup().get();
		ViewPager pager = scan.findViewById(R.id.container);
		// The wait needs the pager's adapter, its first page and at least two rows in that page's
		// list, with up to 120 allowed.
		TestSupport.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0
				&& ((RecyclerView) pager.getChildAt(0).findViewById(R.id.scan_result_list)).getChildCount() >= 2, 120);
		// The pager's first page holds the list of user apps whose rows are checked.
		RecyclerView userApps = pager.getChildAt(0).findViewById(R.id.scan_result_list);

		assertEquals(infected, rowResult(userApps, risky.getPackageName()));
		assertEquals(clean, rowResult(userApps, plain.getPackageName()));
	}
}
