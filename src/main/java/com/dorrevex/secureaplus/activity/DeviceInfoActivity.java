/*
 * Shows read-only facts about this phone: the machine id stored in default preferences, fields
 * from android.os.Build, and total memory read through AppUtils. All values are filled once in
 * onCreate, and the up button only finishes the screen.
 */
package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

public class DeviceInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_device_info);
        setTitle(R.string.title_activity_device_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Null if no machine id has been stored yet.
        String machineId = prefs.getString("machine_id", null);
        ((TextView) findViewById(R.id.machine_id)).setText(machineId);
        ((TextView) findViewById(R.id.brand)).setText(Build.MANUFACTURER);
        ((TextView) findViewById(R.id.model)).setText(Build.MODEL);
        ((TextView) findViewById(R.id.cpu)).setText(Build.DEVICE);
        ((TextView) findViewById(R.id.memory)).setText(AppUtils.readTotalMemory());
        ((TextView) findViewById(R.id.android_version)).setText(Build.VERSION.RELEASE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
