/*
 * Hosts the app locker preferences in SettingsFragment, loaded from pref_applocker_settings. The
 * change-pin preference and the locking frequency list are wired to listener classes that receive
 * the fragment. A pattern or PIN change started with request code 2 reports back to
 * onActivityResult here.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

public class AppLockerSettingsActivity extends AppCompatActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success nothing more is needed. A cancel carrying change_opt 1 or 2 reopens the
		// pattern or PIN screen in change mode so the user can switch method, and any other result
		// leaves the screen as it is. Unlike AppLockerActivity, this screen never finishes itself
		// here.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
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
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_applocker_settings);
		setTitle(R.string.title_activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_applocker_settings);

			// These keys must match those in pref_applocker_settings: findPreference returns null
			// for a missing key, and the next line would then fail.
			Preference changePasswordPref = findPreference("pref_change_pin");
			changePasswordPref.setOnPreferenceClickListener( new AppLockerPatternClickListener(this));

			ListPreference freqDialog = (ListPreference) findPreference("locking_frequency");
			freqDialog.setOnPreferenceChangeListener( new FrequencyChangeListener(this));

		}
	}
}
