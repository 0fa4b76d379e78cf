/*
 * Shows the engine-by-engine verdict for one scanned app and lets the user uninstall it or report
 * a false positive. Without the upload_scan extra it draws the detections passed in at once. With
 * it, onCreate starts an APK upload and a local scan in parallel; upload replies lead to polling
 * with ScanResultTask until a final verdict arrives, and the local result is merged in
 * showLocalResult before showResult. False-positive reports are deduplicated by a hash_size
 * fingerprint kept as a JSON list in a file, and onScanResult handles the report reply.
 * setResultData returns deletion, status, position and detections to the caller on Back, on Up or
 * after a completed uninstall.
 */
package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.dorrevex.secureaplus.util.NetworkUtil;

import app.adapter.EngineAdapter;
import e.d.a.dialog.LoadingDialog;
import app.scan.AppLabelScanTask;
import app.scan.ApkUploadTask;
import app.scan.ServerReplyCallback;
import app.scan.ScanResultTask;
import app.scan.UploadCallback;
import app.home.ui.HomeFragment;
import app.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ScanResultActivity extends AppCompatActivity implements UploadCallback, ServerReplyCallback {
    /**
     * Engine names of the detections matched in the last showResult; being static and public, it
     * is shared across instances and rebuilt on each call.
     */
    public static ArrayList infectedEngines;
    /**
     * List position of the app in the caller, sent back unchanged by setResultData.
     */
    private int appPosition;
    /**
     * Set to true only after a confirmed uninstall, and reported to the caller.
     */
    private boolean appDeleted;
    private boolean systemApp;
    private String machineId;
    private String uploadId;
    /**
     * Dismissed when the false-positive reply reaches onScanResult, so it must be non-null by
     * then.
     */
    ProgressDialog progressDialog;
    private LoadingDialog loadingDialog;
    private TextView uploadingText;
    private ScanResultTask resultTask;
    private AppLabelScanTask virusScanTask;
    ScanAppInfo scanAppInfo;
    /**
     * Detections to display: the virus_info extra or an empty list, replaced by the server's names
     * on an infected verdict and extended by a local detection.
     */
    private ArrayList<VirusInfo> virusInfos;
    private ApkUploadTask packageTask;
    ProgressBar loadingBar;
    private String reportDir;
    private Gson gson;
    /**
     * Fingerprints already reported, read by loadReport and rewritten in full by saveReport.
     */
    private ArrayList<String> reportedFingerprints;
    /**
     * hash_size key of the app being reported, set in uploadFP and added to the list after a
     * successful report.
     */
    private String fingerprint;

    /**
     * Plain alert whose only button, OK, just closes it.
     */
    void showDialog(String title, String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.show();
    }

    /**
     * Overwrites files/data/FPReport_list.txt with the whole list as a JSON array, creating the
     * directory first if needed. Write errors are logged and not rethrown, so onScanResult still
     * shows the completed dialog.
     */
    private void saveReport(ArrayList<String> list) {
        File file;
        FileOutputStream outputStream;
        this.reportDir = getApplicationContext().getFilesDir() + "/data";
        ensureDirectory("/data");
        this.gson = new Gson();
        String jsonString = this.gson.toJson(list);
        try {
            file = new File(this.reportDir + "/FPReport_list.txt");
            outputStream = new FileOutputStream(file);
            try {
                // getBytes uses the platform default charset, which the InputStreamReader in
                // loadReport also uses.
                outputStream.write(jsonString.getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Creates the directory under the app's files dir, parents included; returns true if it
     * already existed or was created.
     */
    private boolean ensureDirectory(String path) {
        File dir = new File(getApplicationContext().getFilesDir(), path);
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Builds the engine list from the engine_info extra and marks each row matched by a detection
     * in virusInfos.
     */
    private void showResult() {
        ArrayList<EngineInfo> engineInfos = getIntent().getParcelableArrayListExtra("engine_info");
        TextView name = (TextView) findViewById(R.id.result_app_name);
        TextView label = (TextView) findViewById(R.id.result_app_label);
        ImageView logo = (ImageView) findViewById(R.id.result_logo);
        boolean infected = false;
        infectedEngines = new ArrayList<>();
        name.setText(this.scanAppInfo.getPackageName());
        label.setText(this.scanAppInfo.getLabel());
        infectedEngines.clear();
        if (virusInfos != null) {
            for (VirusInfo virusInfo : virusInfos) {
                for (EngineInfo engineInfo : engineInfos) {
                    // Null detections and detections without an engine are skipped, and each
                    // detection marks only the first row with the same engine name. Example:
                    // detections from E1 and an unknown E9 against rows E1 and E2 set one row, and
                    // infectedEngines holds only E1.
                    if (virusInfo != null && virusInfo.getEngine() != null && virusInfo.getEngine().equals(engineInfo.getName())) {
                        engineInfo.setResult(virusInfo.getName());
                        infectedEngines.add(virusInfo.getEngine());
                        infected = true;
                        break;
                    }
                }
            }
            // The infected logo needs at least one detection that matched a row; an empty or
            // unmatched list shows clean.
            if (infected) {
                logo.setImageResource(R.drawable.ic_result_infected);
            } else {
                logo.setImageResource(R.drawable.ic_result_clean);
            }
        } else {
            logo.setImageResource(R.drawable.ic_result_clean);
        }
        RecyclerView engineList = findViewById(R.id.engine_list);
        engineList.setHasFixedSize(true);
        engineList.setAdapter(new EngineAdapter(engineInfos));
        engineList.setLayoutManager(new LinearLayoutManager(this));
        // Dismisses the dialog only while it is showing, since this runs on both the direct path
        // and the upload path.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    final boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(this);
    }

    /**
     * Reads the stored fingerprint list, joining lines without separators, which keeps the JSON
     * array written by saveReport intact.
     */
    private void loadReport() {
        try {
            reportDir = getApplicationContext().getFilesDir() + "/data";
            FileInputStream stream = new FileInputStream(reportDir + "/FPReport_list.txt");
            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder jsonString = new StringBuilder();
            try {
                while (true) {
                    String line;
                    if ((line = reader.readLine()) == null) break;
                    jsonString.append(line);
                }
            } finally {
                reader.close();
            }
            String str = jsonString.toString();
            this.gson = new Gson();
            // An empty file leaves reportedFingerprints as it was, so the fresh empty list set in
            // uploadFP stays. A missing file throws FileNotFoundException, an IOException, and is
            // only logged.
            if (!str.equals("")) {
                Type type = new ScanResultStringTask(this).getType();
                this.reportedFingerprints = this.gson.fromJson(str, type);
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Packs the outcome for the caller: whether the app was deleted, its scan status, whether it
     * is a system app, its list position and its detections, always with RESULT_OK.
     */
    private void setResultData() {
        Intent intent = new Intent();
        intent.putExtra("deleted_app", appDeleted);
        intent.putExtra("scan_status", scanAppInfo.getStatus());
        intent.putExtra("system_app", systemApp);
        intent.putExtra("app_position", appPosition);
        intent.putParcelableArrayListExtra("virus_info", scanAppInfo.getVirus());
        setResult(RESULT_OK, intent);
    }

    /**
     * Cancels the upload and polling tasks only while they are RUNNING, then finishes and closes
     * the loading dialog if it is showing.
     */
    final void cancelAndFinish() {
        if (packageTask != null && packageTask.getStatus() == AsyncTask.Status.RUNNING) {
            packageTask.cancel(true);
        }
        if (resultTask != null && resultTask.getStatus() == AsyncTask.Status.RUNNING) {
            resultTask.cancel(true);
        }
        finish();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onScanResult(String result) {
        this.progressDialog.dismiss();
        // Any reply that does not start with the 7-character prefix "Error: " counts as success;
        // the length check keeps substring from throwing on shorter replies. Examples: "OK"
        // succeeds, "Error: FileNotFoundException" gets the localized error text, and "Error:
        // timeout" is shown as it is.
        if (result.length() < 7 || !result.substring(0, 7).equals("Error: ")) {
            // Recording and saving the fingerprint at once makes a later uploadFP for the same
            // hash_size show the blocked dialog; the log entry has type 12, code 0029 and the app
            // label.
            this.reportedFingerprints.add(this.fingerprint);
            saveReport(this.reportedFingerprints);
            showDialog(this.getApplicationContext().getString(R.string.dialog_title_fp_completed), this.getApplicationContext().getString(R.string.dialog_msg_fp_completed));
            new LogDatabase(ScanResultActivity.this).insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(12), "0029", new String[]{this.scanAppInfo.getLabel()}));
        } else if (result.equals("Error: FileNotFoundException")) {
            this.showDialog(this.getApplicationContext().getString(R.string.dialog_title_fp_error), this.getApplicationContext().getString(R.string.dialog_msg_fp_error));
        } else {
            this.showDialog(this.getApplicationContext().getString(R.string.dialog_title_fp_error), result);
        }
        Logger.debug("[UPDATE] Finish.");
    }

    @Override
    public void onUploadFinished(String result, int notification_id) {
        gson = new Gson();
        UploadJsonResult uploadResult = gson.fromJson(result, new ScanResultUploadTask(this).getType());
        // A missing reply or a non-OK result shows the error dialog, then ends the screen with
        // RESULT_CANCELED and the request-error message.
        if (uploadResult == null || !"OK".equals(uploadResult.getResult())) {
            Logger.error("File upload failed");
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            showDialog(this.getApplicationContext().getString(R.string.dialog_title_fp_error), this.getApplicationContext().getString(R.string.alert_request_error));
            Intent intent = new Intent();
            intent.putExtra("message", R.string.alert_request_error);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            // Posting through loadingBar runs ScanResultProgressComplete on the view's thread;
            // after a one-second pause the dialog switches from upload progress to the scanning
            // text.
            loadingBar.post(new ScanResultProgressComplete(this));
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
            loadingBar.setVisibility(View.INVISIBLE);
            ((TextView) loadingDialog.findViewById(R.id.loading_text)).setText(R.string.scanning);
            uploadingText.setVisibility(View.INVISIBLE);
            uploadId = uploadResult.getId();
            // Polls for the verdict by upload id, keeping the caller's notification id.
            resultTask = new ScanResultTask(this, machineId, uploadId, notification_id);
            resultTask.execute();
        }
    }

    @Override
    public void onUploadFinishedWithName(String apkFileName, String result, int notification_id) {
        gson = new Gson();
        UploadJsonResult uploadResult = gson.fromJson(result, new ScanResultUploadRetryTask(this).getType());
        Intent intent;
        // If there is no parsable reply, it shows the error dialog, then returns RESULT_CANCELED
        // with the request-error message.
        if (uploadResult == null) {
            showDialog(this.getApplicationContext().getString(R.string.dialog_title_fp_error), this.getApplicationContext().getString(R.string.alert_request_error));
            Logger.info("Upload result is null: " + apkFileName);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            intent = new Intent();
            intent.putExtra("message", R.string.alert_request_error);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if ("In Progress".equals(uploadResult.getResult())) {
            Logger.info("Result is in progress: " + apkFileName);
            resultTask = new ScanResultTask(this, machineId, apkFileName, notification_id);
            resultTask.execute();
        } else if ("Timeout".equals(uploadResult.getResult())) {
            Logger.info("Result is timeout: " + apkFileName);
            loadingDialog.dismiss();
            intent = new Intent();
            intent.putExtra("message", R.string.alert_upload_scan_timeout);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            // Final verdict: the server's virus names replace virusInfos and set INFECTED; without
            // names the status is CLEAN and virusInfos keeps the detections from the intent.
            Logger.info("Result is ok: " + apkFileName);
            if (uploadResult.getVirusName() != null) {
                scanAppInfo.setVirus(new ArrayList(Arrays.asList(uploadResult.getVirusName())));
                virusInfos = scanAppInfo.getVirus();
                scanAppInfo.setStatus(ScanResult.INFECTED.getKey());
            } else {
                scanAppInfo.setStatus(ScanResult.CLEAN.getKey());
            }
            // virusScanTask is set only on the upload path in onCreate.
            if (virusScanTask != null) {
                // The local scan is waited for on the thread pool, not on the main thread;
                // showLocalResult then shows both verdicts.
                new ScanResultLocalScanWait(this, virusScanTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showResult();
            }
        }
    }

    /**
     * Adds the local scan's detection, if any, to the remote verdict and shows the result. The map
     * is empty when the local scan timed out or failed.
     */
    final void showLocalResult(Map<String, String> fileToNameMap) {
        // Clears the first entry of the shared scanningSlots array in AppLabelScanTask.
        AppLabelScanTask.scanningSlots[0] = false;
        // The local scan may have failed, leaving no entry for this app
        String localResult = fileToNameMap.get(scanAppInfo.getSourceDir());
        // Only the two infected labels add a local detection. It lands in the local
        // engine's row, which the list adapters put first in engine_info.
        if (localResult != null && (localResult.equals(getText(R.string.scan_result_1).toString())
                || localResult.equals(getText(R.string.scan_result_EICAR).toString()))) {
            // The detection is added under the local engine's name with an empty third field;
            // showResult matches it to a row by that name.
            virusInfos.add(new VirusInfo("DorreVex APEX Beta", localResult, ""));
        }
        showResult();
    }

    /**
     * Asks the system to uninstall the app; RETURN_RESULT makes the outcome come back to
     * onActivityResult under request code 1.
     */
    public void deleteApp(View view) {
        Intent deleteIntent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
        deleteIntent.setData(Uri.parse("package:" + scanAppInfo.getPackageName()));
        deleteIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
        startActivityForResult(deleteIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed uninstall logs entry type 8 with code 0017, returns the result with
        // deleted_app set to true and closes the screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                appDeleted = true;
                new LogDatabase(ScanResultActivity.this).insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(8), "0017", new String[]{scanAppInfo.getLabel()}));
                setResultData();
                finish();
            } else if (resultCode == RESULT_FIRST_USER) {
                Intent intent = new Intent();
                intent.putExtra("message", R.string.error_uninstall_app);
                setResult(RESULT_CANCELED, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity.
        setResultData();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_scan_result);
        setTitle(R.string.title_activity_scan_result);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Without upload_scan the screen only shows the detections passed in; a missing system_app
        // extra counts as true, and a missing virus_info becomes an empty list.
        boolean upload = getIntent().getBooleanExtra("upload_scan", false);
        this.scanAppInfo = getIntent().getParcelableExtra("scan_app_info");
        this.virusInfos = getIntent().getParcelableArrayListExtra("virus_info");
        this.machineId = getIntent().getStringExtra("machine_id");
        this.appPosition = getIntent().getIntExtra("app_position", 0);
        this.systemApp = getIntent().getBooleanExtra("system_app", true);
        if (this.virusInfos == null) {
            this.virusInfos = new ArrayList<>();
        }
        appDeleted = false;
        // The delete and upload_app buttons appear only for an INFECTED status.
        if (scanAppInfo.getStatus() != ScanResult.INFECTED.getKey()) {
            findViewById(R.id.delete_app).setVisibility(View.GONE);
            findViewById(R.id.upload_app).setVisibility(View.GONE);
        }
        loadingDialog = AppUtils.createLoadingDialog(this);
        // The dialog's cancel button is made visible and wired to ScanResultCloseListener.
        Button closeBtn = (CustomButton) loadingDialog.findViewById(R.id.btn_cancel);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(new ScanResultCloseListener(this));

        // Upload mode turns the dialog into an upload progress view: the upload text, a reset
        // progress bar and the app label.
        if (upload) {
            ((TextView) loadingDialog.findViewById(R.id.loading_text)).setText(R.string.loading_upload);
            if (loadingBar == null) {
                loadingBar = loadingDialog.findViewById(R.id.loading_bar);
            }
            loadingBar.post(new ScanResultResetProgress(this));
            loadingBar.setVisibility(View.VISIBLE);
            if (uploadingText == null) {
                uploadingText = loadingDialog.findViewById(R.id.uploading_text);
            }
            uploadingText.setText(scanAppInfo.getLabel());
            uploadingText.setVisibility(View.VISIBLE);
        }
        // The dialog is shown on both paths; on the direct path showResult dismisses it right
        // away.
        loadingDialog.show();
        loadingDialog.setOnKeyListener(new ScanResultKeyListener(this));

        // The upload and the local scan run concurrently on the thread pool. The upload gets the
        // package name and the hash_size fingerprint; the local scan gets a one-app list and 0 as
        // its last argument.
        if (upload) {
            PackageManager manager = getPackageManager();
            List<ScanAppInfo> appInfos = new ArrayList<>();
            appInfos.add(scanAppInfo);
            packageTask = new ApkUploadTask(this, manager, machineId, appPosition);
            packageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scanAppInfo.getPackageName(), scanAppInfo.getFilehash() + "_" + scanAppInfo.getFilesize());
            virusScanTask = new AppLabelScanTask(this, getApplicationContext(), getContentResolver(), appInfos, 0);
            virusScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showResult();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up sets the result data before closing, as Back does.
        if (item.getItemId() == android.R.id.home) {
            setResultData();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a false-positive report, which needs an auth_token in the default shared preferences;
     * without one a login prompt is shown instead.
     */
    public void uploadFP(View view) {
        AlertDialog.Builder builder;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (preferences.getString("auth_token", null) != null) {
            this.reportedFingerprints = new ArrayList<>();
            // The fingerprint is the file hash and size joined by an underscore; for example, hash
            // ab12 and size 2048 give ab12_2048.
            this.fingerprint = this.scanAppInfo.getFilehash() + "_" + this.scanAppInfo.getFilesize();
            // Starting from an empty list means a missing or empty file counts as nothing reported
            // yet.
            loadReport();
            boolean exist = false;
            // Linear search for an exact match; a match blocks a second report of the same file.
            for (int i = 0; this.reportedFingerprints.size() > i; i++) {
                if (this.reportedFingerprints.get(i).equals(this.fingerprint)) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                showDialog(this.getApplicationContext().getString(R.string.dialog_title_fp_blocked), this.getApplicationContext().getString(R.string.dialog_msg_fp_blocked));
            } else {
                // Confirming runs ScanResultDialogListener; cancel just closes the dialog.
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title_fp);
                builder.setMessage(R.string.dialog_msg_fp);
                builder.setPositiveButton(R.string.dialog_report, new ScanResultDialogListener(this));
                builder.setNegativeButton(R.string.cancel, null);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.show();
            }
        } else {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_fp);
            builder.setMessage(R.string.dialog_msg_fp_login);
            builder.setPositiveButton(R.string.login, new ScanResultLoginClickListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.show();
        }
    }
}
