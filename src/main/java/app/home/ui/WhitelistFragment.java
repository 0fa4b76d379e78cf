/*
 * Fetches pending whitelist approval requests, lists them in a RecyclerView and filters them from
 * the action-bar search. onCreateView enables the options menu, shows a progress dialog and starts
 * a ScanRequestTask. The reply reaches onScanResult, which decrypts it with the stored machine id,
 * rebuilds the static approvalList and only then creates the adapter. Search goes through
 * onQueryTextChange, which shows a filtered copy, while SearchCollapseListener puts approvalList
 * back when the search closes. Until a load succeeds the adapter is null and searching changes
 * nothing. An expired session and a failed reply both invalidate the token and open LoginActivity.
 */
package app.home.ui;

import android.app.ProgressDialog;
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

import app.adapter.WhitelistApprovalAdapter;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import app.ui.decor.DividerItemDecoration;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.LoginActivity;
import com.dorrevex.secureaplus.model.WhitelistApprovalInfo;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitelistFragment extends Fragment implements SearchView.OnQueryTextListener, ServerReplyCallback
{
    /**
     * Static and package-private so that SearchCollapseListener can restore it; it is replaced by
     * a new list on each successful load.
     */
    static ArrayList<WhitelistApprovalInfo> approvalList;
    /**
     * Stays null until a reply parses successfully. SearchCollapseListener and onQueryTextChange
     * both check for null before using it.
     */
    WhitelistApprovalAdapter adapter;
    private ProgressDialog progressDialog;
    private View rootView;
    private String machineId;


    /**
     * Keeps an entry when any of five fields contains the query, ignoring case, and keeps the
     * original order. An empty query keeps every entry, since every string contains "". A null
     * list gives an empty result. For example, "ab" matches the machine name "LAB-PC".
     */
    private List<WhitelistApprovalInfo> filterApprovals(List<WhitelistApprovalInfo> approvals, String query)
    {
        query = query.toLowerCase();

        final List<WhitelistApprovalInfo> filteredList = new ArrayList<>();

        if (approvals != null)
        {
            for (WhitelistApprovalInfo approval : approvals)
            {
                if (approval.getMachineName().toLowerCase().contains(query) ||
                        approval.getMachineId().toLowerCase().contains(query) ||
                        approval.getFilename().toLowerCase().contains(query) ||
                        approval.getRequestedBy().toLowerCase().contains(query) ||
                        approval.getReason().toLowerCase().contains(query))
                {
                    filteredList.add(approval);
                }
            }
        }

        return filteredList;
    }

    /**
     * The token is invalidated before LoginActivity starts, so the next session begins from a
     * fresh login.
     */
    private void redirectToLogin()
    {
        AppUtils.invalidateToken(getContext());

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without this call, onCreateOptionsMenu is never invoked and the search item never
        // appears.
        setHasOptionsMenu(true);

        progressDialog = AppUtils.createProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.loading));
        progressDialog.show();

        rootView = inflater.inflate(R.layout.fragment_whitelist_approval, container, false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        machineId = sharedPreferences.getString("machine_id", null);
        String authToken = sharedPreferences.getString("auth_token", null);

        String url = "https://portal.example/portal/api/getRequestWhitelistApproval";

        // The reply is delivered to onScanResult through ServerReplyCallback.
        ScanRequestTask scanRequestTask = new ScanRequestTask(this, url, ApiRequests.buildTokenRequest(authToken, machineId));
        scanRequestTask.execute();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Query text is handled by this fragment, while expanding and collapsing the search is
        // handled by SearchCollapseListener.
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_search);

        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        menuItem.setOnActionExpandListener(new SearchCollapseListener(this));
    }

    @Override
    public void onScanResult(String result)
    {
        // Dismissed first so that a null reply, which is otherwise ignored, still clears the
        // dialog.
        progressDialog.dismiss();

        if (result != null)
        {
            // A "###" prefix marks an expired session
            if (result.startsWith("###"))
            {
                AppUtils.showAlert(getContext(), R.string.alert_session_timeout);
                redirectToLogin();
            } else
            {
                try
                {
                    String decryptedResult = AesCrypt.decrypt(result, machineId);
                    JSONObject jsonObject = new JSONObject(decryptedResult);
                    // Every element needs all the keys read below except approveRejectDate. A
                    // missing key throws, and the outer catch handles it.
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    approvalList = new ArrayList<WhitelistApprovalInfo>();

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObjectInner = jsonArray.getJSONObject(i);
                        String rejectDate;

                        // approveRejectDate is optional: when the key is absent, the placeholder
                        // "-" is stored instead.
                        try
                        {
                            rejectDate = jsonObjectInner.getString("approveRejectDate");
                        } catch (JSONException e)
                        {
                            rejectDate = "-";
                        }

                        WhitelistApprovalInfo approval = new WhitelistApprovalInfo(jsonObjectInner.getLong("id"),
                                jsonObjectInner.getString("machineId"),
                                jsonObjectInner.getString("machineName"),
                                jsonObjectInner.getString("requestUser"),
                                jsonObjectInner.getString("filename"),
                                jsonObjectInner.getLong("filesize"),
                                jsonObjectInner.getString("remarks"),
                                jsonObjectInner.getString("requestDate"),
                                jsonObjectInner.getInt("status"),
                                jsonObjectInner.getString("sha256"),
                                jsonObjectInner.getInt("trustLevel"),
                                rejectDate);

                        approvalList.add(approval);
                    }

                    RecyclerView rwaList = (RecyclerView) rootView.findViewById(R.id.rwa_list);

                    rwaList.setHasFixedSize(true);
                    rwaList.addItemDecoration(new DividerItemDecoration(getActivity()));
                    // The adapter receives the same list instance as approvalList, so the first
                    // view shows the full, unfiltered list.
                    adapter = new WhitelistApprovalAdapter(getContext(), rwaList, approvalList);
                    rwaList.setAdapter(adapter);
                    rwaList.setLayoutManager(new LinearLayoutManager(getActivity()));
                } catch (Exception e)
                {
                    // Any decrypt, JSON or setup failure logs the error, alerts the user and sends
                    // them to login.
                    Logger.error(e.getMessage());
                    AppUtils.showAlert(getContext(), R.string.alert_login_request_error);
                    redirectToLogin();
                }
            }
        }
    }

    /**
     * Valid only after a successful load. position indexes the shown list, which may be a search's,
     * and must be within its bounds.
     */
    public void updateStatus(int position, int status)
    {
        // Filtered lists hold the same objects as approvalList, so a status set here also shows
        // once the full list is restored.
        WhitelistApprovalInfo requestInfo = adapter.requests.get(position);
        requestInfo.setStatus(status);
        adapter.notifyItemChanged(position);
    }

    @Override
    public boolean onQueryTextChange(String s)
    {
        // Filters from the full approvalList each time, not from the list currently shown, so
        // deleting characters widens the result again.
        List<WhitelistApprovalInfo> requests = filterApprovals(approvalList, s);

        // Before the first successful load the filtered result is discarded.
        if (adapter != null)
        {
            adapter.setRequests(requests);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves submission to the SearchView's default handling, because
        // filtering already happens as the text changes.
        return false;
    }
}
