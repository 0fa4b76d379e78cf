/*
 * Startup screen that settles this phone's machine id and then routes to the next screen. onCreate
 * loads the stored id, which counts only if the machine_unique_id flag is set. With no id it asks
 * the server about the phone through checkPhone; otherwise it strips any "###" suffix, saves the
 * result and calls launchNextScreen. fetchMachineId asks the server for an id, with
 * MachineIdCallback receiving the reply, and storeMachineId saves machineId with the flag set so
 * the next start keeps it.
 */
package com.dorrevex.secureaplus.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.receiver.AutoStartReceiver;
import com.dorrevex.secureaplus.receiver.RealTimeScanReceiver;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.FileLogAppender;
import app.scan.KeepAliveThread;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import timber.log.Timber;

public class SplashActivity extends AppCompatActivity {

	String uniqueId;
	String machineId;
	private boolean agreedToTnc;

	/**
	 * Blocks the calling thread for two seconds, then shows a dialog that cannot be dismissed
	 * without a choice. The positive button carries the "no" text and ResetPhoneListener; the
	 * negative one carries "yes" and RetainInfoClickListener.
	 */
	void showConfirmDialog(Context context)
	{

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Timber.e(e.getMessage());
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setCancelable(false);
		builder.setMessage(R.string.confirm_clear_phone_info);
		builder.setPositiveButton(R.string.no, new ResetPhoneListener(this));
		builder.setNegativeButton(R.string.yes, new RetainInfoClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();


	}


	/**
	 * Cuts the id at the first "###": "AB12###s9" becomes "AB12", and an id without the marker is
	 * returned as is.
	 */
	private String stripSessionSuffix(String machineId)
	{
		String suffix = "###";
		if(machineId.contains(suffix))
		{
			int startIndex = machineId.indexOf(suffix);
			if(startIndex >= 0)
			{
				machineId = machineId.substring(0, startIndex);
			}
		}

		return machineId;
	}

	private void checkPhone() {

		Timber.d("Retrieve unique ID");
		// The Android id is sent as the unique id, and ServerResponseCallback receives the
		// server's reply.
		uniqueId = AppUtils.getAndroidId(getApplicationContext());

		ServerReplyCallback callback = new ServerResponseCallback(this, this);
		String url = "https://service.example/portal/api/checkPhone";
		String params = ApiRequests.buildUniqueIdRequest(uniqueId, null);

		ScanRequestTask task = new ScanRequestTask(callback, url, params);
		task.execute();
	}

	/**
	 * Requires machineId to be non-null. The version name stays null if it cannot be read.
	 */
	final void launchNextScreen()
	{
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		Timber.d("App version: " + version);

		if(!machineId.equals("Guest"))
		{
			// query app expiry date
			String url = "https://service.example/Referral/GetExpiryDate.php";
			String request = ApiRequests.buildVersionQuery(machineId, version);
			// Sent with no callback, so the reply is ignored; the Guest id skips this query.
			ScanRequestTask expiryDateTask = new ScanRequestTask(null, url, request);
			expiryDateTask.execute();
		}

		Timber.d("Machine ID: " + machineId);
		// Defaults to true, so a plain launch goes to MainActivity if the terms were accepted and
		// to AgreementActivity if not. With false, the incoming extras plus machine_id go on to
		// ScanOnDemandResultActivity.
		boolean fromApp = getIntent().getBooleanExtra("from_app", true);
		Timber.d("From app: " + fromApp);
		Intent intent;
		if(fromApp)
		{
			if(agreedToTnc)
				intent = new Intent(this, MainActivity.class);
			else
				intent = new Intent(this, AgreementActivity.class);
		}
		else
		{
			intent = new Intent(this, ScanOnDemandResultActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("machine_id", machineId);
		}
		startActivity(intent);
		// Finished so that Back does not return to the splash screen.
		finish();
	}

	/**
	 * Keeps machineId as this phone's id, tied to its unique id, for the next starts.
	 */
	final void storeMachineId()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putString("machine_id", machineId);
		editor.putBoolean("machine_unique_id", true);
		editor.commit();
	}

	final void fetchMachineId()
	{
		ServerReplyCallback callback = new MachineIdCallback(this);
		String url = "https://service.example/Referral/GetMachineId.php";
		String params = ApiRequests.buildDeviceInfo();

		ScanRequestTask task = new ScanRequestTask(callback, url, params);
		task.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The false flag applies the XML defaults only once and leaves saved values untouched.
		PreferenceManager.setDefaultValues(this, R.xml.pref_settings, false);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		machineId = settings.getString("machine_id", null);
		boolean appLocker = settings.getBoolean("app_locker_enable", false);
		Timber.plant(new Timber.DebugTree());
		Timber.plant(new FileLogAppender(this));
		Timber.d("Initial machine ID: " + machineId);
		if(appLocker)
			AppUtils.onAppLockerBroadcast(this);

		ComponentName component = new ComponentName(this, AutoStartReceiver.class);
		PackageManager pm = getPackageManager();
		// DONT_KILL_APP keeps this process alive while both receivers are switched on.
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		component = new ComponentName(this, RealTimeScanReceiver.class);
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		KeepAliveThread.unpackModel(getApplicationContext());

		SharedPreferences.Editor editor;

		boolean machineUniqueId = settings.getBoolean("machine_unique_id", false);
		// A stored id without the flag is discarded, which sends this start through checkPhone.
		if(!machineUniqueId)
			machineId = null;

		agreedToTnc = settings.getBoolean("agree_tnc_1", false);


		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the channel is created once and reused
		// after that.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			if (notificationManager.getNotificationChannel("channel_secureaplus") == null) {
				NotificationChannel channel = new NotificationChannel("channel_secureaplus",
						getText(R.string.channel_name),
						NotificationManager.IMPORTANCE_DEFAULT);

				notificationManager.createNotificationChannel(channel);
			}
		}

		if(machineId == null) {
			checkPhone();
		} else {
			// Comparing the id with its stripped form detects the suffix. The cleaned id is saved
			// so later starts skip this step.
			if(!stripSessionSuffix(machineId).equals(machineId))
			{
				machineId = stripSessionSuffix(machineId);
				editor = settings.edit();
				editor.putString("machine_id", machineId);
				editor.commit();
			}
			launchNextScreen();
		}
	}

}
