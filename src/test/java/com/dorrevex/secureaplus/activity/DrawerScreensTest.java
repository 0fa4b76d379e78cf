/*
 * Drives the main screen's other drawer screens, opened from a main screen built by SettingsTest.
 * It checks their effects on a test server, on the app's files and on the activity history. setUp
 * stores a fresh machine id in preferences before each test; the contact form sends it and the
 * device info screen shows it. Contact messages are found on the server side by a random email, in
 * the folder the server writes them to. The junk files tests install fake apps with cache files
 * and grant or deny the storage permission by hand.
 */
package com.dorrevex.secureaplus.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.util.AppUtils;

import org.json.JSONObject;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import app.scan.KeepAliveThread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other screens of the main screen's drawer: activity history, contact us, about, device
 * info, support and junk files.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

	/**
	 * Folder under the test server's root where each contact message gets a subfolder holding
	 * message.json and any attachments; received() searches it.
	 */
	private static final File CONTACT = new File(TestSupport.SERVER, "target/work/contact");

	private Context context;
	private SharedPreferences prefs;
	private String machineId;

	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Setting bit 60 forces exactly 16 hex digits, so a nanoTime of 0x2A becomes
		// 100000000000002A. The value differs for each test, so an id stored by an earlier test is
		// not matched.
		machineId = Long.toHexString(System.nanoTime() | 1L << 60).toUpperCase();
		prefs.edit().putString("machine_id", machineId).commit();
	}

	private static void clickButton(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Clicks every matching Button but skips CheckBoxes, which are Buttons too, so a checkbox
		// with the same text is not toggled.
		for (View view : found) {
			if (view instanceof Button && !(view instanceof CheckBox)) {
				view.performClick();
			}
		}
	}

	private static String alertText() {
		// Reads the message view of the most recent dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Fills and sends the contact form that the drawer opens; returns the screen. */
	private ContactUsActivity contactUs(MainActivity main, String email, String description, boolean logs) {
		// SettingsTest.drawer returns the intent the drawer item starts, so the form opens as the
		// drawer would open it.
		Intent intent = SettingsTest.drawer(main, R.id.nav_contact_us);
		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, intent).setup().get();
		((TextView) contact.findViewById(R.id.input_email)).setText(email);
		((TextView) contact.findViewById(R.id.input_description)).setText(description);
		((CheckBox) contact.findViewById(R.id.checkbox_send_log)).setChecked(logs);
		// Sending may not be finished on return; callers wait for the screen to finish or for a
		// dialog to appear.
		clickButton(contact, R.string.lbl_send);
		return contact;
	}

	/** What the server kept of the message from this email: file name → content. */
	private static TreeMap<String, byte[]> received(String email) throws IOException {
		// Picks the first subfolder whose message.json contains the email, and returns null if
		// none does.
		for (File dir : CONTACT.listFiles()) {
			if (new String(Files.readAllBytes(new File(dir, "message.json").toPath())).contains(email)) {
				TreeMap<String, byte[]> files = new TreeMap<>();
				for (File file : dir.listFiles()) {
					// Attachment names lose their fileN_ prefix, and the TreeMap sorts the keys so
					// that tests can compare the name list in a fixed order.
					files.put(file.getName().replaceFirst("^file\\d+_", ""), Files.readAllBytes(file.toPath()));
				}
				return files;
			}
		}
		return null;
	}

	@Test
	public void contactUsWithAndWithoutLogsReachesTheServer() throws Exception {
		MainActivity main = SettingsTest.main().get();
		String email = UUID.randomUUID() + "@example.com";
		ContactUsActivity contact = contactUs(main, email, "The scan is slow", false);
		// The screen finishing marks the upload as done, after which the server folder can be
		// searched.
		TestSupport.waitFor(contact::isFinishing, 20);

		TreeMap<String, byte[]> got = received(email);
		// Without logs, only message.json arrives.
		assertEquals(List.of("message.json"), new ArrayList<>(got.keySet()));
		JSONObject message = new JSONObject(new String(got.get("message.json"), StandardCharsets.UTF_8));
		assertEquals("The scan is slow", message.getString("description"));
		assertEquals(machineId, message.getString("machineId"));

		// With the logs attached the description may stay empty.
		File log = new File(context.getFilesDir(), "logs/my-log-latest.log");
		log.getParentFile().mkdirs();
		// A log file under files/logs is sent along when logs are attached.
		Files.write(log.toPath(), "a log line\n".getBytes(StandardCharsets.UTF_8));
		String email2 = UUID.randomUUID() + "@example.com";
		contact = contactUs(main, email2, "", true);
		TestSupport.waitFor(contact::isFinishing, 20);

		got = received(email2);
		// With logs, three files arrive: the activity history database (its SQLite header is
		// checked below), the message and the log file. The database copy written into files/logs
		// is gone after sending, and each sent message added the same history code.
		assertEquals(List.of("activityLog", "message.json", "my-log-latest.log"), new ArrayList<>(got.keySet()));
		assertEquals("a log line\n", new String(got.get("my-log-latest.log"), StandardCharsets.UTF_8));
		assertTrue(new String(got.get("activityLog"), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
		assertFalse(new File(context.getFilesDir(), "logs/activityLog").exists());
		assertEquals(List.of("0030", "0030"), SettingsTest.logCodes(context));

		ShadowActivity shadow = shadowOf(contact);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The form's OK result is passed back to the main screen, which then shows the success
		// alert.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadow.getResultCode(),
				shadow.getResultIntent());
		assertEquals(context.getString(R.string.contact_us_send_success), alertText());
	}

	@Test
	public void contactUsChecksItsFieldsAndKeepsTheFormOnAnUnreadableReply() {
		MainActivity main = SettingsTest.main().get();
		ContactUsActivity contact = contactUs(main, "not-an-email", "", false);
		// An invalid email and an empty description with no logs both get field errors, and
		// nothing is sent, so no dialog appears.
		assertNotNull(((TextView) contact.findViewById(R.id.input_email)).getError());
		assertNotNull(((TextView) contact.findViewById(R.id.input_description)).getError());
		assertEquals(null, ShadowDialog.getLatestDialog());

		// The reply is sealed for the machine id sent; without one it can't be read.
		prefs.edit().remove("machine_id").commit();
		String email = UUID.randomUUID() + "@example.com";
		contact = contactUs(main, email, "Hello", false);
		// Waits for the support library AlertDialog shown when the reply can't be read. The form
		// stays open and no history entry is written.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 20);
		assertEquals(context.getString(R.string.alert_request_error), alertText());
		assertFalse(contact.isFinishing());
		assertTrue(SettingsTest.logCodes(context).isEmpty());
	}

	@Test
	public void scanAndMessageShowInHistoryNewestFirstAndClearEmptiesIt() {
		MainActivity main = SettingsTest.main().get();
		// The scan and the sent message each add a history entry; the message is newer, so it is
		// listed first.
		main.findViewById(R.id.scan_button).performClick();
		TestSupport.waitFor(contactUs(main, UUID.randomUUID() + "@example.com", "Thanks", false)::isFinishing, 20);

		Intent intent = SettingsTest.drawer(main, R.id.nav_activity_log);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		ListView list = history.findViewById(R.id.displayLogs);
		String[] names = context.getResources().getStringArray(R.array.activity_name);
		String[] remarks = context.getResources().getStringArray(R.array.remark_name);
		assertEquals(2, list.getAdapter().getCount());
		View sent = list.getAdapter().getView(0, null, list);
		// Rows take the activity name from the activity_name array and format the remark from
		// remark_name with the message text. The scan row has no remark, so that view is GONE.
		assertEquals(names[30], ((TextView) sent.findViewById(R.id.activityLog)).getText().toString());
		assertEquals(String.format(remarks[30], "Thanks"), ((TextView) sent.findViewById(R.id.remark)).getText().toString());
		View scan = list.getAdapter().getView(1, null, list);
		assertEquals(names[16], ((TextView) scan.findViewById(R.id.activityLog)).getText().toString());
		assertEquals(View.GONE, scan.findViewById(R.id.remark).getVisibility());

		history.findViewById(R.id.clearBtn).performClick();
		// Clearing needs a confirmation; afterwards both the list and the stored codes are empty.
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(SettingsTest.logCodes(context).isEmpty());
	}

	@Test
	public void aboutShowsBothVersionsAndItsRowsOpenTheirLinks() throws Exception {
		// No scan has read the model yet, so About reads it itself.
		KeepAliveThread.apexResult = new int[] {-1, -1};
		Intent intent = SettingsTest.drawer(SettingsTest.main().get(), R.id.nav_about_us);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

		assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
				((TextView) about.findViewById(R.id.versionAV)).getText().toString());
		// With apexResult reset to -1, the version shown here comes from About's own read of the
		// model.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionAPEX)).getText().toString());

		ListView rows = about.findViewById(R.id.displayOptions);
		List<String> opened = new ArrayList<>();
		// Each row is clicked in order and must start an ACTION_VIEW intent. The URLs are
		// collected so that order and content are checked together: the app's store page, two
		// social pages and the privacy policy.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			rows.performItemClick(null, i, i);
			Intent view = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			opened.add(view.getDataString());
		}
		assertEquals(Arrays.asList("http://play.google.com/store/apps/details?id=com.dorrevex.secureaplus",
				"https://twitter.com/ExampleVendorApp", "https://www.facebook.com/ExampleVendor/",
				"https://www.vendor.example/privacy-policy"), opened);
	}

	@Test
	public void deviceInfoShowsIdMakerModelMemoryAndAndroidVersion() throws Exception {
		Intent intent = SettingsTest.drawer(SettingsTest.main().get(), R.id.nav_device_info);
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();

		// The first line of /proc/meminfo holds the total in kB. Keeping only its digits and
		// dividing by 1024 gives MB, so 8052140 kB becomes round(7863.4) = 7863.
		String memTotal = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).replaceAll("\\D", "");
		int[] ids = {R.id.machine_id, R.id.brand, R.id.model, R.id.cpu, R.id.memory, R.id.android_version};
		// Ids and expected texts are paired by index; the CPU field is expected to show
		// Build.DEVICE.
		String[] expected = {machineId, Build.MANUFACTURER, Build.MODEL, Build.DEVICE,
				String.valueOf(Math.round(Long.parseLong(memTotal) / 1024.0)), Build.VERSION.RELEASE};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], ((TextView) info.findViewById(ids[i])).getText().toString());
		}
	}

	@Test
	public void supportOpensTheVendorPageAndKeepsLinksInside() throws Exception {
		Intent intent = SettingsTest.drawer(SettingsTest.main().get(), R.id.nav_support);
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();

		WebView web = support.findViewById(R.id.webview);
		assertEquals(context.getString(R.string.support_url), shadowOf(web).getLastLoadedUrl());
		// Another page on the same site stays inside the WebView, because shouldOverrideUrlLoading
		// returns false for it.
		assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.vendor.example/faq"));
		// Fetches the loaded URL from the test server directly and compares it byte for byte with
		// the file the server serves.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertEquals(200, page.getResponseCode());
		assertArrayEquals(Files.readAllBytes(Paths.get(TestSupport.SERVER, "data/support.html")),
				page.getInputStream().readAllBytes());
	}

	/** Installs an app whose external cache holds files of these sizes; returns that folder. */
	private File installWithCache(String packageName, String label, int... sizes) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
		// Uses the first external cache folder of the package's own context. Each file holds zero
		// bytes of the given size, so the cache total is known: 3000 and 2000 give 5000.
		File cache = context.createPackageContext(packageName, 0).getExternalCacheDirs()[0];
		for (int i = 0; i < sizes.length; i++) {
			Files.write(new File(cache, "junk" + i).toPath(), new byte[sizes[i]]);
		}
		return cache;
	}

	private static View row(RecyclerView list, String label) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.app_label)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private static RecyclerView shownList(Activity junk, int rows) {
		RecyclerView list = junk.findViewById(R.id.boost_app_list);
		// Waits until exactly that many rows are attached; this is how the tests know that
		// loading, or the refresh after clearing, has finished.
		TestSupport.waitFor(() -> list.getChildCount() == rows, 5);
		return list;
	}

	@Test
	public void junkFilesListsCacheAndBoostClearsTheCheckedApp() throws Exception {
		File a = installWithCache("com.example.junk.a", "Junk A", 3000, 2000);
		File b = installWithCache("com.example.junk.b", "Junk B", 7000);
		Intent intent = SettingsTest.drawer(SettingsTest.main().get(), R.id.nav_junk_files);
		ActivityController<JunkFilesActivity> junk = Robolectric.buildActivity(JunkFilesActivity.class, intent).setup();

		RecyclerView list = shownList(junk.get(), 2);
		View rowA = row(list, "Junk A");
		// Each row shows the sum of its app's cache files: A has 3000 + 2000 = 5000 and B has
		// 7000.
		assertEquals(AppUtils.formatSize(5000), ((TextView) rowA.findViewById(R.id.used_cache)).getText().toString());
		assertEquals(AppUtils.formatSize(7000), ((TextView) row(list, "Junk B").findViewById(R.id.used_cache)).getText().toString());
		rowA.findViewById(R.id.checkBox).performClick();
		// Ticking A sets the amount to clear to A's total alone.
		assertEquals(AppUtils.formatSize(5000), ((TextView) junk.get().findViewById(R.id.cache_to_clear)).getText().toString());
		// Row A's view recycled for B shows B's empty box, and back again A's ticked one.
		RecyclerView.ViewHolder holder = list.getChildViewHolder(rowA);
		int position = holder.getAdapterPosition();
		// With exactly two rows, 1 - position swaps 0 and 1, so the holder is rebound to B and
		// then back to A. The checkbox follows the app rather than the view, and the total stays
		// 5000.
		list.getAdapter().bindViewHolder(holder, 1 - position);
		assertFalse(((CheckBox) rowA.findViewById(R.id.checkBox)).isChecked());
		list.getAdapter().bindViewHolder(holder, position);
		assertTrue(((CheckBox) rowA.findViewById(R.id.checkBox)).isChecked());
		assertEquals(AppUtils.formatSize(5000), ((TextView) junk.get().findViewById(R.id.cache_to_clear)).getText().toString());

		junk.get().findViewById(R.id.boost_button).performClick();
		// Boosting first asks for WRITE_EXTERNAL_STORAGE with request code 1. The grant is applied
		// to the shadow app and then reported to the screen by hand.
		ShadowActivity.PermissionsRequest request = shadowOf(junk.get()).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		junk.get().onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Runs the main looper's queued work so that clearing and the list refresh are done before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Only the ticked app's cache is emptied; B keeps its file and is left as the only row.
		assertEquals(0, a.listFiles().length);
		assertEquals(1, b.listFiles().length);
		list = shownList(junk.get(), 1);
		assertNotNull(row(list, "Junk B"));
	}

	@Test
	public void junkFilesWithoutStorageGoesBackToTheMainScreen() {
		JunkFilesActivity junk = Robolectric.buildActivity(JunkFilesActivity.class).setup().get();
		// A denial for request code 1 closes the screen and starts the main screen.
		junk.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});

		assertTrue(junk.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(junk).getNextStartedActivity().getComponent().getClassName());
	}
}
