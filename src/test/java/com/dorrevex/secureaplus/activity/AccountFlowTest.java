/*
 * Tests the account screens end to end in Robolectric against the server that TestSupport starts
 * once for the class. Tests build screens directly or through next, which waits for the intent an
 * activity started, checks its class and builds it. click finds buttons by their visible text, and
 * alert waits for the app's dialog and reads its message. Outcomes are checked through the default
 * shared preferences, where the app keeps the session, and through the intents each screen starts.
 * Each test gets a fresh machine id, and Facebook is logged out after each one.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import app.scan.ScanRequestTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the login screen: sign up, log in (password, Facebook, fingerprint),
 * forgotten password, the account hub and logout, against the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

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
		// The platform starts the manifest's providers with the app; Robolectric leaves it to the test.
		Robolectric.setupContentProvider(FacebookInitProvider.class, context.getPackageName() + ".FacebookInitProvider");
		// A UUID without dashes is 32 hex characters, and the first 16 become this test's machine
		// id, which the logout test sends with its token request.
		prefs.edit().putString("machine_id", UUID.randomUUID().toString().replace("-", "").substring(0, 16)).commit();
	}

	@After
	public void facebookLogsOut() {
		// The SDK's current access token would otherwise remain for the next test; the logout test
		// checks that it returns to null.
		LoginManager.getInstance().logOut();
	}

	private static String freshEmail() {
		// Builds the address from 'u' and the first 8 characters of a UUID, so each run signs up
		// an address unlikely to be taken already.
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	/** The first visible button showing the text, clicked as the user would. */
	private static void click(Activity activity, int text) {
		// Only Button instances match, and the resource text doubles as the failure message when
		// none is visible.
		View view = find(activity.getWindow().getDecorView(), activity.getString(text), android.widget.Button.class);
		assertNotNull(activity.getString(text), view);
		view.performClick();
	}

	private static View find(View view, String text, Class<? extends TextView> type) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the characters of any CharSequence, so styled text matches too.
		// The first match in depth-first order wins, and subtrees that are not VISIBLE are
		// skipped.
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

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits for the next screen the activity starts. */
	private static Intent started(Activity from) {
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 20);
		// The awaited intent is removed here, so the next call waits for a newer screen.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits for the next screen the activity starts, checks it and starts it. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		// Building with the started intent passes its extras on, such as the message the hub reads
		// after a sign-up.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for an alert and returns its message. */
	private static String alert() {
		// Only a showing support AlertDialog counts, so an older dialog or a platform dialog does
		// not end the wait.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 20);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private LoginActivity logIn(LoginActivity login, String email, String password) {
		type(login, R.id.input_email, email);
		type(login, R.id.input_password, password);
		// The click only starts the request; callers wait for its outcome through next or alert.
		click(login, R.string.login);
		return login;
	}

	private static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Fills the sign-up form, terms accepted, and sends it. */
	private static CreateAccountActivity signUp(CreateAccountActivity create, String email, String password) {
		type(create, R.id.input_first_name, "Eve");
		type(create, R.id.input_last_name, "Lim");
		type(create, R.id.input_email, email);
		type(create, R.id.input_email_confirm, email);
		type(create, R.id.input_password, password);
		type(create, R.id.input_password_confirm, password);
		// The terms box is ticked here; the Facebook test shows that without it only an alert
		// appears.
		create.<CheckBox>findViewById(R.id.checkbox_agree_term).setChecked(true);
		click(create, R.string.title_activity_create_account);
		return create;
	}

	@Test
	public void signUpThenLogIn() {
		String email = freshEmail();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Reaches the login screen through the drawer as a user would, rather than building it
		// directly.
		main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.nav_login, 0);
		LoginActivity login = next(main, LoginActivity.class);
		click(login, R.string.title_activity_create_account);
		CreateAccountActivity create = signUp(next(login, CreateAccountActivity.class), email, "eve-pass-1");
		CreateAccountSuccessActivity success = next(create, CreateAccountSuccessActivity.class);
		click(success, R.string.lbl_go_to_login);

		login = logIn(next(success, LoginActivity.class), email, "eve-pass-1");
		MyAccountActivity hub = next(login, MyAccountActivity.class);

		// The hub is told through the message extra, which carries a string resource id, and it
		// then shows that string as an alert.
		assertEquals(R.string.trial_license_generated, hub.getIntent().getIntExtra("message", 0));
		assertEquals(context.getString(R.string.trial_license_generated), alert());
		assertEquals("Eve Lim", prefs.getString("full_name", null));
		assertEquals(email, prefs.getString("username", null));
		assertNotNull(prefs.getString("auth_token", null));
		assertNotNull(prefs.getString("photo_id", null));
		// A successful log-in stores the profile and session in preferences, flags the main screen
		// for reload and finishes the login screen.
		assertTrue(prefs.getBoolean("reload_main", false));
		assertTrue(login.isFinishing());

		// The email is taken now.
		signUp(Robolectric.buildActivity(CreateAccountActivity.class).setup().get(), email, "eve-pass-2");
		assertEquals(context.getString(R.string.email_na), alert());
	}

	@Test
	public void badInputStaysLocalAndAWrongPasswordGetsTheServersMessage() {
		// Both inputs are rejected on the screen itself: each field gets an error and no dialog is
		// shown.
		LoginActivity login = logIn(loginScreen(), "bob@example", "abcd");
		assertNotNull(login.<TextView>findViewById(R.id.input_email).getError());
		assertNotNull(login.<TextView>findViewById(R.id.input_password).getError());
		assertNull(ShadowDialog.getLatestDialog());

		// The test expects the second entry of authenticate_message when a password is refused.
		String wrongPassword = context.getResources().getStringArray(R.array.authenticate_message)[1];
		logIn(login, "bob@example.com", "not-bobs");
		assertEquals(wrongPassword, alert());
		assertNull(prefs.getString("auth_token", null));
		// A refused log-in stores no token and starts no screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		// Nor does the fingerprint set-up keep credentials the server refused.
		AuthorizeFingerPrintActivity authorize = Robolectric.buildActivity(AuthorizeFingerPrintActivity.class).setup().get();
		type(authorize, R.id.input_fingerprint_email, "bob@example.com");
		type(authorize, R.id.input_fingerprint_password, "not-bobs");
		click(authorize, R.string.lbl_enable_fingerprint_login);
		assertEquals(wrongPassword, alert());
		assertFalse(prefs.getBoolean("pref_fingerprint", false));
		assertNull(prefs.getString("encrypted_credentials", null));
	}

	@Test
	public void forgottenPasswordForKnownAndUnknownEmail() {
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.input_email, freshEmail());
		click(forget, R.string.lbl_send);
		assertEquals(context.getString(R.string.email_not_exist), alert());

		type(forget, R.id.input_email, "bob@example.com");
		click(forget, R.string.lbl_send);
		ForgetPasswordSuccessActivity success = next(forget, ForgetPasswordSuccessActivity.class);
		click(success, R.string.lbl_go_to_login);
		assertEquals(LoginActivity.class.getName(), started(success).getComponent().getClassName());
	}

	/**
	 * Stands in for Facebook's own dialog: takes the request the LoginButton started and hands
	 * the activity the SDK's result for it, with an access token of the user.
	 */
	private static void facebookSignsIn(Activity activity, String token, String userId) throws Exception {
		// The LoginButton's request is recorded both as a request for result and as a plain
		// started intent. Removing it from both lists keeps later waits for the next screen from
		// seeing FacebookActivity.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		// The SDK's login request travels in a bundle under this key, and the result has to be
		// built from that same request object.
		Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
				Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
		// LoginClient.Result is reached by reflection and made accessible. Its token result is
		// built from the request's own class and the token.
		Method result = Class.forName("com.facebook.login.LoginClient$Result")
				.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		result.setAccessible(true);
		Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
		// Delivered as RESULT_OK for the exact intent the button started, as the Facebook dialog's
		// own result would be.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void facebookSignUpThenLogIn() throws Exception {
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		click(create, R.string.lbl_signup_fb);
		// Without the terms ticked, the Facebook sign-up stops at an alert and starts no Facebook
		// request.
		assertEquals(context.getString(R.string.checkbox_agree_term_invalid), alert());
		assertNull(shadowOf(create).getNextStartedActivityForResult());
		create.<CheckBox>findViewById(R.id.checkbox_agree_term).setChecked(true);
		click(create, R.string.lbl_signup_fb);
		facebookSignsIn(create, "EAAStubTokenDave0002", "100000000000002");

		Intent main = started(create);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// A Facebook sign-up goes straight to the main screen with tag_account set, and the stored
		// profile is the one tied to this token.
		assertTrue(main.getBooleanExtra("tag_account", false));
		assertEquals("Dave Ong", prefs.getString("full_name", null));
		assertEquals("dave@example.com", prefs.getString("username", null));

		// Clearing the session and the SDK token makes the next Facebook log-in go through the
		// login screen's own flow again.
		prefs.edit().remove("username").remove("auth_token").commit();
		LoginManager.getInstance().logOut();
		LoginActivity login = loginScreen();
		click(login, R.string.lbl_login_fb);
		facebookSignsIn(login, "EAAStubTokenDave0002", "100000000000002");
		next(login, MyAccountActivity.class);
		assertEquals("dave@example.com", prefs.getString("username", null));
		assertNotNull(prefs.getString("auth_token", null));

		// A token Facebook's Graph refuses: no profile comes back, and the sign-up says so.
		LoginManager.getInstance().logOut();
		CreateAccountActivity again = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		again.<CheckBox>findViewById(R.id.checkbox_agree_term).setChecked(true);
		click(again, R.string.lbl_signup_fb);
		facebookSignsIn(again, "EAAStubTokenRevoked0", "100000000000009");
		assertEquals(context.getString(R.string.alert_request_error), alert());
	}

	@Test
	public void fingerprintSetUpThenLogInThenReset() {
		// The shadows report fingerprint hardware, one enrolled fingerprint and a secure keyguard
		// before any screen checks them.
		ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

		LoginActivity login = loginScreen();
		click(login, R.string.lbl_setup_fingerprint);
		AuthorizeFingerPrintActivity authorize = next(login, AuthorizeFingerPrintActivity.class);
		type(authorize, R.id.input_fingerprint_email, "bob@example.com");
		type(authorize, R.id.input_fingerprint_password, "bob-pass-1");
		click(authorize, R.string.lbl_enable_fingerprint_login);
		// Set-up finishes once the credentials are accepted. It turns fingerprint login on but
		// opens no session.
		TestSupport.waitFor(authorize::isFinishing, 20);
		assertTrue(prefs.getBoolean("pref_fingerprint", false));
		assertNull(prefs.getString("auth_token", null));

		LoginActivity again = next(authorize, LoginActivity.class);
		// The fragment has to be attached before authenticationSucceeds, which reports success to
		// the authentication already in progress.
		TestSupport.waitFor(() -> again.getFragmentManager().findFragmentByTag("fragment_fingerprint_login") != null, 5);
		fingerprints.authenticationSucceeds();
		next(again, MyAccountActivity.class);
		assertEquals("bob@example.com", prefs.getString("username", null));
		assertNotNull(prefs.getString("auth_token", null));

		LoginActivity reset = loginScreen();
		click(reset, R.string.lbl_reset_fingerprint);
		// Confirms the reset dialog and runs what its handler posted.
		TestSupport.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("pref_fingerprint", true));
		assertNull(prefs.getString("encrypted_credentials", null));
		// Main, then login on top of it (the latest comes first).
		assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hubOpensEachEntryAndHandsBackTheirResults() {
		MyAccountActivity hub = next(logIn(loginScreen(), "alice@example.com", "alice-pass-1"), MyAccountActivity.class);
		String[] tags = { "summary", "devices", "licenses", "request_whitelist_approval" };
		int[] titles = { R.string.nav_summary, R.string.nav_device, R.string.nav_license, R.string.nav_request_whitelist_approval };
		for (int row = 0; row < tags.length; row++) {
			// The menu hides while a section fragment shows, and each row's fragment is found by
			// its tag and has the matching title.
			assertEquals(View.VISIBLE, hub.menuList.getVisibility());
			shadowOf(hub.menuList).performItemClick(row);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(View.GONE, hub.menuList.getVisibility());
			assertNotNull(hub.getSupportFragmentManager().findFragmentByTag(tags[row]));
			assertEquals(context.getString(titles[row]), hub.getTitle().toString());
			if (row == 1) {
				// Result 2 of the device screen: a renamed device.
				RecyclerView devices = hub.findViewById(R.id.device_list);
				// A result can only be applied once the list has its adapter.
				TestSupport.waitFor(() -> devices.getAdapter() != null, 20);
				// The data names position 0 and its new name, which then has to show in the list.
				hub.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("type", 0)
						.putExtra("app_position", 0).putExtra("device_name", "Renamed PC"));
				TestSupport.waitFor(() -> find(devices, "Renamed PC", TextView.class) != null, 5);
			}
			if (row == 3) {
				// Result 1 of the approval screen: the request was approved.
				RecyclerView requests = hub.findViewById(R.id.rwa_list);
				TestSupport.waitFor(() -> requests.getAdapter() != null, 20);
				// Request code 1 with scan_status 1 for position 0 makes the hub show the approval
				// message.
				hub.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("scan_status", 1).putExtra("app_position", 0));
				assertEquals(context.getString(R.string.request_whitelist_approved), alert());
			}

			// Going back from a section finishes this hub and starts a fresh one, which the next
			// row uses.
			hub.onBackPressed();
			assertTrue(hub.isFinishing());
			hub = next(hub, MyAccountActivity.class);
		}
	}

	@Test
	public void logoutEndsTheSessionAndFacebooksToo() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.string.lbl_login_fb);
		facebookSignsIn(login, "EAAStubTokenCarol0001", "100000000000001");
		MyAccountActivity hub = next(login, MyAccountActivity.class);
		String token = prefs.getString("auth_token", null);
		assertNotNull(AccessToken.getCurrentAccessToken());

		// The fifth row starts the logout screen for a result, with request code 1.
		shadowOf(hub.menuList).performItemClick(4);
		ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(LogoutActivity.class.getName(), started.intent.getComponent().getClassName());
		LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, started.intent).setup().get();
		// The logout screen does its work and finishes by itself with RESULT_OK.
		TestSupport.waitFor(logout::isFinishing, 20);

		assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
		assertNull(prefs.getString("auth_token", null));
		assertNull(prefs.getString("username", null));
		assertNull(prefs.getString("full_name", null));
		assertTrue(prefs.getBoolean("reload_main", false));
		// The Facebook token is cleared as well, possibly after the screen has finished, which is
		// why this waits.
		TestSupport.waitFor(() -> AccessToken.getCurrentAccessToken() == null, 20);
		// Handing the logout result back makes the hub finish.
		shadowOf(hub).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(hub.isFinishing());

		// The server no longer knows the token.
		String[] reply = new String[1];
		// Sends the old token and this test's machine id to the summary endpoint. For a token the
		// server has dropped, the expected reply is the literal ###.
		new ScanRequestTask(result -> reply[0] = result, "https://portal.example/portal/api/getSummary",
				ApiRequests.buildTokenRequest(token, prefs.getString("machine_id", null))).execute();
		TestSupport.waitFor(() -> reply[0] != null, 20);
		assertEquals("###", reply[0]);
	}
}
