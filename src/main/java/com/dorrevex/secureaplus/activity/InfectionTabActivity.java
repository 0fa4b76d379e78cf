/*
 * Fetches the infected files reported for a machine from the portal and shows them in two tabs,
 * threats and potential threats. onCreate shows a progress dialog, reads the auth token and
 * machine id from the default shared preferences and starts a ScanRequestTask, which hands the raw
 * reply back to onScanResult. onScanResult decrypts and parses the reply into threatList and
 * potentialThreatList, then builds the pager and tabs, whose adapter reads those two lists when it
 * creates each page, and dismisses the dialog.
 */
package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import app.home.ui.InfectionFragment;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.InfectionInfo;
import com.dorrevex.secureaplus.model.VirusInfo;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class InfectionTabActivity extends AppCompatActivity implements ServerReplyCallback {
    /**
     * Shown in onCreate and dismissed only at the end of onScanResult, so it covers the whole
     * request round trip.
     */
    private ProgressDialog progressDialog;

    private InfectionPagerAdapter pagerAdapter;
    private String machineId;
    /**
     * Both lists are null until the reply arrives; onScanResult replaces them with fresh lists
     * before the pager that reads them is created.
     */
    private ArrayList<InfectionInfo> threatList;
    private ArrayList<InfectionInfo> potentialThreatList;
    /**
     * Position of the last selected or reselected tab, kept up to date by the listener set in
     * onScanResult.
     */
    int tabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(InfectionTabActivity.this);
        setContentView(R.layout.activity_scan_tab);
        setTitle(R.string.title_activity_infection_tab);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        progressDialog = AppUtils.createProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.loading));
        progressDialog.show();

        threatList = null;
        potentialThreatList = null;

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String authToken = sharedPref.getString("auth_token", null);
        // Kept in a field because onScanResult needs it to decrypt the reply.
        machineId = sharedPref.getString("machine_id", null);

        Intent intent = getIntent();
        // The machine id from the launching intent is sent alongside the stored one; it is null
        // when the intent carries none.
        String previousMachineId = intent.getStringExtra("machine_id");

        // load data
        new ScanRequestTask(this, "https://portal.example/portal/api/getVirus",
                ApiRequests.buildSelectRequest(authToken, machineId, previousMachineId)).execute();

    }

    @Override
    public void onScanResult(String response) {
        // Fresh lists on every reply, so a null reply or a failed parse leaves both tabs empty
        // rather than null.
        threatList = new ArrayList<InfectionInfo>();
        potentialThreatList = new ArrayList<InfectionInfo>();

        if (response != null) {
            // A reply starting with "###" shows the session-timeout alert, drops the token and
            // starts MainActivity, while this screen still goes on to build its empty tabs below.
            if (response.startsWith("###")) {
                AppUtils.showAlert(this, R.string.alert_session_timeout);
                AppUtils.invalidateToken(this);
                Intent i = new Intent(InfectionTabActivity.this, MainActivity.class);
                startActivity(i);
            } else {
                try {
                    // The reply is decrypted with the stored machine id as the key argument before
                    // it is read as JSON.
                    String jsonString = AesCrypt.decrypt(response, machineId);

                    JSONObject jsonObject = new JSONObject(jsonString);
                    int threatDetected = jsonObject.getInt("threatDetected");
                    int potentialThreatDetected = jsonObject.getInt("potentialThreatDetected");

                    // Each list is read only when its flag equals exactly 1; any other value
                    // leaves that list empty, and a missing key throws into the catch below.
                    if (threatDetected == 1) {
                        JSONArray threatListJson = jsonObject.getJSONArray("threatList");

                        // Each entry becomes one InfectionInfo holding its file name and one
                        // VirusInfo per object in its "virus" array; a file reported by two
                        // engines yields one InfectionInfo with two VirusInfo.
                        for (int x = 0; x < threatListJson.length(); x++) {
                            JSONObject infectionObject = threatListJson.getJSONObject(x);
                            JSONArray virusListJson = infectionObject.getJSONArray("virus");
                            ArrayList<VirusInfo> virusInfoList = new ArrayList<VirusInfo>();
                            for (int y = 0; y < virusListJson.length(); y++) {
                                JSONObject virusObject = virusListJson.getJSONObject(y);
                                VirusInfo virusInfo =
                                        new VirusInfo(virusObject.getString("engine"),
                                                virusObject.getString("name"), virusObject.getString("lastScan"));
                                virusInfoList.add(virusInfo);
                            }

                            InfectionInfo infectionInfo = new InfectionInfo(infectionObject.getString("filename"), virusInfoList.toArray(new VirusInfo[0]));
                            threatList.add(infectionInfo);
                        }
                    }
                    // Same shape as the threat list above, collected into potentialThreatList
                    // instead.
                    if (potentialThreatDetected == 1) {
                        JSONArray potentialThreatListJson = jsonObject.getJSONArray("potentialThreatList");
                        for (int x = 0; x < potentialThreatListJson.length(); x++) {
                            JSONObject infectionObject = potentialThreatListJson.getJSONObject(x);
                            JSONArray virusListJson = infectionObject.getJSONArray("virus");
                            ArrayList<VirusInfo> virusInfoList = new ArrayList<VirusInfo>();
                            for (int y = 0; y < virusListJson.length(); y++) {
                                JSONObject virusObject = virusListJson.getJSONObject(y);
                                VirusInfo virusInfo =
                                        new VirusInfo(virusObject.getString("engine"),
                                                virusObject.getString("name"), virusObject.getString("lastScan"));
                                virusInfoList.add(virusInfo);
                            }

                            InfectionInfo infectionInfo = new InfectionInfo(infectionObject.getString("filename"), virusInfoList.toArray(new VirusInfo[0]));
                            potentialThreatList.add(infectionInfo);
                        }
                    }
                } catch (Exception ex) {
                    // Any decrypt or JSON failure is handled like a rejected login: alert, token
                    // invalidated, MainActivity started. Entries parsed before the failure stay in
                    // the lists.
                    Timber.e(ex.getMessage());
                    AppUtils.showAlert(this, R.string.alert_login_request_error);
                    AppUtils.invalidateToken(this);
                    Intent i = new Intent(InfectionTabActivity.this, MainActivity.class);
                    startActivity(i);
                }
            }
        }
        // prepare tab layout
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        // The adapter is built only now, after both lists are set, because getItem reads them when
        // each page is first created.
        pagerAdapter = new InfectionPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Selecting or reselecting a tab only records its position in tabIndex; unselecting needs
        // no action.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabIndex = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabIndex = tab.getPosition();
            }
        });
        // The tabs made by setupWithViewPager each get a custom view, so every title is drawn with
        // the infection_tab layout.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }
        // Reached on every path, including the session-timeout and error paths, since none of them
        // return early.
        progressDialog.dismiss();
    }

    /**
     * Two-page adapter that reads the enclosing activity's threatList and potentialThreatList
     * directly, so it only works inside that activity.
     */
    class InfectionPagerAdapter extends FragmentPagerAdapter {
        Context context;
        String[] tabTitles;
        /**
         * Live page fragments by position, added in instantiateItem and removed in destroyItem, so
         * it holds only the pages the pager currently keeps.
         */
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        public InfectionPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;

            // The title array fixes both the page count at two and the order: threats first,
            // potential threats second.
            tabTitles = new String[]{
                    getText(R.string.tab_title_threat).toString(),
                    getText(R.string.tab_title_threat_new).toString()};
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            ArrayList<InfectionInfo> virusInfoList;
            switch (position) {
                case 0:
                    virusInfoList = threatList;
                    break;
                case 1:
                    virusInfoList = potentialThreatList;
                    break;
                // Not reached while getCount returns two, since the pager only asks for positions
                // 0 and 1.
                default:
                    return null;
            }
            return InfectionFragment.newInstance(virusInfoList);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back an already existing fragment instead of a new one;
            // either way it is recorded here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public View createTabView(int position) {
            LayoutInflater inflater = LayoutInflater.from(InfectionTabActivity.this);
            View view = inflater.inflate(R.layout.infection_tab, null);
            TextView tv = (TextView) view.findViewById(R.id.tab_title);
            tv.setText(tabTitles[position]);
            return view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow just closes the screen, with no result set.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
