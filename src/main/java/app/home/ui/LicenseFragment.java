/*
 * Loads the user's licenses from the portal API and shows them in a searchable list. onCreateView
 * shows a progress dialog and starts a request task with a token request built from the stored
 * auth token and machine id. The task reports back through onScanResult, which dismisses the
 * dialog, decrypts the reply with the machine id and parses it into LicenseInfo objects, and only
 * then builds the list and adapter. Search filters by product key, and the menu's add item opens
 * the add-device screen.
 */
package app.home.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.AddDeviceActivity;
import com.dorrevex.secureaplus.activity.LoginActivity;
import com.dorrevex.secureaplus.model.LicenseInfo;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.adapter.LicenseAdapter;
import app.ui.decor.DividerItemDecoration;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LicenseFragment extends Fragment implements SearchView.OnQueryTextListener, ServerReplyCallback {

    private String machineId;
    private ProgressDialog progressDialog;
    /**
     * Static, so the search expand listener reads it through the class; it holds the last parsed
     * reply and is replaced on each successful load.
     */
    static ArrayList<LicenseInfo> licenses;
    private View rootView;
    /**
     * Captured before the request starts and used for the alerts shown when the reply arrives.
     */
    private Context context;
    /**
     * Null until a reply has been parsed, because the adapter is built only in onScanResult.
     */
    LicenseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        progressDialog = AppUtils.createProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.loading));
        progressDialog.show();

        rootView = inflater.inflate(R.layout.fragment_license, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        machineId = prefs.getString("machine_id", null);
        String authToken = prefs.getString("auth_token", null);

        // The request runs asynchronously: the view is returned at once and filled in when the
        // reply arrives.
        context = getContext();
        new ScanRequestTask(this, "https://portal.example/portal/api/getLicenses",
                ApiRequests.buildTokenRequest(authToken, machineId)).execute();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_add, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchItem.setOnActionExpandListener(new LicenseSearchExpandListener(this));
    }

    @Override
    public void onScanResult(String result) {
        progressDialog.dismiss();
        // A null result only dismisses the dialog and leaves the list empty, with no alert.
        if (result != null) {
            // A "###" prefix marks an expired session
            if (result.startsWith("###")) {
                AppUtils.showAlert(context, R.string.alert_session_timeout);
                redirectToLogin();
            } else {
                try {
                    // The reply is decrypted with the machine id as key and must hold a license
                    // array whose objects carry every field read below; a decrypt failure or a
                    // missing field jumps to the catch block.
                    String decryptedResult = AesCrypt.decrypt(result, machineId);
                    JSONObject json = new JSONObject(decryptedResult);
                    JSONArray array = json.getJSONArray("license");

                    licenses = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jObj = array.getJSONObject(i);
                        licenses.add(new LicenseInfo(jObj.getString("productKey"),
                                jObj.getString("activationDate"), jObj.getInt("licCount"),
                                jObj.getInt("licUsed"), (float) jObj.getDouble("validityPeriod"),
                                jObj.getString("expiryDate"), jObj.getString("creationDate")));
                    }

                    RecyclerView licenseList = (RecyclerView) rootView.findViewById(R.id.license_list);
                    licenseList.setHasFixedSize(true);
                    licenseList.addItemDecoration(new DividerItemDecoration(getActivity()));
                    adapter = new LicenseAdapter(getContext(), licenseList, licenses);
                    licenseList.setAdapter(adapter);
                    licenseList.setLayoutManager(new LinearLayoutManager(getActivity()));
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                    AppUtils.showAlert(context, R.string.alert_login_request_error);
                    redirectToLogin();
                }
            }
        }
    }

    /**
     * Invalidates the stored token before opening the login screen.
     */
    private void redirectToLogin() {
        AppUtils.invalidateToken(getContext());
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Request code 3 goes to the hosting activity's startActivityForResult, so the result is
        // delivered to that activity rather than to this fragment.
        if (item.getItemId() == R.id.menu_add) {
            ((Activity) getContext()).startActivityForResult(new Intent(getContext(), AddDeviceActivity.class), 3);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        List<LicenseInfo> result = filterLicenses(licenses, s);
        adapter.updateLicenses(result);
        return true;
    }

    /**
     * Case-insensitive substring match on the product key that keeps list order; an empty query
     * returns every license.
     */
    private List<LicenseInfo> filterLicenses(List<LicenseInfo> licenses, String query) {
        query = query.toLowerCase();
        final List<LicenseInfo> filteredLicenses = new ArrayList<>();
        for (LicenseInfo lic : licenses) {
            if (lic.getProductKey().toLowerCase().contains(query)) {
                filteredLicenses.add(lic);
            }
        }
        return filteredLicenses;
    }
}
