/*
 * Fetches the user's devices from the server when the view is created, shows them in a searchable
 * RecyclerView, and lets a left swipe deactivate a device. The list fetch replies to onScanResult
 * and a swipe's deactivate request replies to handleDeactivateResponse; both decrypt the body with
 * the stored machine id and parse it as JSON. The static devices list holds every device while the
 * adapter holds what is shown, which after a search is a filtered subset. Search, add and remove
 * keep the two lists in step. A reply starting with ### drops the stored token and leaves this
 * screen.
 */
package app.home.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.AddDeviceActivity;
import com.dorrevex.secureaplus.activity.LogDatabase;
import com.dorrevex.secureaplus.activity.LoginActivity;
import com.dorrevex.secureaplus.activity.MainActivity;
import com.dorrevex.secureaplus.model.DeviceInfo;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

import app.adapter.DeviceAdapter;
import app.ui.decor.DividerItemDecoration;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

public class DeviceFragment extends Fragment implements ServerReplyCallback, SearchView.OnQueryTextListener {
	private View rootView;
	private Context context;
	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * SwipeToDeleteCallback reuses this Paint to draw the swipe background and icon.
	 */
	Paint paint = new Paint();
	DeviceAdapter adapter;
	/**
	 * Both values are read from preferences in onCreateView, and SwipeToDeleteCallback reads both
	 * to build the deactivate request.
	 */
	String machineId, authToken;
	/**
	 * Full device list, static so the search helpers can reach it. It is replaced on
	 * every successful fetch.
	 */
	static ArrayList<DeviceInfo> devices;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		progressDialog = AppUtils.createProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.loading));
		// The dialog stays up until onScanResult dismisses it, which happens for every reply,
		// including a null one.
		progressDialog.show();

		rootView = inflater.inflate(R.layout.fragment_device, container, false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		machineId = prefs.getString("machine_id", null);
		authToken = prefs.getString("auth_token", null);

		context = getContext();
		activity = getActivity();

		String devicesUrl = "https://portal.example/portal/api/getDevices";
		String deviceJson = ApiRequests.buildTokenRequest(authToken, machineId);
		// Passing this fragment as the callback routes the reply to onScanResult.
		new ScanRequestTask(this, devicesUrl, deviceJson).execute();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_search_add, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(this);

		searchMenuItem.setOnActionExpandListener(new DeviceSearchMenuListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			// This starts from the hosting Activity with request code 3, so the result goes to
			// that Activity's onActivityResult, not to this fragment's.
			Intent intent = new Intent(getContext(), AddDeviceActivity.class);
			((Activity) getContext()).startActivityForResult(intent, 3);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the reply to a swipe's deactivate request for the shown row at position, and does
	 * nothing for a null reply. If the decrypted JSON's result is 0, the row is removed and the
	 * alert shows entry 0 of deactivate_device_message. Any other result leaves the list unchanged
	 * and shows nothing. A decrypt or parse failure shows an error, invalidates the token and
	 * opens MainActivity.
	 */
	void handleDeactivateResponse(String response, int position) {
		if (response != null) {
			// A response starting with "###" means the session token is no longer valid
			if (response.startsWith("###")) {
				AppUtils.showAlert(activity, R.string.alert_session_timeout);
				AppUtils.invalidateToken(activity);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());

				LogDatabase logDatabase = new LogDatabase(getContext());
				logDatabase.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(6), "0021",
				                                   new String[]{sharedPreferences.getString("full_name", "")}));

				Intent mainIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(mainIntent);
			} else {
				try {
					String decryptedResponse = AesCrypt.decrypt(response, machineId);
					JSONObject jsonObject = new JSONObject(decryptedResponse);
					int result = jsonObject.getInt("result");
					if (result == 0) {
						removeDevice(position);
						AppUtils.showAlert(activity, getResources().getStringArray(R.array.deactivate_device_message)[result]);

						return;
					}
				} catch (Exception e) {
					Timber.e(e.getMessage());
					AppUtils.showAlert(activity, R.string.alert_login_request_error);
					AppUtils.invalidateToken(activity);
					Intent mainIntent = new Intent(activity, MainActivity.class);
					startActivity(mainIntent);
				}
			}
		}
	}

	/**
	 * Builds the full device list from the fetch reply, turning each element of the device array
	 * into a DeviceInfo. The RecyclerView's divider, adapter, swipe handler and layout manager are
	 * set up only here, after a good reply, so adapter stays null until then. A missing key or a
	 * decrypt failure lands in the catch, which shows an error and logs out.
	 */
	public void onScanResult(String response) {
		progressDialog.dismiss();
		if (response != null) {
			if (response.startsWith("###")) {
				AppUtils.showAlert(context, R.string.alert_session_timeout);
				logoutToLogin();
			} else {
				try {
					String decryptedResponse = AesCrypt.decrypt(response, machineId);
					Timber.i(decryptedResponse);
					JSONObject jsonResponse = new JSONObject(decryptedResponse);
					JSONArray jsonDevice = jsonResponse.getJSONArray("device"); // GET DEVICE
					int deviceLength = jsonDevice.length();
					devices = new ArrayList<>();

					for (int i = 0; i < deviceLength; i++) {
						JSONObject jsonObject = jsonDevice.getJSONObject(i);
						DeviceInfo deviceInfo = new DeviceInfo(jsonObject.getString("prodId"), jsonObject.getString("machineId"),
						                                       jsonObject.getString("name"), jsonObject.getInt("licEdition"),
						                                       jsonObject.getInt("infected"), jsonObject.getInt("deviceType"));
						devices.add(deviceInfo);
					}

					RecyclerView recyclerView = rootView.findViewById(R.id.device_list);
					recyclerView.setHasFixedSize(true);
					recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

					adapter = new DeviceAdapter(getContext(), recyclerView, devices);
					recyclerView.setAdapter(adapter);

					// Drag directions of 0 mean rows cannot be reordered, and only a right-to-left
					// swipe triggers deactivation.
					ItemTouchHelper.SimpleCallback swipeHandler = new SwipeToDeleteCallback(this, 0, ItemTouchHelper.LEFT);
					new ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView);

					RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
					recyclerView.setLayoutManager(layoutManager);

				} catch (Exception e) {
					Timber.e(e.getMessage());
					AppUtils.showAlert(context, R.string.alert_login_request_error);
					logoutToLogin();
				}
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Filters the full list, not the one shown, so every keystroke starts again from all
		// devices. Until a fetch has built the list there is nothing to filter.
		if (adapter == null) {
			return true;
		}
		List<DeviceInfo> list = filterDevices(devices, query);
		adapter.updateDevices(list);
		return true;
	}

	private List<DeviceInfo> filterDevices(List<DeviceInfo> devices, String query) {
		// Matching ignores case because both sides are lower-cased; for example, the query "LAB"
		// keeps a device named "lab-pc" or one whose id contains "lab". An empty query keeps every
		// device, since any string contains the empty string.
		query = query.toLowerCase();

		List<DeviceInfo> devicesList = new ArrayList<>();
		for (DeviceInfo device : devices) {
			String name = device.getMachineName().toLowerCase();
			String id = device.getMachineId().toLowerCase();

			if (name.contains(query) || id.contains(query)) {
				devicesList.add(device);
			}
		}

		return devicesList;
	}

	/**
	 * Clears the stored token and opens LoginActivity; used on a session timeout and on any
	 * failure while building the list.
	 */
	private void logoutToLogin() {
		AppUtils.invalidateToken(getContext());
		Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
		startActivity(mainIntent);
	}

	/**
	 * Here position indexes the adapter's shown list, not devices, and only that row is rebound.
	 */
	public void renameDevice(int position, String machineName) {
		adapter.devices.get(position).setMachineName(machineName);
		adapter.notifyItemChanged(position);
	}

	/**
	 * Appends to the full list and hands the whole list to the adapter, so rows hidden by a search
	 * show again.
	 */
	public void addDevice(DeviceInfo deviceInfo) {
		devices.add(deviceInfo);
		adapter.updateDevices(devices);
	}

	/**
	 * position indexes the shown list, which may be a search's. The range update rebinds the rows
	 * that moved up, so they pick up their new positions.
	 */
	public void removeDevice(int position) {
		// Takes the row out of the shown list, then removes the returned entry from the full list.
		// For example, with a search showing [b, d] out of [a, b, c, d], position 1 drops d from
		// both lists.
		devices.remove(adapter.devices.remove(position));
		adapter.notifyItemRemoved(position);
		adapter.notifyItemRangeChanged(position, adapter.devices.size());
	}
}
