/*
 * Shows the outcome of an on-demand scan of one app described by intent extras, running a chain of
 * background steps behind a cancellable loading dialog. onCreate builds the shared ScanAppInfo and
 * starts ScanOnDemandStartThread with this activity as its callback. Upload replies arrive in
 * onUploadFinished or onUploadFinishedWithName. These either poll with ScanResultTask, stop on
 * failure or timeout by returning to MainActivity, or record the verdict and request engine names.
 * onScanResult turns a reply into engine rows, and showResult draws them by matching detections to
 * engines, so scanAppInfo must exist before any callback and engineInfos must be filled before
 * showResult.
 */
package com.dorrevex.secureaplus.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import app.scan.ApkUploadTask;
import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;
import app.scan.ScanResultTask;
import app.scan.UploadCallback;
import app.home.ui.HomeFragment;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class ScanOnDemandResultActivity extends AppCompatActivity implements UploadCallback, ServerReplyCallback {
    private LoadingDialog progressDialog;
    /**
     * Passed to each ScanResultTask together with the upload id or the APK file name.
     */
    String machineId;
    private String uploadId;
    private String appLabel;
    /**
     * Engine rows shown in the list: the intent's engine_info entries followed by one row per
     * reply line, built in onScanResult; showResult writes detection names into them.
     */
    private ArrayList<EngineInfo> engineInfos;
    private ScanAppInfo scanAppInfo;
    /**
     * Held, like packageTask, so cancelAndFinish can cancel it while it is still RUNNING.
     */
    private ScanResultTask resultTask;
    /**
     * Engine-name request, started only once a retry reply carries a final verdict.
     */
    private ScanRequestTask avNamesTask;
    ApkUploadTask packageTask;

    /**
     * INVISIBLE keeps the logo and toolbar taking up layout space, so the screen does not shift
     * when results appear.
     */
    private void setResultVisibility(boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        ((ImageView) findViewById(R.id.result_logo)).setVisibility(visibility);
        ((Toolbar) findViewById(R.id.toolbar)).setVisibility(visibility);
    }

    /**
     * Draws the final screen from scanAppInfo and engineInfos, which onScanResult fills just
     * before calling it, then closes the loading dialog.
     */
    private void showResult() {
        setResultVisibility(true);
        TextView name = (TextView) findViewById(R.id.result_app_name);
        TextView label = (TextView) findViewById(R.id.result_app_label);
        ImageView logo = (ImageView) findViewById(R.id.result_logo);
        name.setText(scanAppInfo.getPackageName());
        label.setText(scanAppInfo.getLabel());
        int engineInfectedCount = 0;
        // Any non-null detection list, even an empty one, selects the infected logo; only a null
        // list selects the clean one.
        if (scanAppInfo.getVirus() != null) {
            logo.setImageResource(R.drawable.ic_result_infected);
            for (VirusInfo virusInfo : scanAppInfo.getVirus()) {
                // Because of the break, each detection marks only the first engine row with the
                // same name, and a detection with no matching row is not counted. Example:
                // detections from E1 and E3 against rows E1, E2, E3 set two rows and give a count
                // of 2.
                for (EngineInfo engineInfo : engineInfos) {
                    if (virusInfo.getEngine().equals(engineInfo.getName())) {
                        engineInfo.setResult(virusInfo.getName());
                        engineInfectedCount++;
                        break;
                    }
                }
            }
        } else {
            logo.setImageResource(R.drawable.ic_result_clean);
        }
        // Logs entry type 3 with code 0026 and three arguments: the label, which ScanFileActivity
        // abbreviates when it is over 20 characters, the matched count and the total number of
        // engine rows, for example "2" of "3".
        new LogDatabase(this).insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(3), "0026", new String[]{scanAppInfo.getLabel().length() > 20 ? ScanFileActivity.abbreviate(scanAppInfo.getLabel()) : scanAppInfo.getLabel(), String.valueOf(engineInfectedCount), String.valueOf(engineInfos.size())}));
        RecyclerView engineList = findViewById(R.id.engine_list);
        engineList.setHasFixedSize(true);
        engineList.setAdapter(new EngineAdapter(engineInfos));
        engineList.setLayoutManager(new LinearLayoutManager(this));
        // Dismissing last keeps the loading dialog over the screen until the list is attached.
        progressDialog.dismiss();
    }

    /**
     * Stops the upload task and the polling task only if they are still running, then closes the
     * screen and the loading dialog.
     */
    final void cancelAndFinish() {
        if (packageTask != null && packageTask.getStatus() == AsyncTask.Status.RUNNING) {
            packageTask.cancel(true);
        }
        if (resultTask != null && resultTask.getStatus() == AsyncTask.Status.RUNNING) {
            resultTask.cancel(true);
        }
        finish();
        progressDialog.dismiss();
    }

    @Override
    public void onScanResult(String scanResult) {
        // Starts from the engine_info list passed in the intent, then appends one row per line of
        // the reply.
        engineInfos = getIntent().getParcelableArrayListExtra("engine_info");
        for (String s : scanResult.split("\n")) {
            // split takes a regex, so the pipe is escaped; only the text before the first pipe is
            // kept, so "E1|1.0" gives "E1", and a line with no pipe is kept whole. Each new row
            // carries the scan_result_0 text until showResult overwrites the matched ones.
            s = s.split("\\|")[0];
            engineInfos.add(new EngineInfo(s, getText(R.string.scan_result_0).toString()));
        }
        showResult();
    }

    @Override
    public void onUploadFinished(String result, int notification_id) {
        // Parses the JSON reply with the Type supplied by ScanOnDemandUploadCallback; Gson returns
        // null for an empty reply.
        UploadJsonResult uploadResult = new Gson().fromJson(result, new ScanOnDemandUploadCallback(this).getType());
        // Any result other than "OK", including a missing result field, counts as failure. It logs
        // entry type 3 with code 0007 and the label, abbreviated when long, then returns to
        // MainActivity with the timeout alert.
        if (uploadResult == null || !"OK".equals(uploadResult.getResult())) {
            Logger.error("File upload failed");
            LogDatabase log = new LogDatabase(this);
            String appName = scanAppInfo.getLabel();
            if (scanAppInfo.getLabel().length() > 20) {
                appName = ScanFileActivity.abbreviate(scanAppInfo.getLabel());
            }
            log.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(3), "0007", new String[]{appName}));
            progressDialog.dismiss();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("message", R.string.alert_upload_scan_timeout);
            startActivity(intent);
            finish();
            return;
        }
        // The server's upload id becomes the key ScanResultTask polls with, along with the same
        // notification id.
        uploadId = uploadResult.getId();
        resultTask = new ScanResultTask(this, machineId, uploadId, notification_id);
        resultTask.execute();
    }

    @Override
    public void onUploadFinishedWithName(String apkFileName, String result, int notification_id) {
        // Handles the reply keyed by APK file name; its result field selects retry, timeout or a
        // final verdict.
        UploadJsonResult uploadResult = new Gson().fromJson(result, new ScanOnDemandUploadRetryCallback(this).getType());
        // If there is no parsable reply, it returns RESULT_CANCELED with the request-error message
        // to the caller instead of opening MainActivity.
        if (uploadResult == null) {
            Logger.info("Upload result is null: " + apkFileName);
            progressDialog.dismiss();
            Intent intent = new Intent();
            intent.putExtra("message", R.string.alert_request_error);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if ("In Progress".equals(uploadResult.getResult())) {
            // The scan is not finished yet, so it polls again by file name rather than by upload
            // id.
            resultTask = new ScanResultTask(this, machineId, apkFileName, notification_id);
            resultTask.execute();
        } else if ("Timeout".equals(uploadResult.getResult())) {
            // Timeout takes the same path as a failed upload in onUploadFinished: log code 0007,
            // then return to MainActivity.
            Logger.info("Result is timeout: " + apkFileName);
            LogDatabase log = new LogDatabase(this);
            String appName = scanAppInfo.getLabel();
            if (scanAppInfo.getLabel().length() > 20) {
                appName = ScanFileActivity.abbreviate(scanAppInfo.getLabel());
            }
            log.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(3), "0007", new String[]{appName}));
            progressDialog.dismiss();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("message", R.string.alert_upload_scan_timeout);
            startActivity(intent);
            finish();
        } else {
            // Any other result is final. Virus names become the detection list and set INFECTED;
            // without names the status is CLEAN and the list stays as it was.
            if (uploadResult.getVirusName() != null) {
                scanAppInfo.setVirus(new ArrayList(Arrays.asList(uploadResult.getVirusName())));
                scanAppInfo.setStatus(ScanResult.INFECTED.getKey());
            } else {
                scanAppInfo.setStatus(ScanResult.CLEAN.getKey());
            }
            // Requests the engine-name list with this activity as its callback.
            avNamesTask = new ScanRequestTask(this, "https://uav.acme.example/GetAvNames.php", null);
            avNamesTask.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_scan_on_demand_result);
        setTitle(R.string.title_activity_scan_on_demand_result);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Hides the logo and toolbar until showResult shows them again.
        setResultVisibility(false);

        appLabel = getIntent().getStringExtra("label");
        Uri appUri = getIntent().getParcelableExtra("uri");
        String appHash = getIntent().getStringExtra("filehash");
        // A missing filesize extra becomes 0.
        long appSize = getIntent().getLongExtra("filesize", 0);
        String appPackage = getIntent().getStringExtra("package_name");

        scanAppInfo = new ScanAppInfo(appLabel, appPackage, appHash, appSize, appUri);

        progressDialog = AppUtils.createLoadingDialog(this);
        progressDialog.show();
        // The dialog's cancel button and key listener let the user leave while the scan chain
        // runs.
        Button closeBtn = (CustomButton) progressDialog.findViewById(R.id.btn_cancel);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(new ScanOnDemandBackClickListener(this));
        progressDialog.setOnKeyListener(new ScanOnDemandKeyListener(this));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notification id 4 from this app's notifications before the scan starts.
        notificationManager.cancel(4);

        // Starts the scan chain off the main thread; this activity is passed twice, ahead of the
        // package name, hash and size.
        new ScanOnDemandStartThread(this, this, appPackage, appHash, appSize).start();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen directly; the super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
