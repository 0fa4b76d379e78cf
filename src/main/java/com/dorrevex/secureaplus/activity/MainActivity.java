/*
 * Hosts the navigation drawer and switches between the home, summary, device, license and
 * whitelist screens. The static selectedPosition and selectedTag pick the screen. showFragment
 * marks the drawer item and sets the title from navTitles; unless a fragment with that tag already
 * exists, it posts a ReplaceFragmentTask to the handler. createFragment builds the fragment for
 * the current position and caches it in fragments, and showAccountResult reads that cache when an
 * account screen returns a result. Login and logout set the reload_main preference, and onResume
 * recreates the activity once when it finds the preference set.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.DeviceInfo;
import com.dorrevex.secureaplus.model.WhitelistApprovalInfo;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.CircleTransformation;

import app.home.ui.DeviceFragment;
import app.home.ui.HomeFragment;
import app.home.ui.LicenseFragment;
import app.home.ui.SummaryFragment;
import app.home.ui.WhitelistFragment;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static, so the choice survives recreation and is shared by every instance. It indexes the
	 * drawer menu, navTitles and the fragments cache alike, so positions 0 to 4 must line up in
	 * all three.
	 */
	public static int selectedPosition;
	/**
	 * Tag that showFragment looks up in the fragment manager; it is always changed together with
	 * selectedPosition.
	 */
	public static String selectedTag = "home";
	
	private SharedPreferences preferences;
	private Toolbar toolbar;
	private ImageView headerBgImage, profileImage;
	private TextView nameView, usernameView;
	private String[] navTitles;
	private View headerView;
	private Handler handler;
	private NavigationView navigationView;
	String machineId;
	/**
	 * Fragments built by createFragment, keyed by position; showAccountResult reads keys 2 and 4.
	 */
	SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	DrawerLayout drawerLayout;
	
	/**
	 * A position outside 0 to 4 falls back to Home and is cached under key 0, not under that
	 * position.
	 */
	final Fragment createFragment() {
		Fragment fragment;
		
		switch (selectedPosition) {
		case 0: /** Home */
			fragment = new HomeFragment();
			fragments.put(0, fragment);
			break;
		case 1: /** Summary */
			fragment = new SummaryFragment();
			fragments.put(1, fragment);
			break;
		case 2: /** Device */
			fragment = new DeviceFragment();
			fragments.put(2, fragment);
			break;
		case 3: /** License */
			fragment = new LicenseFragment();
			fragments.put(3, fragment);
			break;
		case 4: /** Whitelist */
			fragment = new WhitelistFragment();
			fragments.put(4, fragment);
			break;
		default:
			fragment = new HomeFragment();
			fragments.put(0, fragment);
			break;
		}
		
		return fragment;
	}
	
	final void showFragment() {
		checkSelectedMenuItem();
		updateTitle();

		// An existing fragment with the selected tag means that screen is already shown, so only
		// the drawer closes and no replacement is posted.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(selectedTag);
		if (fragment != null) {
			drawerLayout.closeDrawers();
			return;
		}
		
		/** Replace fragment through the handler */
		ReplaceFragmentTask replaceTask = new ReplaceFragmentTask(this);
		// Posting defers the replacement until the current main-thread work, such as handling the
		// drawer click, has finished.
		handler.post(replaceTask);
		drawerLayout.closeDrawers();
		
		/** Refresh menu */
		invalidateOptionsMenu();
	}
	
	private void loadNavHeader() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String name = preferences.getString("full_name", null);
		String username = preferences.getString("username", null);
		String photoId = preferences.getString("photo_id", null);
		String authToken = preferences.getString("auth_token", null);
		
		// A stored auth token means a signed-in user, so the login group is hidden and My account
		// is shown. Name and username are filled only when a name is stored.
		if (authToken != null) {
			navigationView.getMenu().setGroupVisible(R.id.group_login, false);
			navigationView.getMenu().findItem(R.id.nav_my_acc).setVisible(true);
			
			if (name != null) {
				nameView.setText(name);
				usernameView.setText(username);				
			}
		}
		
		// The bundled background shows until the remote image has loaded.
		headerBgImage.setBackgroundResource(R.drawable.nav_bg);
		
		String headerUrl = "https://portal.example/portal/protected/runtime/photo/nav_bg_custom_opaque.png";
		DrawableTypeRequest<String> bgRequest = Glide.with(this).load(headerUrl);
		bgRequest.crossFade();
		bgRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
		// A signature made from the current time gives each load a new cache key, so the header
		// image is fetched again each time rather than read from the disk cache.
		bgRequest.signature(new StringSignature(String.valueOf(System.currentTimeMillis())));
		bgRequest.into(headerBgImage);
		
		if (photoId != null) {
			String photoUrl = "https://portal.example/portal/protected/runtime/photo/" + photoId;
			DrawableTypeRequest<String> avatarRequest = Glide.with(this).load(photoUrl);
			avatarRequest.crossFade();
			// Loads a half-size thumbnail first, then the full avatar cropped to a circle.
			avatarRequest.thumbnail(0.5f);
			avatarRequest.bitmapTransform(new CircleTransformation(this));
			avatarRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
			avatarRequest.into(profileImage);
		}
	}
	
	private void checkSelectedMenuItem() {
		// The position is used directly as the menu item index, so the menu order must match the
		// positions.
		MenuItem menuItem = navigationView.getMenu().getItem(MainActivity.selectedPosition);
		menuItem.setChecked(true);
	}
	
	private void updateTitle() {
		getSupportActionBar().setTitle(navTitles[MainActivity.selectedPosition]);
	}
	
	private void setupDrawer() {
		navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));

		ActionBarDrawerToggle actionBarDrawerToggle = new DrawerToggle(this, this, drawerLayout, toolbar,
				R.string.openDrawer, R.string.closeDrawer);

		drawerLayout.addDrawerListener(actionBarDrawerToggle);
		// syncState sets the toolbar drawer icon to match the drawer's current open or closed
		// state.
		actionBarDrawerToggle.syncState();

		drawerLayout.closeDrawers();
	}	

	/**
	 * Results 1 to 3 of the account screens, for the Whitelist (key 4) and Device (key 2) fragments.
	 * MyAccountActivity hands its results here too.
	 */
	static void showAccountResult(AppCompatActivity activity, SparseArray<Fragment> fragments, int requestCode, int resultCode, Intent data) {
		int message;
		
		switch (requestCode) {
		case 1:
			if (resultCode != RESULT_OK || data == null) {
				break;
			}
			
			// Missing extras default to status 2 and position 0.
			int status = data.getIntExtra("scan_status", 2);
			int position = data.getIntExtra("app_position", 0);
			// Assumes the Whitelist position was shown earlier, so its fragment is in the cache.
			// Results for request 2 likewise assume the Device fragment is cached.
			WhitelistFragment whitelistFragment = (WhitelistFragment) fragments.get(4);
			whitelistFragment.updateStatus(position, status);
			
			switch (status) {
			case WhitelistApprovalInfo.STATUS_APPROVED:
				message = R.string.request_whitelist_approved;
				break;
			case WhitelistApprovalInfo.STATUS_REJECTED:
				message = R.string.request_whitelist_rejected;
				break;				
			default:
				message = 0;
				break;
			}
			
			// Statuses other than approved or rejected map to 0 and show no alert.
			if (message > 0) {
				AppUtils.showAlert(activity, message);
			}
			break;
		case 2:
			if (resultCode != RESULT_OK || data == null) {
				break;
			}
			
			int actionType = data.getIntExtra("type", 0);
			// Action types other than 0 and 1 change nothing.
			switch (actionType) {
			case 0: /** Rename device */
				String deviceName = data.getStringExtra("device_name");
				position = data.getIntExtra("app_position", 0);
				DeviceFragment deviceFragment = (DeviceFragment) fragments.get(2);
				deviceFragment.renameDevice(position, deviceName);
				break;
			case 1: /** Remove device */
				String resultMessage = data.getStringExtra("message");
				position = data.getIntExtra("app_position", 0);
				deviceFragment = (DeviceFragment) fragments.get(2);
				deviceFragment.removeDevice(position);
				
				AppUtils.showAlert(activity, resultMessage);
				break;
			}
			break;
		case 3:
			if (resultCode != RESULT_OK || data == null) {
				break;
			}
			
			String deviceId = data.getStringExtra("device_id");
			String deviceName = data.getStringExtra("device_name");
			String productId = data.getStringExtra("product_id");
			String resultMessage = data.getStringExtra("message");
			// Here the type extra carries the licence status.
			int licenseStatus = data.getIntExtra("type", 0);
			int infected = data.getIntExtra("infected", 0);
			int deviceType = data.getIntExtra("device_type", 0);
			
			DeviceInfo info = new DeviceInfo(productId, deviceId, deviceName, licenseStatus,
					infected, deviceType);
			DeviceFragment deviceFragment = (DeviceFragment) fragments.get(2);
			// A device added from the licences list has no device list to join until it is shown.
			if (deviceFragment != null) {
				deviceFragment.addDevice(info);
			}
			AppUtils.showAlert(activity, resultMessage);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int message;
		
		// Requests 1 to 3 go to showAccountResult with this activity's cache, 4 and 5 are handled
		// here, and any other code is ignored.
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
			showAccountResult(this, fragments, requestCode, resultCode, data);
			break;
		case 4:
			if (resultCode != RESULT_OK || data == null) {
				break;
			}
			
			// The message extra is a string resource id.
			message = data.getIntExtra("message", 0);
			AppUtils.showAlert(MainActivity.this, message);
			break;
		case 5:
			// After a completed scan that left a last_scan_date, the date is shown and the
			// previous-scan button is revealed.
			if (resultCode == RESULT_OK) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String scanDate = preferences.getString("last_scan_date", null);
				
				if (scanDate != null) {
					TextView scanDateView = ((TextView) findViewById(R.id.last_completed_scan));
					scanDateView.setText(scanDate);
					
					Button previousScanButton = (Button) findViewById(R.id.btn_previous_scan);
					previousScanButton.setVisibility(View.VISIBLE);
					previousScanButton.setOnClickListener(new PreviousScanClickListener(this));
				}
			} else if (resultCode == RESULT_CANCELED) {
				/** Show error message */
				if (data != null) {
					int type = data.getIntExtra("type", 0);
					// A cancellation of type 1 shows nothing. Any other cancellation that comes
					// with data shows the request error alert; one without data shows nothing.
					if (type == 1) {
						/** Do nothing */
						break;
					}
					
					message = R.string.alert_request_error;				
						AppUtils.showAlert(MainActivity.this, message);
				}
			}			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then returns any other screen to Home, and leaves the
		// activity only from Home.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
			return;
		}
		
		if (selectedPosition != 0) {
			selectedPosition = 0;
			selectedTag = "home";
			
			showFragment();
		} else {
			super.onBackPressed();	
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_main);
		setTitle(R.string.app_name);
		
		/** Toolbar */
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		handler = new Handler();
		
		int message;
		// tag_account asks for the Summary screen; to_settings opens SettingsActivity on top once
		// the drawer is set up.
		boolean openSummary = getIntent().getBooleanExtra("tag_account", false);
		boolean openSettings = getIntent().getBooleanExtra("to_settings", false);
		navTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
		
		machineId = preferences.getString("machine_id", null);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(AppUtils.getThemeIconColor(this))));
		navigationView.setItemTextColor(ColorStateList.valueOf(getResources().getColor(AppUtils.getTextColor(this))));

		/** Navigation view header */
		headerView = navigationView.getHeaderView(0);
		nameView = (TextView) headerView.findViewById(R.id.name);
		usernameView = (TextView) headerView.findViewById(R.id.username);
		profileImage = (ImageView) headerView.findViewById(R.id.img_profile);
		headerBgImage = (ImageView) headerView.findViewById(R.id.img_header_bg);
		loadNavHeader();
		
		setupDrawer();

		if (openSummary) {
			selectedPosition = 1;
			selectedTag = "summary";
			
			showFragment();
		} else if (savedInstanceState == null) {
			selectedPosition = 0;
			selectedTag = "home";
			
			showFragment();
		}
		
		if (openSettings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
		
		message = getIntent().getIntExtra("message", 0);
		// A positive message extra is a string resource id shown as an alert.
		if (message > 0) {
			AppUtils.showAlert(this, message);
		}
		
		MainActivityStartup.initialize(this);
		MainActivityStartup.completeSetup(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		drawerLayout.closeDrawer(Gravity.START);
		
		SharedPreferences.Editor editor = preferences.edit();
		boolean reload = preferences.getBoolean("reload_main", false);
		
		// The flag is cleared and committed before recreate; otherwise the new instance would find
		// it on its own resume and recreate again, without end.
		if (reload) {
			editor.putBoolean("reload_main", false);
			editor.commit();
			recreate();
		}
	}
}
