/*
 * Shows the settings screen. The activity applies the theme, sets a toolbar with an up arrow, and
 * places a SettingsFragment in content_frame. The fragment loads pref_settings and attaches change
 * listeners to the "real_time_scan", "auto_upload" and "theme_dark" switches and a click listener
 * to "clear_log".
 */
package com.dorrevex.secureaplus.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView so that the layout inflates with it.
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_settings);

        setTitle(R.string.title_activity_settings);

        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment())
                .commit();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen and returns to the previous one.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The list view exists only after the fragment's view is created, so its divider is
            // removed here and not in onCreate.
            final ListView lv = (ListView) getView().findViewById(android.R.id.list);
            lv.setDivider(null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_settings);
            // The casts and listener calls require these keys to exist in pref_settings as switch
            // preferences.
            final SwitchPreference realTimeScan = (SwitchPreference) findPreference("real_time_scan");
            realTimeScan.setOnPreferenceChangeListener(new RealTimeScanListener(this));

            final SwitchPreference autoUpload = (SwitchPreference) findPreference("auto_upload");
            autoUpload.setOnPreferenceChangeListener(new AutoUploadListener(this));

            final SwitchPreference theme = (SwitchPreference) findPreference("theme_dark");
            theme.setOnPreferenceChangeListener(new ThemeDarkListener(this));

            final Preference clear = findPreference("clear_log");
            clear.setOnPreferenceClickListener(new HistoryClickListener(this));
        }
    }

}
