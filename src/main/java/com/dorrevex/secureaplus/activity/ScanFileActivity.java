/*
 * Lets the user pick a file, uploads it for a malware scan, and shows each engine's verdict.
 * onCreate prepares a cancellable loading dialog, reads the machine id and opens the system file
 * picker. The picked file's path is found or made by copying, then ScanFileLoaderThread starts the
 * work, and upload replies return through the callbacks here. An "OK" or "In Progress" reply
 * starts result polling, "Timeout" logs and returns to MainActivity, and any other reply records
 * the verdict and requests engine names, which onScanResult turns into the engine list that
 * showResult displays and logs.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.custom.CustomButton;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.ScanResult;
import com.dorrevex.secureaplus.model.UploadJsonResult;
import com.dorrevex.secureaplus.model.VirusInfo;
import com.dorrevex.secureaplus.util.AppUtils;
import app.adapter.EngineAdapter;
import e.d.a.dialog.LoadingDialog;
import app.scan.AppLabelScanTask;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import app.scan.ScanResultTask;
import app.scan.UploadCallback;
import app.scan.UriUploadTask;
import app.home.ui.HomeFragment;
import timber.log.Timber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class ScanFileActivity extends AppCompatActivity
		implements UploadCallback, ServerReplyCallback {

	private String scanId;
	String machineId;
	/**
	 * Kept as fields so cancelScan can stop them while they are running.
	 */
	UriUploadTask uploadTask;
	private ScanRequestTask avNamesTask;
	private ArrayList<EngineInfo> engines;
	private ScanResultTask resultPollTask;
	Uri fileUri;
	ScanAppInfo appInfo;
	String filePath;
	private AppLabelScanTask scanTask;
	private LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		scanTask = null;
		setContentView(R.layout.activity_scan_file);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setResultVisible(false);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		progressDialog = AppUtils.createLoadingDialog(this);
		// The loading dialog's cancel button and its key listener both give the user a way out of
		// a scan in progress.
		final CustomButton cancelButton = (CustomButton) progressDialog
				.findViewById(R.id.btn_cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new ScanFileSubmitClickListener(this));
		progressDialog.setOnKeyListener(new ScanFileKeyListener(this));
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Null if the preference was never written. The value is passed on to ScanResultTask when
		// polling starts.
		machineId = settings.getString("machine_id", null);
		pickFile();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void pickFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// 42 is the request code that onActivityResult checks to recognise the picker's reply.
		startActivityForResult(intent, 42);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 42) {
			// Any cancelled pick or missing data closes the activity, because there is nothing to
			// scan.
			if (resultCode == Activity.RESULT_OK && data != null) {
				progressDialog.show();
				fileUri = data.getData();
				String uriPath = fileUri.getPath();
				// use the part after the colon as a file path if it exists, else copy the content locally
				String[] split = uriPath.split(":", 2);
				String realPath;
				if (split.length >= 2) {
					realPath = split[1];
					File file = new File(realPath);
					if (!file.exists()) {
						realPath = copyToLocal(fileUri);
					}
				} else
					realPath = copyToLocal(fileUri);
				// May be null when copyToLocal fails.
				filePath = realPath;
				new ScanFileLoaderThread(this, this).start();
			} else {
				finish();
			}
		}
	}

	/**
	 * Streams the content in 1024-byte chunks into the private file "fileToScan", replacing any
	 * earlier copy, and returns its absolute path. Returns null on any open or read failure.
	 * try-with-resources closes both streams.
	 */
	private String copyToLocal(Uri fileUri) {
		try (InputStream is = getContentResolver().openInputStream(fileUri);
				FileOutputStream fos = getApplicationContext().openFileOutput("fileToScan",
					MODE_PRIVATE)) {
			byte[] bytes = new byte[1024];
			int read;
			while ((read = is.read(bytes)) != -1) {
				fos.write(bytes, 0, read);
			}
			return getApplicationContext().getFilesDir()
					+ "/fileToScan";
		} catch (FileNotFoundException e) {
			Timber.e(e);
			return null;
		} catch (IOException e) {
			Timber.e(e);
			return null;
		}
	}

	private void setResultVisible(boolean visible) {
		ImageView logo = (ImageView) findViewById(R.id.result_logo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// INVISIBLE rather than GONE keeps the views' layout space while they are hidden.
		final int code = visible ? View.VISIBLE : View.INVISIBLE;
		logo.setVisibility(code);
		toolbar.setVisibility(code);
	}

	/**
	 * Keeps the first 10 and last 5 characters around "...". Strings shorter than 15 characters
	 * throw, and the callers only pass labels longer than 20. Example: a 25-character label
	 * becomes 18 characters.
	 */
	public static String abbreviate(String string) {
		int size = 5;
		return string.substring(0, 10) + "..."
				+ string.substring(string.length() - size);
	}

	private void showResult() {
		int count = 0;
		setResultVisible(true);
		TextView appLabel = (TextView) findViewById(R.id.result_app_label);
		ImageView logo = (ImageView) findViewById(R.id.result_logo);
		appLabel.setText(appInfo.getLabel());
		// For an infected app, each virus entry is matched to the first engine with the same name.
		// That engine's result becomes the virus name and count goes up, so count is the number of
		// detections.
		if (appInfo.getStatus() == ScanResult.INFECTED.getKey()) {
			logo.setImageResource(R.drawable.ic_result_infected);
			if (appInfo.getVirus() != null) {
				for (VirusInfo virusInfo : appInfo.getVirus()) {
					for (EngineInfo engine : engines) {
						if (virusInfo != null && virusInfo.getEngine() != null
								&& engine != null
								&& virusInfo.getEngine().equals(
										engine.getName())) {
							engine.setResult(virusInfo.getName());
							count++;
							break;
						}
					}
				}
			}

		} else {
			logo.setImageResource(R.drawable.ic_result_clean);
		}
		LogDatabase database = new LogDatabase(this);
		String appName=appInfo.getLabel().length()>20?abbreviate(appInfo.getLabel()):appInfo.getLabel();
		// Log entry "0008" stores the shortened app name, the detection count and the total number
		// of engines.
		database.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(2), "0008", new String[]{appName,String.valueOf(count),String.valueOf(engines.size())}));
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.engine_list);
		recyclerView.setHasFixedSize(true);
		EngineAdapter engineAdapter = new EngineAdapter(engines);
		recyclerView.setAdapter(engineAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Cancels the running tasks, resets the first entry of AppLabelScanTask.scanningSlots, then
	 * closes the screen and the dialog.
	 */
	final void cancelScan() {
		if (uploadTask != null
				&& uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
			uploadTask.cancel(true);
		}
		if (resultPollTask != null
				&& resultPollTask.getStatus() == AsyncTask.Status.RUNNING) {
			resultPollTask.cancel(true);
		}
		AppLabelScanTask.scanningSlots[0] = false;

		finish();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onScanResult(String result) {
		// Each line of the reply is one engine, and its name is the text before the first "|".
		// Every engine starts with the scan_result_0 text, which showResult overwrites for engines
		// that detected something.
		String[] lines = result.split("\n");
		engines = new ArrayList<EngineInfo>();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String[] fields = line.split("\\|");
			engines.add(new EngineInfo(fields[0], getText(R.string.scan_result_0)
					.toString()));
		}
		showResult();
	}

	@Override
	public void onUploadFinished(String json, final int notifyId) {
		Gson uploadJsonParser = new Gson();
		Type uploadType = new ScanFileUploadCallback(this).getType();
		UploadJsonResult upload = uploadJsonParser.fromJson(json,
				uploadType);
		// Only an "OK" reply carries the scan id that polling needs. Any other reply or
		// unparseable JSON is just logged.
		if (upload != null && "OK".equals(upload.getResult())) {
			scanId = upload.getId();
			resultPollTask = new ScanResultTask(this, machineId, scanId, notifyId);
			resultPollTask.execute();
		} else {
			Timber.e( "File upload failed");
		}
	}

	@Override
	public void onUploadFinishedWithName(String id, String json, final int notifyId) {
		Gson uploadJsonParser = new Gson();
		Type uploadType = new ScanFileUploadRetryCallback(this).getType();
		UploadJsonResult upload = uploadJsonParser.fromJson(json, uploadType);
		if (upload != null) {
			// A scan still in progress is polled again under the same id.
			if ("In Progress".equals(upload.getResult())) {
				resultPollTask = new ScanResultTask(
						this, machineId, id, notifyId);
				resultPollTask.execute();
			}
			else if ("Timeout".equals(upload.getResult())) {
				Timber.d("Result is timeout: " + id);
				LogDatabase logDb = new LogDatabase(this);
				String appName=appInfo.getLabel().length()>20?abbreviate(appInfo.getLabel()):appInfo.getLabel();
				// Log entry "0009" records the timeout under the shortened app name. MainActivity
				// receives the timeout alert's string resource id as "message".
				logDb.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(2), "0009", new String[]{appName}));
				progressDialog.dismiss();
				Intent intent = new Intent(ScanFileActivity.this,MainActivity.class);
				intent.putExtra("message", R.string.alert_upload_scan_timeout);
				startActivity(intent);
				finish();
			}
			else {
				// Any other reply is final: a non-null virus name list marks the app infected,
				// otherwise it is marked clean. The engine-name request then leads to onScanResult
				// and showResult.
				if (upload.getVirusName() != null) {
					appInfo.setVirus(new ArrayList<VirusInfo>(
							Arrays.asList(upload.getVirusName())));
					appInfo.setStatus(ScanResult.INFECTED.getKey());
				} else {
					appInfo.setStatus(ScanResult.CLEAN.getKey());
				}
				avNamesTask = new ScanRequestTask(this, "https://av-service.example/GetAvNames.php",
						null);
				avNamesTask.execute();
			}
		}
	}
}
