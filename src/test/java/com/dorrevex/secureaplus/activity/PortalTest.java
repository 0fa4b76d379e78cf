/*
 * Robolectric tests that drive the account screens end to end against the server that TestSupport
 * starts once per class. A test gets a phone machine id through the splash screen, logs in through
 * the login screen, and opens the hub's summary, devices, licences or whitelist-request list by
 * clicking rows of its menu list. Each screen that another screen starts is read from the queued
 * started intent and built by hand, and its result is handed back with receiveResult, so each step
 * must follow the click that started it. Views are found by id or by walking the view tree for a
 * text, and waits poll until content from the server arrives. The machine id and auth token live
 * in the default preferences that helpers and tests share.
 */
package com.dorrevex.secureaplus.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.util.TextFormats;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account portal reached from the hub after a login: summary, devices, licences, whitelist
 * approvals and infections, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

	private Context context;
	/**
	 * The app's default preferences: helpers check machine_id here to know whether a phone exists
	 * yet, and tests read or overwrite auth_token.
	 */
	private SharedPreferences prefs;

	/**
	 * The server is started once, before any test of the class runs.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The platform starts the SDK's declared provider with the app; Robolectric does not.
		if (!FacebookSdk.isInitialized()) {
			Robolectric.setupContentProvider(FacebookInitProvider.class);
		}
	}

	/** A phone that gets its machine id from the server as the app's first start does; the app now runs on it. */
	private String newPhone() {
		// A random ANDROID_ID, so each call looks like another phone: a UUID without its four
		// dashes has 32 hex digits, cut here to the first 16.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
				UUID.randomUUID().toString().replace("-", "").substring(0, 16));
		// Clearing every preference drops the old machine id and any auth token, so the splash
		// screen has to fetch a new id from the server.
		prefs.edit().clear().commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Both conditions are needed: the splash screen must have started its next screen and also
		// saved machine_id, and either one may be seen before the other.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
				&& prefs.getString("machine_id", null) != null, 20);
		// Robolectric keeps one queue of started intents for the app, so this intent is consumed
		// here; otherwise start() after a later click would read the splash's intent and fail its
		// class check.
		shadowOf(splash).getNextStartedActivity();
		return prefs.getString("machine_id", null);
	}

	/** Logs in through the login screen and opens the hub it leads to. */
	private MyAccountActivity login(String email, String password) {
		// Only a missing machine id makes a new phone, so a test that called newPhone itself logs
		// in from that same phone.
		if (prefs.getString("machine_id", null) == null) {
			newPhone();
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.input_email)).setText(email);
		((TextView) login.findViewById(R.id.input_password)).setText(password);
		// The login button is found by its visible label, not by id.
		button(login, R.string.login).performClick();
		// The login screen finishes once the server has accepted the login; start() then reads the
		// hub intent that it queued.
		TestSupport.waitFor(login::isFinishing, 20);
		return start(login, MyAccountActivity.class);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Activity from, Class<T> type) {
		// Takes the next queued started intent and builds the activity from that very intent, so
		// the extras the caller put in reach it.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if some other screen, such as an error screen, was started first.
		assertEquals(type.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, next).setup().get();
		TestSupport.waitFor(() -> true, 1);
		return activity;
	}

	/** Clicks a row of the hub's menu and waits for the list the fragment loads. */
	private RecyclerView open(MyAccountActivity hub, int row, int list) {
		ListView menu = hub.findViewById(R.id.menu_list);
		// performItemClick needs a row view, so the adapter builds one just for this click.
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
		// Waits until the hub shows the list view and the list has an adapter set.
		TestSupport.waitFor(() -> hub.findViewById(list) != null
				&& ((RecyclerView) hub.findViewById(list)).getAdapter() != null, 20);
		return hub.findViewById(list);
	}

	private static View button(Activity activity, int text) {
		// Searches the whole window for a Button showing that string resource's text.
		return find(activity.getWindow().getDecorView(), activity.getString(text), Button.class);
	}

	private static View find(View view, String text) {
		return find(view, text, TextView.class);
	}

	/**
	 * Depth-first search that returns the first view of the given type whose text equals the
	 * string, or null if there is none. Button extends TextView, so the two-argument form also
	 * matches buttons. A list row that has not been bound yet cannot match.
	 */
	private static View find(View view, String text, Class<? extends TextView> type) {
		if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(View root, int id) {
		// The id must exist under root; if it does not, this throws instead of returning an empty
		// string.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String lastAlert() {
		// Reads the message of the most recently shown dialog. If the action shows no new dialog,
		// this returns the older dialog's text.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
	}

	/** The row of a list that shows the text, once the list has laid it out. */
	private static View row(RecyclerView list, String text) {
		// The wait gives the list time to bind the row. findContainingItemView then climbs from
		// the matching text view to the list's direct child, so callers can read other views in
		// that row.
		TestSupport.waitFor(() -> find(list, text) != null, 5);
		return list.findContainingItemView(find(list, text));
	}

	/** Runs an activity that a screen started for a result and hands the result back to that screen. */
	private static void returnResult(Activity from, Activity done) {
		// Robolectric does not deliver a result when an activity built by hand finishes, so the
		// finished screen's result code and data are fed to the caller's onActivityResult here.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		TestSupport.waitFor(() -> true, 1);
	}

	/** Adds a device from the devices list's menu, typed in or by the given QR text. */
	private AddDeviceActivity addDevice(MyAccountActivity hub, String id, String name) {
		// The add item comes from the toolbar menu of the list now showing; the tests call this
		// from the devices list and from the licences list.
		menu(hub, R.id.menu_add);
		AddDeviceActivity add = start(hub, AddDeviceActivity.class);
		((TextView) add.findViewById(R.id.input_machine_id)).setText(id);
		((TextView) add.findViewById(R.id.input_machine_name)).setText(name);
		button(add, R.string.lbl_add).performClick();
		// Either outcome ends the wait: a successful add finishes the screen, and a refused add
		// shows an alert and keeps the screen open.
		TestSupport.waitFor(() -> add.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog, 20);
		// Only a finished screen has a result to pass back. A refused add returns the open screen
		// so the caller can check it.
		if (add.isFinishing()) {
			returnResult(hub, add);
		}
		return add;
	}

	private DeviceDetailActivity openDetail(MyAccountActivity hub, RecyclerView list, String id) {
		row(list, id).performClick();
		DeviceDetailActivity detail = start(hub, DeviceDetailActivity.class);
		// The name view stays empty until the detail request has answered.
		TestSupport.waitFor(() -> !text(detail.getWindow().getDecorView(), R.id.machine_name).isEmpty(), 20);
		return detail;
	}

	@Test
	public void summaryShowsMobileRowsOnlyForPaidCounts() {
		// Each entry holds an email, a password and the expected pro and essentials counts: the
		// first account has one of each, the second has none.
		for (String[] account : new String[][] { { "alice@example.com", "alice-pass-1", "1", "1" },
				{ "bob@example.com", "bob-pass-1", "0", "0" } }) {
			MyAccountActivity hub = login(account[0], account[1]);
			ListView menu = hub.findViewById(R.id.menu_list);
			// Row 0 is the summary. A null view still reaches the list's item-click listener.
			menu.performItemClick(null, 0, 0);
			TestSupport.waitFor(() -> hub.findViewById(R.id.pro_count) != null
					&& !text(hub.getWindow().getDecorView(), R.id.device_count).isEmpty(), 20);
			View root = hub.getWindow().getDecorView();
			assertEquals(account[2], text(root, R.id.pro_count));
			assertEquals(account[3], text(root, R.id.essentials_count));
			// The mobile rows are VISIBLE when the pro count is 1 and INVISIBLE, not GONE, when it
			// is 0.
			int rows = account[2].equals("1") ? View.VISIBLE : View.INVISIBLE;
			assertEquals(rows, root.findViewById(R.id.clean_mobile_layout).getVisibility());
			assertEquals(rows, root.findViewById(R.id.infected_mobile_layout).getVisibility());
		}
	}

	@Test
	public void deviceAddedByHandShowsInListAndDetailFoundBySearchIsRenamedAndRemoved() {
		// The new phone's id is known to the server and belongs to no account yet, so the account
		// can add it; the login below runs on this same phone.
		String phone = newPhone();
		MyAccountActivity hub = login("alice@example.com", "alice-pass-1");
		RecyclerView list = open(hub, 1, R.id.device_list);

		addDevice(hub, phone, "Work phone");
		assertEquals("Device added.", lastAlert());
		// Waits for the newly added id to show as a row of the list.
		row(list, phone);

		// Filters the list to the new id before opening it, so the click lands on a filtered row.
		search(hub, phone);
		DeviceDetailActivity detail = openDetail(hub, list, phone);
		View root = detail.getWindow().getDecorView();
		assertEquals("Work phone", text(root, R.id.machine_name));
		assertEquals(View.GONE, root.findViewById(R.id.rl_license_code).getVisibility());
		assertEquals("No", text(root, R.id.infected));

		menu(detail, R.id.menu_edit);
		UpdateDeviceActivity edit = start(detail, UpdateDeviceActivity.class);
		TextView name = edit.findViewById(R.id.input_machine_name);
		assertEquals("Work phone", name.getText().toString());
		name.setText("Old phone");
		button(edit, R.string.lbl_save).performClick();
		TestSupport.waitFor(edit::isFinishing, 20);
		// The detail screen updates its name and shows the rename alert only once the edit
		// screen's result has been handed back.
		returnResult(detail, edit);
		assertEquals("Old phone", text(root, R.id.machine_name));
		assertEquals("Device renamed.", lastAlert());
		detail.onBackPressed();
		// Going back finishes the detail screen. Its result reaches the hub, whose list then shows
		// the new name.
		returnResult(hub, detail);
		row(list, "Old phone");

		DeviceDetailActivity again = openDetail(hub, list, phone);
		assertEquals("Old phone", text(again.getWindow().getDecorView(), R.id.machine_name));
		menu(again, R.id.menu_delete);
		// Confirms the delete dialog with its positive button.
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(again::isFinishing, 20);
		returnResult(hub, again);
		assertEquals("Device deactivated.", lastAlert());
		assertNull(find(list, phone));
		// A lower-case name and a lower-case fragment of another device's id each leave exactly
		// one row, so the search matches both names and ids without regard to case.
		search(hub, "office");
		assertEquals(1, list.getAdapter().getItemCount());
		search(hub, "c0ffee00000002");
		assertEquals(1, list.getAdapter().getItemCount());
		// A second login and a freshly loaded list show that the server dropped the device, not
		// just the hub's copy of the list.
		assertNull(find(open(login("alice@example.com", "alice-pass-1"), 1, R.id.device_list), phone));
		// Collapsing the search clears the filter, so the device added next can show.
		item(hub, R.id.menu_search).collapseActionView();
		// A deactivated id can be added again.
		addDevice(hub, phone, "Work phone");
		row(list, phone);
	}

	@Test
	public void deviceAddedByQrCodeIsRemovedBySwipeAfterASearch() {
		String scanned = newPhone();
		// A second phone is made, so the id that is scanned is not the phone the app now runs on.
		newPhone();
		MyAccountActivity hub = login("alice@example.com", "alice-pass-1");
		RecyclerView list = open(hub, 1, R.id.device_list);
		menu(hub, R.id.menu_add);
		AddDeviceActivity add = start(hub, AddDeviceActivity.class);

		button(add, R.string.lbl_scan_qr_code).performClick();
		// The scan button first asks for the camera. The test grants it and then answers the
		// request as the system would, using request code 1.
		assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		add.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		ActivityController<SimpleScannerActivity> controller = Robolectric.buildActivity(SimpleScannerActivity.class,
				shadowOf(add).getNextStartedActivity());
		// The calling activity is set before setup, so the scanner's result has a caller to return
		// to.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(add, AddDeviceActivity.class));
		SimpleScannerActivity scanner = controller.setup().get();
		// The QR text is the machine id, a newline, then the device name; the row below shows
		// "Tablet" as that name.
		scanner.handleResult(new Result(scanned + "\nTablet", null, null, BarcodeFormat.QR_CODE));
		returnResult(add, scanner);
		TestSupport.waitFor(add::isFinishing, 20);
		returnResult(hub, add);
		assertEquals("Device added.", lastAlert());

		View row = row(list, scanned);
		assertEquals("Tablet", text(row, R.id.machine_name));
		// Searching for the name in lower case still keeps the "Tablet" row.
		search(hub, "tablet");
		// The row is looked up again after filtering, because the filtered list may bind different
		// row views.
		swipeLeft(list, row(list, scanned));
		TestSupport.waitFor(() -> find(list, scanned) == null, 20);
		assertEquals("Device deactivated.", lastAlert());
		RecyclerView again = open(login("alice@example.com", "alice-pass-1"), 1, R.id.device_list);
		assertNull(find(again, scanned));
		row(again, "OFFICE-PC");
	}

	@Test
	public void phoneShowsItsScanOnceAPaidDesktopIsAdded() {
		MyAccountActivity hub = login("dan@example.com", "dan-pass-1");
		RecyclerView list = open(hub, 1, R.id.device_list);
		// The phone row's indicator is INVISIBLE at first and becomes VISIBLE after a desktop is
		// added to the same account.
		assertEquals(View.INVISIBLE, row(list, "Pixel 7").findViewById(R.id.indicator).getVisibility());
		addDevice(hub, "D0C0FFEE00000004", "Spare PC");
		row(list, "Spare PC");
		assertEquals(View.VISIBLE, row(list, "Pixel 7").findViewById(R.id.indicator).getVisibility());
	}

	@Test
	public void scannerStartedDirectlyAsksForTheCameraAgainAfterADenial() {
		// Setting the rationale flag makes it look as if the camera was denied before; opening the
		// scanner directly must still ask again.
		shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
	}

	private static void swipeLeft(RecyclerView list, View row) {
		long down = SystemClock.uptimeMillis();
		// Starts 10 px inside the row's right edge, at half its height. Ten moves of a tenth of
		// the width each, 10 ms apart, and an up one full width to the left make the swipe: for a
		// 1000 px row the touch goes from x=990 to x=-10.
		float x = row.getRight() - 10, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					x - i * row.getWidth() / 10f, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - row.getWidth(), y, 0));
	}

	/** An item of the menu that the screen shows in its toolbar. */
	private static MenuItem item(Activity activity, int id) {
		// The item is looked up in the screen's toolbar menu; the assert fails the test if the
		// screen shows no such item.
		MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertNotNull(item);
		return item;
	}

	private static void menu(Activity activity, int id) {
		// clickMenuItem sends the click through the activity's options-item handling, as a tap
		// would.
		shadowOf(activity).clickMenuItem(item(activity, id).getItemId());
	}

	private static void search(Activity activity, String query) {
		MenuItem item = item(activity, R.id.menu_search);
		// The item must be expanded first so that its SearchView is showing. setQuery with submit
		// false only changes the text, and the list is filtered on that.
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery(query, false);
		TestSupport.waitFor(() -> true, 1);
	}

	@Test
	public void addingAnUnknownOrTakenDeviceSaysWhy() {
		newPhone();
		MyAccountActivity hub = login("bob@example.com", "bob-pass-1");
		((ListView) hub.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
		// Running the pending transactions attaches the fragment tagged "devices" now, so it can
		// be looked up and cast just below.
		hub.getSupportFragmentManager().executePendingTransactions();
		// Typed before the device list has come back: there is nothing to filter yet.
		((SearchView.OnQueryTextListener) hub.getSupportFragmentManager().findFragmentByTag("devices")).onQueryTextChange("pixel");
		TestSupport.waitFor(() -> ((RecyclerView) hub.findViewById(R.id.device_list)).getAdapter() != null, 20);
		// An id the server does not know keeps the screen open and shows an invalid-id alert.
		AddDeviceActivity add = addDevice(hub, "FFFF000000000000", "Nobody's");
		assertFalse(add.isFinishing());
		assertEquals("Invalid device ID.", lastAlert());
		// An id that already belongs to another account is refused with a general message.
		add = addDevice(hub, "D0C0FFEE00000001", "Alice's");
		assertFalse(add.isFinishing());
		assertEquals("This device could not be added.", lastAlert());
	}

	@Test
	public void licencesShowKeysExpiryNewBadgeSearchAndAdd() {
		String phone = newPhone();
		MyAccountActivity hub = login("alice@example.com", "alice-pass-1");
		// Row 2 of the menu is the licences list.
		RecyclerView list = open(hub, 2, R.id.license_list);
		assertEquals("2030-12-31 23:59:59", text(row(list, "PRO-1111-2222-3333"), R.id.expiry_date));
		assertEquals(View.INVISIBLE, row(list, "ESS-4444-5555-6666").findViewById(R.id.indicator_new).getVisibility());
		int badges = 0;
		// Counts the visible "new" badges among the rows laid out; each one must belong to a
		// TRIAL- key, and there must be exactly one.
		for (int i = 0; i < list.getChildCount(); i++) {
			View badge = list.getChildAt(i).findViewById(R.id.indicator_new);
			if (badge.getVisibility() == View.VISIBLE) {
				badges++;
				assertTrue(text(list.getChildAt(i), R.id.product_key).startsWith("TRIAL-"));
			}
		}
		assertEquals(1, badges);

		// "ess" leaves only the essentials licence.
		search(hub, "ess");
		assertEquals(1, list.getAdapter().getItemCount());

		// The add item also shows on the licences list's toolbar; the device added here must then
		// appear in the device list.
		addDevice(hub, phone, "From licences");
		assertEquals("Device added.", lastAlert());
		assertNotNull(find(open(login("alice@example.com", "alice-pass-1"), 1, R.id.device_list), phone));
	}

	/** Opens a whitelist request from the list and waits for its detection status. */
	private WhitelistApprovalActivity openRequest(MyAccountActivity hub, RecyclerView list, String filename) {
		row(list, filename).performClick();
		WhitelistApprovalActivity request = start(hub, WhitelistApprovalActivity.class);
		// The detection text stays empty until the request's details have loaded.
		TestSupport.waitFor(() -> !text(request.getWindow().getDecorView(), R.id.uav_detection).isEmpty(), 20);
		return request;
	}

	private static int icon(View row) {
		// Gives the drawable resource id the indicator was created from, so tests can compare it
		// with the R.drawable status icons.
		return shadowOf(((ImageView) row.findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void premiumAccountDecidesRequestsFoundBySearch() {
		MyAccountActivity hub = login("alice@example.com", "alice-pass-1");
		RecyclerView list = open(hub, 3, R.id.rwa_list);
		assertEquals(R.drawable.ic_status_rejected, icon(row(list, "dialer.apk")));

		// Each entry holds a filename, the button to press, the expected detection text, the
		// expected alert string and the icon the row should show afterwards.
		Object[][] decisions = { { "report-tool.exe", R.id.approve_button, "Clean", R.string.request_whitelist_approved, R.drawable.ic_status_approved },
				{ "dialer-update.apk", R.id.reject_button, "Infected", R.string.request_whitelist_rejected, R.drawable.ic_status_rejected } };
		for (Object[] d : decisions) {
			assertEquals(R.drawable.ic_status_pending, icon(row(list, (String) d[0])));
			search(hub, (String) d[0]);
			WhitelistApprovalActivity request = openRequest(hub, list, (String) d[0]);
			assertEquals(d[2], text(request.getWindow().getDecorView(), R.id.uav_detection));
			assertEquals(View.VISIBLE, request.findViewById(R.id.approve_reject_button).getVisibility());
			((TextView) request.findViewById(R.id.input_admin_remarks)).setText("checked");
			request.findViewById((Integer) d[1]).performClick();
			TestSupport.waitFor(request::isFinishing, 20);
			returnResult(hub, request);
			assertEquals(context.getString((Integer) d[3]), lastAlert());
			assertEquals(d[4], icon(row(list, (String) d[0])));
			// Collapsing the search clears the filter before the next request is looked up in the
			// full list.
			item(hub, R.id.menu_search).collapseActionView();
		}
		assertEquals(R.drawable.ic_status_approved, icon(row(list, "report-tool.exe")));
		search(hub, "dialer");
		// "dialer" matches both dialer.apk and dialer-update.apk.
		assertEquals(2, list.getAdapter().getItemCount());
		// A new login and list load show that both decisions were saved on the server.
		RecyclerView again = open(login("alice@example.com", "alice-pass-1"), 3, R.id.rwa_list);
		assertEquals(R.drawable.ic_status_approved, icon(row(again, "report-tool.exe")));
		assertEquals(R.drawable.ic_status_rejected, icon(row(again, "dialer-update.apk")));
	}

	@Test
	public void requestDateOfTodayShowsItsTimeOfDay() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Today's date in the same yyyy-MM-dd form, with a time added, is shown as that time of
		// day in 12-hour form.
		assertEquals("12:30 PM", TextFormats.formatDate(today + " 12:30:00"));
	}

	@Test
	public void recreatedHubStillUpdatesTheRequestItShows() {
		login("bob@example.com", "bob-pass-1");
		// The hub is built with no intent and relies on the token that the login above saved.
		ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
		open(controller.get(), 3, R.id.rwa_list);
		// Destroys the hub and builds a new instance; the result below must be handled by that new
		// instance.
		controller.recreate();
		MyAccountActivity hub = controller.get();
		TestSupport.waitFor(() -> hub.findViewById(R.id.rwa_list) != null
				&& ((RecyclerView) hub.findViewById(R.id.rwa_list)).getAdapter() != null, 20);
		RecyclerView list = hub.findViewById(R.id.rwa_list);
		int position = list.getChildAdapterPosition(row(list, "report-tool.exe"));

		// Sends the result that the request screen would send: request code 1, scan_status 1 and
		// the row's adapter position. The assertions below expect the approved alert and icon for
		// that row.
		hub.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("scan_status", 1).putExtra("app_position", position));
		assertEquals(context.getString(R.string.request_whitelist_approved), lastAlert());
		TestSupport.waitFor(() -> icon(row(list, "report-tool.exe")) == R.drawable.ic_status_approved, 5);
	}

	@Test
	public void accountWithoutPremiumCannotDecide() {
		MyAccountActivity hub = login("bob@example.com", "bob-pass-1");
		WhitelistApprovalActivity request = openRequest(hub, open(hub, 3, R.id.rwa_list), "report-tool.exe");
		// For an account without premium, the approve and reject buttons and the remarks field are
		// INVISIBLE.
		assertEquals(View.INVISIBLE, request.findViewById(R.id.approve_reject_button).getVisibility());
		assertEquals(View.INVISIBLE, request.findViewById(R.id.input_layout_admin_remarks).getVisibility());
	}

	@Test
	public void infectedDeviceShowsItsThreatsAndPotentialThreats() {
		MyAccountActivity hub = login("alice@example.com", "alice-pass-1");
		// This device's detail shows an essentials licence, a perpetual expiry and an infection.
		DeviceDetailActivity detail = openDetail(hub, open(hub, 1, R.id.device_list), "D0C0FFEE00000002");
		View root = detail.getWindow().getDecorView();
		assertEquals(context.getString(R.string.essentials), text(root, R.id.license_type));
		assertEquals(context.getString(R.string.perpetual), text(root, R.id.expiry_date));
		assertEquals("Yes", text(root, R.id.infected));

		detail.findViewById(R.id.view_infection).performClick();
		InfectionTabActivity tabs = start(detail, InfectionTabActivity.class);
		// The pager's fragments are tagged "android:switcher:<container id>:<position>". Waiting
		// for position 1 means both tabs have been created.
		TestSupport.waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1") != null, 20);
		View threats = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
		View potential = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1").getView();
		// The path that is a threat is listed only in the threats tab, and the keygen path only in
		// the potential-threats tab.
		assertNotNull(find(threats, "C:\\Users\\lee\\Downloads\\setup.exe"));
		assertNull(find(threats, "C:\\Temp\\keygen.exe"));
		assertNotNull(find(potential, "C:\\Temp\\keygen.exe"));

		RecyclerView list = threats.findViewById(R.id.infection_list);
		View row = row(list, "C:\\Users\\lee\\Downloads\\setup.exe");
		row.performClick();
		// Clicking the row makes its nested virus list visible.
		TestSupport.waitFor(() -> list.getChildAt(0).findViewById(R.id.virus_list).getVisibility() == View.VISIBLE, 5);
		// Bound once more, the row keeps one divider in its nested list.
		assertEquals(1, ((RecyclerView) list.getChildAt(0).findViewById(R.id.virus_list)).getItemDecorationCount());
		assertNotNull(find(list, "Win32.Trojan.Stub"));
		assertNotNull(find(list, "Lyra"));

		search(tabs, "keygen");
		// The keygen path is a potential threat, so searching for it in the threats tab leaves no
		// rows.
		assertEquals(0, list.getAdapter().getItemCount());
	}

	@Test
	public void expiredSessionGoesBackToLoginAndUnreadableDetailToMain() {
		login("bob@example.com", "bob-pass-1");
		// Repeats the check for each of the four menu rows.
		for (int row = 0; row < 4; row++) {
			// Replaces the saved token before each try; every row must then go to the login screen
			// with the timeout alert and clear the token.
			prefs.edit().putString("auth_token", "0000000000000000").commit();
			MyAccountActivity fresh = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
			((ListView) fresh.findViewById(R.id.menu_list)).performItemClick(null, row, row);
			TestSupport.waitFor(() -> shadowOf(fresh).peekNextStartedActivity() != null, 20);
			assertEquals(LoginActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
			assertEquals(context.getString(R.string.alert_session_timeout), lastAlert());
			assertNull(prefs.getString("auth_token", null));
		}

		login("bob@example.com", "bob-pass-1");
		// The refused-add test shows that this id already belongs to another account. Opening its
		// detail from this account sends the app to the main screen with the request-error alert
		// and clears the token.
		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent(context, DeviceDetailActivity.class).putExtra("machine_id", "D0C0FFEE00000001")).setup().get();
		TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 20);
		assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(context.getString(R.string.alert_login_request_error), lastAlert());
		assertNull(prefs.getString("auth_token", null));
	}
}
