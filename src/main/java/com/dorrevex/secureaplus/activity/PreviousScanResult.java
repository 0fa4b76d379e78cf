/*
 * Shows the results of the last saved scan in two tabs, one for user apps and one for system apps.
 * onCreate writes the "intentResult" preference and calls setupTabs, which loads the cached JSON
 * into fields before it builds the pager, so each fragment is created from data that is already
 * loaded. Both tabs get a ScanResultFragment with the same engine list, hash map and machine id,
 * plus a flag that marks the system-app tab. Results for request codes 1 and 2 come back through
 * onActivityResult, which edits the stored list entry and the live fragment for the matching tab.
 */
package com.dorrevex.secureaplus.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.VirusInfo;
import com.dorrevex.secureaplus.util.AppUtils;
import app.home.ui.ScanResultFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fields are filled by loadScanData and then read by TabPagerAdapter.getItem and onActivityResult.
 */
public class PreviousScanResult extends AppCompatActivity {

	private ViewPager viewPager;
	private SharedPreferences sharedPrefs;
	private TabPagerAdapter pagerAdapter;
	private ArrayList<ScanAppInfo> userAppList, systemAppList;
	private ArrayList<EngineInfo> engineList;
	private HashMap<String, String> apexHashMap;
	private String machineId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_scan_tab);
		setTitle(R.string.previous_scan_result);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Written with apply, so the write goes to disk asynchronously and onCreate does not wait
		// for it.
		editor.putInt("intentResult", 1);
		editor.apply();
		setupTabs();
	}

	/**
	 * Handles the toolbar's home button.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button reports RESULT_OK to the caller, the same result as onBackPressed.
			setResult(RESULT_OK);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Set before finishing so the caller receives RESULT_OK instead of the default
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}

	/**
	 * Method to create environment for tab view and it's pager adapter.
	 */
	private void setupTabs() {
		// Must run before the adapter exists, because getItem passes these fields straight into
		// the fragments.
		loadScanData();
		viewPager = (ViewPager) findViewById(R.id.container);
		pagerAdapter = new TabPagerAdapter(
				getSupportFragmentManager(), this);
		viewPager.setAdapter(pagerAdapter);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.addOnTabSelectedListener(new ScanTabSelectionListener(this));
		// Custom tab views are set after setupWithViewPager, because that call rebuilds the tabs
		// from the adapter and would drop views set earlier.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
		}
	}

	/**
	 * Two-page adapter. Each page is a ScanResultFragment, and live fragments are tracked by
	 * position so activity results can reach them.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {

		String[] tabTitles = new String[] {
				getText(R.string.tab_title_user_app).toString(),
				getText(R.string.tab_title_system_app).toString() };
		/**
		 * Maps a pager position to its live fragment. Entries are added in instantiateItem and
		 * removed in destroyItem.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		Context context;

		public TabPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentManager may hand back a restored fragment without calling getItem, so
			// the fragment is recorded here to cover both cases.
			Fragment fragment = (Fragment) super
					.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@SuppressLint("TimberArgCount")
		@Override
		public Fragment getItem(
				int position) {
			// Position 0 builds the user-app tab and position 1 builds the system-app tab, with
			// the last argument set to true. getCount is 2, so the null default is never asked
			// for.
			switch (position) {
			case 0:
				return ScanResultFragment.newInstance(userAppList, apexHashMap,
						engineList, machineId, false);
			case 1:
				return ScanResultFragment.newInstance(systemAppList,
						apexHashMap, engineList, machineId, true);

			default:
				return null;
			}

		}

		/**
		 * Returns null for a position that has not been instantiated or has already been
		 * destroyed.
		 */
		public Fragment getFragmentAt(int position) {
			return registeredFragments.get(position);
		}

		public View createTabView(int position) {
			// Inflated without a parent, so the tab layout decides the view's size once it is
			// attached.
			View tabView = LayoutInflater.from(PreviousScanResult.this).inflate(
					R.layout.scanresult_tab, null);
			TextView tabTitle = (TextView) tabView.findViewById(R.id.tab_title);
			tabTitle.setText(tabTitles[position]);
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			// Runs once per tab inside setupTabs, and each call hides the same floating action
			// button.
			fab.hide();
			return tabView;
		}

	}

	int lastTab = 0;

	/**
	 * Reads five JSON strings from the private "loadResources" preferences and turns each into a
	 * field with Gson. Each helper object's getType gives Gson the target type.
	 */
	private void loadScanData() {
		SharedPreferences cachePrefs = getSharedPreferences(
				"loadResources", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String userAppListJson = cachePrefs.getString(
				"userAppList", null);
		Type userAppListType = new ScanAppListLoader(this).getType();
		String systemAppListJson = cachePrefs.getString(
				"systemAppList", null);
		Type systemAppListType = new ScanAppListLoader(this).getType();
		String engineListJson = cachePrefs.getString(
				"engineList", null);
		Type engineListType = new PreviousEngineInfoLoader(this).getType();
		String machineIdJson = cachePrefs.getString(
				"machineId", null);
		Type machineIdType = new PreviousScanTask(this).getType();
		String apexHashJson = cachePrefs
				.getString("apexHashMap", null);
		Type apexHashType = new PreviousScanMapLoader(this).getType();
		systemAppList = gson
				.fromJson(systemAppListJson, systemAppListType);
		machineId = gson.fromJson(machineIdJson, machineIdType);
		engineList = gson.fromJson(engineListJson,
				engineListType);
		userAppList = gson.fromJson(userAppListJson, userAppListType);
		apexHashMap = gson.fromJson(apexHashJson, apexHashType);
		// A missing key yields a null string, and Gson returns null for null input, so every field
		// falls back to an empty value. For example, with no "machineId" entry the fragments
		// receive "".
		if (apexHashMap == null)
			apexHashMap = new HashMap<>();
		if (engineList == null)
			engineList = new ArrayList<>();
		if (machineId == null)
			machineId = "";
		if (userAppList == null)
			userAppList = new ArrayList<>();
		if (systemAppList == null)
			systemAppList = new ArrayList<>();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 updates one app's scan result. If an extra is missing, status falls back to 2,
		// the tab to system apps and the index to 0.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			int status = data.getIntExtra("scan_status", 2);
			boolean isSystem = data.getBooleanExtra("system_app",
					true);
			int index = data.getIntExtra("app_position", 0);
			ArrayList<VirusInfo> virusList = data
					.getParcelableArrayListExtra("virus_info");
			ScanResultFragment fragment;
			if (isSystem) {
				fragment = (ScanResultFragment) pagerAdapter.getFragmentAt(1);
				systemAppList.get(index).setStatus(status);
				systemAppList.get(index).setVirus(virusList);
			} else {
				fragment = (ScanResultFragment) pagerAdapter.getFragmentAt(0);
				userAppList.get(index).setStatus(status);
				userAppList.get(index).setVirus(virusList);
			}

			// The fragment comes from registeredFragments, so the tab must be instantiated for
			// this update to reach its list.
			fragment.updateScanResult(index, status, virusList);
		}
		// Request 2 removes an app row from the matching tab when the returned data reports it as
		// deleted. A cancelled result that carries data shows an alert.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				boolean isDeleted = data.getBooleanExtra(
						"deleted_app", false);
				boolean isSystemApp = data.getBooleanExtra(
						"system_app", true);
				int position = data.getIntExtra("app_position", 0);
				if (isDeleted) {
					ScanResultFragment fragment;
					if (isSystemApp) {
						fragment = (ScanResultFragment) pagerAdapter.getFragmentAt(1);
					} else {
						fragment = (ScanResultFragment) pagerAdapter.getFragmentAt(0);
					}
					fragment.removeFile(position);
				}
			} else if (resultCode == RESULT_CANCELED && data != null) {
				// The "message" extra holds a string resource id, which is resolved here before it
				// is shown.
				String message = getString(data.getIntExtra(
						"message", 0));
				AppUtils.showAlert(this, message);
			}
		}
	}
}
