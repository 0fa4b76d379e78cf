/*
 * Robolectric tests that drive the cloud scan of installed apps against a test server started once
 * per class. Each test installs fake packages through the shadow package manager, whose APK files
 * hold sample, unique or generated bytes, then starts MainActivity and follows the chain of
 * activities for result by hand. The shadow records each started intent, the test builds the next
 * activity from it, and feeds its result code and intent back with receiveResult. Tabs are read as
 * "label: verdict" strings from the laid-out RecyclerView children. scanFromHome and openRow must
 * run before any call that hands a result back through scanIntent or rowIntent.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.model.ScanResult;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.home.ui.ScanResultFragment;
import app.scan.KeepAliveThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud scan of the installed apps (issue 3): scan from Home, the tabs and their verdicts,
 * uploads of unknown apps, the per-app result with delete and false-positive report, search and
 * sort, the previous scan, and the failure paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough to lay out every row
public class ScanAppsTest {

	private static final String SERVER = TestSupport.SERVER;
	/**
	 * SERVER is used as a file system path here and in the false-positive check, so sample bytes
	 * and server output are read straight from disk.
	 */
	private static final String SAMPLES = SERVER + "/data/samples/";
	/**
	 * The EICAR test string; unknown() appends a random UUID, so the content is new to the cloud
	 * yet still matches once uploaded.
	 */
	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	/**
	 * Label of the on-device engine, which is the first row of every per-app engine list.
	 */
	private static final String LOCAL = "DorreVex APEX Beta";

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Set by scanFromHome and used to return the scan screen's result to Home.
	 */
	private Intent scanIntent;
	/**
	 * Set by openRow and used to return the per-app screen's result to the scan screen.
	 */
	private Intent rowIntent;

	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() rather than apply(), so the id is stored before any activity reads it.
		prefs.edit().putString("machine_id", "D0C0FFEE00000003").commit();
	}

	/** Installs a package whose APK file holds the given bytes. */
	private void install(String pkg, String label, byte[] apk, boolean system, String... permissions) throws Exception {
		// The file is named after the package, which lets a test delete one app's APK after the
		// scan to make its upload fail.
		File file = new File(context.getCacheDir(), pkg + ".apk");
		Files.write(file.toPath(), apk);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = file.getPath();
		// nonLocalizedLabel is the text each row shows as its label.
		info.applicationInfo.nonLocalizedLabel = label;
		// With no permissions given, the varargs array is empty rather than null.
		info.requestedPermissions = permissions;
		if (system) {
			// FLAG_SYSTEM moves the app into the system tab (rows(…, true)).
			info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		}
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private static byte[] sample(String name) throws Exception {
		// Reads a sample file from the server's data directory, so the cloud already knows its
		// verdict.
		return Files.readAllBytes(Paths.get(SAMPLES + name));
	}

	private static byte[] unknown(String text) {
		// A random UUID makes every call's bytes unique, so the cloud cannot know their hash;
		// ISO_8859_1 maps each character of the text to one byte.
		return (text + " " + UUID.randomUUID()).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An APK unknown to the cloud: an empty classes.dex (header only) and some unique bytes. */
	private static byte[] apk() throws Exception {
		// A 0x70-byte zeroed buffer, little-endian, with the value 0x70 written at offsets 0x3C
		// and 0x44.
		ByteBuffer dex = ByteBuffer.allocate(0x70).order(ByteOrder.LITTLE_ENDIAN).putInt(0x3C, 0x70).putInt(0x44, 0x70);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the central directory, so toByteArray must come after
		// the try block.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(dex.array());
			// The unique entry gives each generated APK a hash unknown to the cloud.
			zip.putNextEntry(new ZipEntry("assets/id"));
			zip.write(unknown("apk"));
		}
		return bytes.toByteArray();
	}

	/** Clean, infected and unknown user apps and a clean system app. */
	private void installFour() throws Exception {
		// Alpha and Delta share clean.bin, Bravo holds infected.bin and Charlie holds unique
		// bytes; only Delta is flagged as a system app.
		install("com.example.alpha", "Alpha", sample("clean.bin"), false);
		install("com.example.bravo", "Bravo", sample("infected.bin"), false);
		install("com.example.charlie", "Charlie", unknown("plain"), false);
		install("com.example.delta", "Delta", sample("clean.bin"), true);
	}

	/**
	 * Finds the laid-out ScanResultFragment whose "system_app" argument matches. A fragment
	 * without a view is skipped because rows() reads its view, and the method returns null before
	 * the tabs exist.
	 */
	private static ScanResultFragment tab(Activity activity, boolean system) {
		for (Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (f instanceof ScanResultFragment && f.getArguments().getBoolean("system_app") == system && f.getView() != null) {
				return (ScanResultFragment) f;
			}
		}
		return null;
	}

	/** The rows of a tab as "label: verdict". */
	private static List<String> rows(Activity activity, boolean system) {
		// Returns an empty list while no tab is shown, which scanFromHome's wait treats as "not
		// ready". Only laid-out children are counted, so the tall screen qualifier is what keeps
		// every row in the list.
		List<String> rows = new ArrayList<>();
		ScanResultFragment fragment = tab(activity, system);
		if (fragment == null) {
			return rows;
		}
		RecyclerView list = fragment.getView().findViewById(R.id.scan_result_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.app_label)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.result)).getText());
		}
		return rows;
	}

	private static String message(Dialog dialog) {
		// Gives "" for a missing dialog or message view, so comparing with a string resource fails
		// the assertion instead of throwing.
		TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
		return text == null ? "" : text.getText().toString();
	}

	private static void clickRow(Activity activity, String label) {
		// Looks in the user tab only; a label that is absent or filtered out ends in an
		// AssertionError.
		RecyclerView list = tab(activity, false).getView().findViewById(R.id.scan_result_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.app_label)).getText().equals(label)) {
				list.getChildAt(i).performClick();
				TestSupport.waitFor(() -> true, 1);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Taps a row and starts the per-app result screen it asks for (request 2). */
	private ScanResultActivity openRow(Activity activity, String label) {
		clickRow(activity, label);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The scan screen starts the per-app result with request code 2; a different code means a
		// different screen was asked for.
		assertEquals(2, started.requestCode);
		// Kept so the test can later deliver this screen's result back to the scan screen.
		rowIntent = started.intent;
		return Robolectric.buildActivity(ScanResultActivity.class, rowIntent).setup().get();
	}

	/** The engine rows of the per-app result as "engine: verdict". */
	private static List<String> engines(ScanResultActivity activity) {
		List<String> rows = new ArrayList<>();
		RecyclerView list = activity.findViewById(R.id.engine_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.engine_name)).getText() + ": "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.engine_result)).getText());
		}
		return rows;
	}

	/** Home's scan button, then the scan screen it starts, until its tabs show. */
	private ScanTabActivity scanFromHome(MainActivity main) {
		// Waits for Home to lay out its scan button before clicking it.
		TestSupport.waitFor(() -> main.findViewById(R.id.scan_button) != null, 5);
		main.findViewById(R.id.scan_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Home asks for the scan screen with request code 5.
		assertEquals(5, started.requestCode);
		scanIntent = started.intent;
		ScanTabActivity scan = Robolectric.buildActivity(ScanTabActivity.class, scanIntent).setup().get();
		// Waits up to 120 s for user-tab rows, or for the screen to finish, which is what the
		// failed-lookup test expects.
		TestSupport.waitFor(() -> !rows(scan, false).isEmpty() || scan.isFinishing(), 120);
		return scan;
	}

	@Test
	public void scanShowsEachAppInItsTabAndHomeGetsTheDate() throws Exception {
		installFour();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ScanTabActivity scan = scanFromHome(main);

		// This app itself is always clean.
		assertEquals(List.of("Alpha: Clean", "Bravo: Infected", "Charlie: Unknown", "Security: Clean"), rows(scan, false));
		assertEquals(List.of("Delta: Clean"), rows(scan, true));
		assertEquals(View.VISIBLE, scan.findViewById(R.id.fab).getVisibility());

		scan.onBackPressed();
		shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals(prefs.getString("last_scan_date", null), ((TextView) main.findViewById(R.id.last_completed_scan)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_previous_scan).getVisibility());
	}

	@Test
	public void uploadAllUnknownsEndsWithTheirVerdictsAndCountsFailures() throws Exception {
		install("com.example.echo", "Echo", unknown(EICAR), false);
		install("com.example.foxtrot", "Foxtrot", unknown("plain"), false);
		install("com.example.golf", "Golf", unknown("gone"), false);
		ScanTabActivity scan = scanFromHome(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(List.of("Echo: Unknown", "Foxtrot: Unknown", "Golf: Unknown", "Security: Clean"), rows(scan, false));
		// Deleted after the scan, so Golf's verdict stays Unknown while its upload fails.
		new File(context.getCacheDir(), "com.example.golf.apk").delete();

		// The FAB uploads every Unknown row after one confirmation, plus a second one when off
		// Wi-Fi.
		scan.findViewById(R.id.fab).performClick();
		assertEquals(context.getString(R.string.confirm_upload_all_unknown), message(ShadowDialog.getLatestDialog()));
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Not on Wi-Fi: asked once more.
		assertEquals(context.getString(R.string.confirm_upload_not_wifi), message(ShadowDialog.getLatestDialog()));
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits for Echo (EICAR plus a UUID) to turn Infected and Foxtrot Clean, with the timeout
		// alert as the latest dialog.
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Echo: Infected", "Foxtrot: Clean", "Golf: Unknown", "Security: Clean"))
				&& message(ShadowDialog.getLatestDialog()).equals(context.getString(R.string.alert_upload_scan_timeout)), 60);

		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The dialog before the last one counts the failed uploads: 1, for Golf.
		assertEquals(context.getString(R.string.file_upload_fail, 1), message(shown.get(shown.size() - 2)));
	}

	@Test
	public void unknownRowUploadsAloneOnWifiOnly() throws Exception {
		// The local model flags an app asking for both SMS permissions; the cloud finds it clean.
		install("com.example.hotel", "Hotel", apk(), false, "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS");
		ScanTabActivity scan = scanFromHome(Robolectric.buildActivity(MainActivity.class).setup().get());

		clickRow(scan, "Hotel");
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.alert_wifi_only), message(ShadowDialog.getLatestDialog()));

		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		clickRow(scan, "Hotel");
		assertEquals(context.getString(R.string.confirm_scan_message), message(ShadowDialog.getLatestDialog()));
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult upload = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(1, upload.requestCode);
		// The local scan is held back: the cloud's verdict comes first and the screen goes on
		// without waiting for it (the timer only ends a wait that blocks the test).
		KeepAliveThread.busy = true;
		// A daemon timer clears the flag after 30000 ms, so a result screen that blocks on the
		// flag cannot hang the test run.
		Timer release = new Timer(true);
		release.schedule(new TimerTask() {
			@Override
			public void run() {
				KeepAliveThread.busy = false;
			}
		}, 30000);
		ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, upload.intent).setup().get();
		TestSupport.waitFor(() -> result.scanAppInfo.getStatus() == ScanResult.CLEAN.getKey(), 60);
		assertTrue(KeepAliveThread.busy);
		KeepAliveThread.busy = false;
		release.cancel();
		TestSupport.waitFor(() -> engines(result).size() == 4, 60);

		// The local engine says Infected while the three cloud engines say Clean. The logo,
		// infectedEngines and the row on the scan screen all follow the local verdict.
		assertEquals(List.of(LOCAL + ": Infected", "Orion: Clean", "Lyra: Clean", "Vega: Clean"), engines(result));
		assertEquals(R.drawable.ic_result_infected, shadowOf(((ImageView) result.findViewById(R.id.result_logo)).getDrawable()).getCreatedFromResId());
		assertEquals(List.of(LOCAL), ScanResultActivity.infectedEngines);
		result.onBackPressed();
		shadowOf(scan).receiveResult(upload.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Hotel: Infected", "Security: Clean")), 5);
	}

	@Test
	public void rowShowsItsEnginesAndAnInfectedAppCanBeDeleted() throws Exception {
		installFour();
		ScanTabActivity scan = scanFromHome(Robolectric.buildActivity(MainActivity.class).setup().get());
		ScanResultActivity result = openRow(scan, "Bravo");

		assertEquals(List.of(LOCAL + ": Clean", "Orion: Android.Trojan.Stub.A", "Lyra: Clean", "Vega: Trojan.AndroidOS.Stub"), engines(result));
		assertEquals(View.VISIBLE, result.findViewById(R.id.upload_app).getVisibility());
		result.findViewById(R.id.delete_app).performClick();
		ShadowActivity.IntentForResult uninstall = shadowOf(result).getNextStartedActivityForResult();
		assertEquals("android.intent.action.UNINSTALL_PACKAGE", uninstall.intent.getAction());
		assertEquals("package:com.example.bravo", uninstall.intent.getDataString());
		shadowOf(result).receiveResult(uninstall.intent, Activity.RESULT_OK, null);

		assertTrue(result.isFinishing());
		assertTrue(shadowOf(result).getResultIntent().getBooleanExtra("deleted_app", false));
		shadowOf(scan).receiveResult(rowIntent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Alpha: Clean", "Charlie: Unknown", "Security: Clean")), 5);
	}

	@Test
	public void falsePositiveReportAsksForLoginThenIsSentOnce() throws Exception {
		installFour();
		ScanTabActivity scan = scanFromHome(Robolectric.buildActivity(MainActivity.class).setup().get());
		ScanResultActivity result = openRow(scan, "Bravo");

		result.findViewById(R.id.upload_app).performClick();
		assertEquals(context.getString(R.string.dialog_msg_fp_login), message(ShadowDialog.getLatestDialog()));
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

		// Not all Latin-1: the form fields are sent as UTF-8.
		String email = UUID.randomUUID() + "@例え.example";
		prefs.edit().putString("auth_token", "token").putString("username", email).commit();
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		// Saved so the network can be restored after the null-network step.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		result.findViewById(R.id.upload_app).performClick();
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.alert_no_internet), message(ShadowDialog.getLatestDialog()));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		result.findViewById(R.id.upload_app).performClick();
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(context.getString(R.string.dialog_msg_fp_completed)), 30);

		String fingerprint = "5D7DDC42836EF2B95C073F1885398D0B070658FCFEB3367EFE2E15F15614706A_29";
		// The app records reported fingerprints as a JSON array of strings in this file; after one
		// report it holds exactly one entry.
		assertEquals("[\"" + fingerprint + "\"]", new String(Files.readAllBytes(
				new File(context.getFilesDir(), "data/FPReport_list.txt").toPath()), StandardCharsets.UTF_8));
		File report = null;
		// The server writes each report into its own directory; the one whose report.txt holds
		// this test's unique email is the one checked.
		for (File dir : new File(SERVER + "/target/work/falsepositive").listFiles()) {
			String text = new String(Files.readAllBytes(new File(dir, "report.txt").toPath()), StandardCharsets.UTF_8);
			if (text.contains(email)) {
				report = dir;
				// The description lists the engines that reported a threat, Orion and Vega, joined
				// by ';'.
				assertTrue(text.contains("description=Orion;Vega\n"));
			}
		}
		// The "sent" marker shows the server finished processing the report.
		assertTrue(new File(report, "sent").exists());

		result.findViewById(R.id.upload_app).performClick();
		assertEquals(context.getString(R.string.dialog_msg_fp_blocked), message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void searchFiltersByLabelAndSortPutsInfectedFirst() throws Exception {
		installFour();
		ScanTabActivity scan = scanFromHome(Robolectric.buildActivity(MainActivity.class).setup().get());
		Toolbar toolbar = scan.findViewById(R.id.toolbar);

		MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("RL", false);
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Charlie: Unknown")), 5);
		search.collapseActionView();
		TestSupport.waitFor(() -> rows(scan, false).size() == 4, 5);

		toolbar.getMenu().performIdentifierAction(R.id.menu_sort, 0);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5);
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		sort.getListView().performItemClick(null, 1, 1);
		TestSupport.click(sort, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, prefs.getInt("sort_by_type", 0));
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Bravo: Infected", "Charlie: Unknown", "Alpha: Clean", "Security: Clean")), 5);
	}

	@Test
	public void rowsFoundBySearchAreTheOnesUploadedAndDeleted() throws Exception {
		installFour();
		// With wifi-only uploads off, one confirmation starts the upload straight away.
		prefs.edit().putBoolean("upload_wifi_only", false).commit();
		ScanTabActivity scan = scanFromHome(Robolectric.buildActivity(MainActivity.class).setup().get());
		MenuItem search = ((Toolbar) scan.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("charlie", false);
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Charlie: Unknown")), 5);

		clickRow(scan, "Charlie");
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult upload = shadowOf(scan).getNextStartedActivityForResult();
		ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, upload.intent).setup().get();
		TestSupport.waitFor(() -> engines(result).size() == 4, 60);
		result.onBackPressed();
		shadowOf(scan).receiveResult(upload.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		// The updated verdict appears while the search filter is still applied.
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Charlie: Clean")), 5);

		((SearchView) search.getActionView()).setQuery("bravo", false);
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Bravo: Infected")), 5);
		ScanResultActivity bravo = openRow(scan, "Bravo");
		bravo.findViewById(R.id.delete_app).performClick();
		shadowOf(bravo).receiveResult(shadowOf(bravo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(scan).receiveResult(rowIntent, shadowOf(bravo).getResultCode(), shadowOf(bravo).getResultIntent());
		search.collapseActionView();
		// Bravo's removal, made while filtered, still holds once the search is collapsed.
		TestSupport.waitFor(() -> rows(scan, false).equals(List.of("Alpha: Clean", "Charlie: Clean", "Security: Clean")), 5);
	}

	@Test
	public void previousScanIsRebuiltFromWhatTheScanSaved() throws Exception {
		installFour();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ScanTabActivity scan = scanFromHome(main);
		scan.onBackPressed();
		shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

		main.findViewById(R.id.btn_previous_scan).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		PreviousScanResult previous = Robolectric.buildActivity(PreviousScanResult.class, next).setup().get();
		TestSupport.waitFor(() -> rows(previous, false).size() == 4 && rows(previous, true).size() == 1, 10);
		assertEquals(List.of("Alpha: Clean", "Bravo: Infected", "Charlie: Unknown", "Security: Clean"), rows(previous, false));
		assertEquals(List.of("Delta: Clean"), rows(previous, true));
		assertEquals(View.GONE, previous.findViewById(R.id.fab).getVisibility());

		// An unknown app is uploaded only from a live scan.
		Dialog before = ShadowDialog.getLatestDialog();
		clickRow(previous, "Charlie");
		assertEquals(before, ShadowDialog.getLatestDialog());
		ScanResultActivity result = openRow(previous, "Bravo");
		// The saved scan keeps the local engine's verdict for Bravo, Clean.
		assertEquals(LOCAL + ": Clean", engines(result).get(0));
	}

	@Test
	public void failedLookupEndsTheScanWithoutResult() throws Exception {
		installFour();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
		// A trust manager built from an empty key store trusts no certificate, so every HTTPS
		// handshake with the server fails.
		TrustManagerFactory trustNone = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
		empty.load(null, null);
		trustNone.init(empty);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trustNone.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		ScanTabActivity scan;
		try {
			scan = scanFromHome(main);
		} finally {
			// Restored in finally so the broken factory cannot leak into later tests even if the
			// scan throws.
			HttpsURLConnection.setDefaultSSLSocketFactory(saved);
		}

		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
		assertNull(shadowOf(scan).getResultIntent());
		// A failed lookup saves no scan date and returns no result intent.
		assertNull(prefs.getString("last_scan_date", null));
	}

	@Test
	public void noNetworkGivesTheCodesOwnMessage() {
		// With no active network the scan button shows alert_no_internet and starts no activity.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> main.findViewById(R.id.scan_button) != null, 5);
		main.findViewById(R.id.scan_button).performClick();

		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(context.getString(R.string.alert_no_internet), message(ShadowDialog.getLatestDialog()));
	}
}
