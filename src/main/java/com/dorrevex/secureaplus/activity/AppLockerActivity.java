/*
 * Lets the user choose which installed apps are locked, backed by the default preferences
 * app_locker_enable, app_locker_opt, app_locker_lock_all and the app_locker_app set of package
 * names. When locking is already on, onCreate first asks for the saved pattern or PIN with request
 * code 1, and the app list loads only after that succeeds; cancelling closes the screen. Turning
 * locking on checks usage stats access, possibly by a trip through system settings and back into
 * onResume, and then starts setting a pattern with request code 2. Listener classes receive this
 * activity and call back into its public methods. The search box filters the loaded list through
 * the adapter.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.adapter.AppLockerAdapter;
import app.home.ui.HomeFragment;
import app.home.ui.SearchCollapseListener;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.AppLockerInfo;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.LabelComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class AppLockerActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
	List<AppLockerInfo> appInfos;
	SwitchCompat enableSwitch;
	AppLockerAdapter adapter;
	LinearLayout appListLayout;
	/**
	 * Set when the usage access settings screen is opened, so that onResume knows the user is
	 * returning from it.
	 */
	private boolean usageAccessPending = false;
	boolean skipNextToggle = false;


	/**
	 * Case-insensitive substring match on labels, so "cal" keeps both "Calendar" and "Calculator".
	 * An empty query keeps every app, and a null list gives an empty result.
	 */
	private List<AppLockerInfo> filterByLabel(List<AppLockerInfo> apps, String query) {
		query = query.toLowerCase();

		final List<AppLockerInfo> filteredModelList = new ArrayList<AppLockerInfo>();

		if (apps != null) {
			for (AppLockerInfo model : apps) {
				final String text = model.getLabel().toLowerCase();
				if (text.contains(query)) {
					filteredModelList.add(model);
				}
			}
		}

		return filteredModelList;
	}
	
	/**
	 * Opens the pattern screen in change mode with request code 2; onActivityResult handles the
	 * result.
	 */
	private void startPinChange() {
		Intent intent = new Intent(this, PatternActivity.class);
		intent.putExtra("change_pin", true);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * When enabling, pin setup starts at once if usage access is held or the platform is below
	 * Lollipop; otherwise a dialog first leads the user to grant access. Disabling only asks for
	 * confirmation here, and the dialog listeners do the rest.
	 */
	public void setAppLockEnabled(boolean isEnabled) {
		final LogDatabase logStore = new LogDatabase(getApplicationContext());
		
		if (isEnabled) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppUtils.hasUsageStatsPermission(this)) {
				Timber.i("No permission to usage stats");
				AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
				builder.setCancelable(true);
				builder.setMessage(R.string.alert_enable_usage_stats);
				builder.setPositiveButton(android.R.string.yes, new AppLockerDialogCancelListener(this));
				builder.create().show();
			} else {
				startPinChange();
			}
			
			// Logs an entry of type 7 when usage access is held and ChangePinSuccessActivity has
			// not already logged the change.
			if (AppUtils.hasUsageStatsPermission(getApplicationContext()) && !ChangePinSuccessActivity.pinChangeLogged) {
	        	LogsInfo logsInfo = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(7), "0000", ModelConstants.EMPTY_STRINGS);
	            logStore.insertLog(logsInfo);
	        }
		} else {
			AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
			builder.setCancelable(true);
			builder.setMessage(R.string.alert_disable_app_locker);
			builder.setPositiveButton(android.R.string.yes, new AppLockerDisableListener(this, logStore));
			builder.setNegativeButton(android.R.string.no, new AppLockerConfirmListener(this));
			builder.create().show();
		}
	}
	
	/**
	 * source says whose progress dialog to dismiss once the list is ready: 1 after unlocking with
	 * PatternActivity or PinActivity, 2 after ChangePinSuccessActivity.
	 */
	public void loadApps(int source) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		appInfos = new ArrayList<AppLockerInfo>();
		
		// Package names saved as locked; a row starts out selected when its package is in this
		// set.
		Set<String> lockedApps = pref.getStringSet("app_locker_app", new HashSet<String>());
		
		for (ApplicationInfo packageInfo : packages) {
			// This app itself is never offered for locking.
			if ("com.dorrevex.secureaplus".equals(packageInfo.packageName)) {
				continue;
			}
			
			final File sourceFile = new File(packageInfo.sourceDir);
			// Apps whose installed package file is missing are left out.
			if (!sourceFile.exists())
				continue;

			// Skip system apps unless they are common user-facing ones
			if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !packageInfo.packageName.endsWith("browser") && !packageInfo.packageName.contains("android.calc")
				&& !packageInfo.packageName.contains("android.calendar") && !packageInfo.packageName.contains("camera") && !packageInfo.packageName.contains("clock")
				&& !packageInfo.packageName.contains("android.contacts") && !packageInfo.packageName.contains("phone") && !packageInfo.packageName.contains("album")
				&& !packageInfo.packageName.contains("soundrecorder") && !packageInfo.packageName.contains("maps") && !packageInfo.packageName.contains("android.settings")
				&& !packageInfo.packageName.contains("music") && !packageInfo.packageName.contains("speechrecorder") && !packageInfo.packageName.contains("play.games")
				&& !packageInfo.packageName.contains("android.videos") && !packageInfo.packageName.contains("android.apps.books") && !packageInfo.packageName.endsWith("providers.downloads")
				&& !packageInfo.packageName.endsWith("mms") && !packageInfo.packageName.contains("vending") && !packageInfo.packageName.contains("mail")
				&& !packageInfo.packageName.endsWith("gm") && !packageInfo.packageName.contains("GoogleCamera") && !packageInfo.packageName.contains("photos")) {
				// The checks are substring and suffix matches, so any system package whose name
				// contains, for example, phone or camera stays in the list.
				continue;
			}
			
			String label = pm.getApplicationLabel(packageInfo).toString();
			
			boolean selected = lockedApps.contains(packageInfo.packageName);
			
			AppLockerInfo lockerInfo = new AppLockerInfo(label, packageInfo.packageName, selected);
			appInfos.add(lockerInfo);
		}
		
		// Sorted by label before the adapter is built; filterByLabel walks appInfos in order, so
		// search results keep this order.
		Collections.sort(appInfos, new LabelComparator());
		
		RecyclerView recList = (RecyclerView) findViewById(R.id.app_locker_list);
		recList.setHasFixedSize(true);
		adapter = new AppLockerAdapter(this, recList, appInfos);
		recList.setAdapter(adapter);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		recList.setLayoutManager(llm);
		
		appListLayout.setVisibility(View.VISIBLE);
		
		if (source == 1 && PatternActivity.progressDialog != null) {
			PatternActivity.progressDialog.dismiss();
		}
		
		if (source == 1 && PinActivity.progressDialog != null) {
			PinActivity.progressDialog.dismiss();
		}
		
		if (source == 2 && ChangePinSuccessActivity.progressDialog != null) {
			ChangePinSuccessActivity.progressDialog.dismiss();
		}
	}
	
	/**
	 * Records the pending state before leaving for the system usage access screen, so that
	 * onResume can act on it when the user returns.
	 */
	public void openUsageAccessSettings() {
		usageAccessPending = true;
		
		Intent usageAccess = new Intent();
		usageAccess.setAction("android.settings.USAGE_ACCESS_SETTINGS");
		usageAccess.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(usageAccess);
	}
	
	/**
	 * Request 1 is the unlock on entry: success loads the list, and a cancel falls through to
	 * finish. Request 2 is the pattern or PIN change: success reloads the list and calls
	 * AppUtils.onAppLockerBroadcast. A cancel carrying change_opt 1 or 2 reopens the pattern or
	 * PIN screen in change mode, letting the user switch method, while a cancel without data
	 * finishes. Any other result returns without closing the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				loadApps(1);
				return;
			} else if (resultCode != RESULT_CANCELED) {
				return;
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				loadApps(2);
				AppUtils.onAppLockerBroadcast(this);
				return;
			} else if (resultCode == RESULT_CANCELED) {
				if (data != null) {
					Intent intent;
					if (data.getIntExtra("change_opt", 0) == 1) {
						intent = new Intent(this, PatternActivity.class);
					} else if (data.getIntExtra("change_opt", 0) == 2) {
						intent = new Intent(this, PinActivity.class);
					} else {
						return;
					}
					
					intent.putExtra("change_pin", true);
					startActivityForResult(intent, 2);
					return;
				}
			} else {
				return;
			}
		} else {
			return;
		}
		
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogDatabase logStore = new LogDatabase(getApplicationContext());
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_applocker);
		setTitle(R.string.title_activity_app_locker);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		enableSwitch = (SwitchCompat) findViewById(R.id.switch_enable);
		appListLayout  = (LinearLayout) findViewById(R.id.layout_app_list);
		CheckBox lockAllCheckbox = (CheckBox) findViewById(R.id.checkbox);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean lockAllApps = preference.getBoolean("app_locker_lock_all", false);
		lockAllCheckbox.setChecked(lockAllApps);
		lockAllCheckbox.setOnCheckedChangeListener( new AppLockerAllSwitchListener(this, logStore));
		
		if (AppUtils.isDarkTheme(this)) {
			View lineDivider = findViewById(R.id.line_divider);
			lineDivider.setBackgroundColor(getResources().getColor(R.color.colorDarkThemeLine));
		}
		
		boolean enabled = preference.getBoolean("app_locker_enable", false);				
		// The switch is set from preferences before its listener is attached at the end of
		// onCreate, so restoring the saved state does not trigger the toggle handling.
		enableSwitch.setChecked(enabled);		

		if (enabled) {
			// Option 1 launches the pattern screen and 2 the PIN screen; any other value launches
			// no unlock screen, so the list is never loaded.
			int option = preference.getInt("app_locker_opt", 0);
			
			if (option == 1) {
				Intent intent = new Intent(this, PatternActivity.class);
				intent.putExtra("app_locker_in_app", true);
				startActivityForResult(intent, 1);
			} else if (option == 2) {
				Intent intent = new Intent(this, PinActivity.class);
				intent.putExtra("app_locker_in_app", true);
				startActivityForResult(intent, 1);
			}
		}
		
		enableSwitch.setOnCheckedChangeListener(new AppLockerToggleListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search_setting, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) menuItem.getActionView();
		searchView.setOnQueryTextListener(this);

		menuItem.setOnActionExpandListener(new SearchCollapseListener(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, AppLockerSettingsActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView; filtering already happens on
		// every change.
		return false;
	}

	/**
	 * Filters the full appInfos list each time rather than the rows currently shown, so deleting
	 * characters widens the results again. Before loadApps has run, the adapter is null and
	 * nothing is updated.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		final List<AppLockerInfo> lockerList = filterByLabel(appInfos, newText);
		if (adapter != null)
			adapter.updateApps(lockerList);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Once back from the settings screen, granted access continues to pattern setup; otherwise
		// the switch is turned back off. The flag is cleared on every resume, so this check runs
		// only once per trip.
		if (usageAccessPending) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppUtils.hasUsageStatsPermission(this)) {
				startPinChange();
			} else {
				enableSwitch.setChecked(false);
			}
		}
		
		usageAccessPending = false;
	}
}
