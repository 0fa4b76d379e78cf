/*
 * Scans a newly installed or changed app and reports the verdict through notifications. startScan
 * hashes the app's package file, skips hashes seen in the last three scans, and then starts a
 * server lookup and a local scan side by side. onScanResult joins the two results, logs and
 * notifies known verdicts, and uploads the file when the server does not know it. After an upload,
 * onUploadFinished starts a ScanResultTask, and onUploadFinishedWithName keeps polling while the
 * scan is in progress before showing the final verdict. The static methods find changed packages
 * through the package manager's sequence number and schedule the background job that repeats this
 * check.
 */
package app.scan;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.LogDatabase;
import com.dorrevex.secureaplus.activity.ScanFileActivity;
import com.dorrevex.secureaplus.activity.SplashActivity;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.ScanJsonResult;
import com.dorrevex.secureaplus.model.ScanResult;
import com.dorrevex.secureaplus.model.UploadJsonResult;
import com.dorrevex.secureaplus.model.VirusInfo;
import com.dorrevex.secureaplus.service.RealTimeScanBackgroundService;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.FileHasher;
import com.dorrevex.secureaplus.util.NetworkUtil;

import app.home.ui.HomeFragment;
import com.google.gson.Gson;
import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Real-time scan. Use core scan APIs, upload, then show notifications
 */
public class PackageScanner implements ServerReplyCallback, UploadCallback {
    /**
     * Notification ids: each id holds one notification, so a new one with the same id replaces the
     * old. Id 2 is also the slot index into AppLabelScanTask.scanningSlots.
     */
    public static final int NOTIFY_FILE_UPLOAD_FAIL = 5;
    private final static int NOTIFY_REAL_TIME_RESULT = 4;
    private final static int NOTIFY_UPLOADING_FILE = 3;
    private final static int NOTIFY_GET_SCAN_RESULT = 2;
    private final static int NOTIFY_GET_VIRUS_RESULT = 1;
    /**
     * Hashes of the three most recent scans, shared by every scanner in the process. The empty
     * strings only fill the slots so the list always holds three entries. Adding a hash and
     * dropping the oldest turns [a, b, c] plus d into [b, c, d], so a file can be scanned again
     * once three others have followed it.
     */
    private static final LinkedList<String> recentHashes = new LinkedList<>(Arrays.asList("", "", ""));
    /**
     * machineId, fileHash, fileSize, fileUri and appLabel are set in startScan and read by the
     * callbacks later, because this one object is the callback for every task in its scan.
     */
    private String machineId;
    private String packageName;
    private String appLabel;
    private String fileHash;
    private long fileSize;
    private Uri fileUri;
    private Context context;
    private ScanResultTask resultTask;
    /**
     * onScanResult reads this task to wait for the local verdict, so it must be set before the
     * server reply is handled.
     */
    private AppLabelScanTask localScanTask;

    public PackageScanner(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * Show notification after scan result retrieved
     */
    private void showNotification(int msgId) {
        // Uses id 1, so each new verdict replaces the last one shown, and the notification has no
        // tap action.
        StringBuilder sb = new StringBuilder(" \"" + appLabel + "\": " +
                context.getText(msgId));
        if (msgId == R.string.scan_result_2) {
            sb.append(context.getText(R.string.notify_new_app_content));
        }
        AppUtils.showNotification(context, NOTIFY_GET_VIRUS_RESULT, sb.toString(), null);
    }

    private void showResultNotification(int msgId, ArrayList<EngineInfo> results) {
        // The extras carry the file's identity and the engine results to the activity that opens
        // on tap.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("filehash", fileHash);
        intent.putExtra("filesize", fileSize);
        intent.putExtra("uri", fileUri);
        intent.putExtra("label", appLabel);
        intent.putExtra("package_name", packageName);
        intent.putExtra("from_app", false);
        intent.putParcelableArrayListExtra("engine_info", results);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a newer result
        // notification overwrites the extras of an older one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AppUtils.showNotification(context, NOTIFY_REAL_TIME_RESULT,
                " \"" + appLabel + "\": " + context.getText(msgId) + context.getText(R.string.notify_new_app_content),
                pendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void cancelJobs(Context appContext) {
        // Only the real-time scan job: the app locker and model update jobs keep running.
        Timber.d("cancelJobs");
        JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
        // 1000 is the job id that scheduleRealTimeScan schedules.
        jobScheduler.cancel(1000);
    }

    public static void scanPackage(Context context, String packageName) {
        final Uri packageUri = Uri.parse("package:" + packageName);
        // The scheme-specific part of "package:com.example.app" is "com.example.app", so the name
        // comes back in its URI-encoded form.
        PackageScanner scanner = new PackageScanner(context, packageUri.getEncodedSchemeSpecificPart());
        scanner.startScan();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void scanChangedPackages(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no sequence number has been stored yet.
        int seq = prefs.getInt("sequence", 0);
        ChangedPackages changedPkgs;
        PackageManager pm = context.getPackageManager();
        // Returns the packages changed since sequence seq, or null when none changed, in which
        // case the stored sequence stays as it is.
        changedPkgs = pm.getChangedPackages(seq);
        // The first call, with seq 0, only records a baseline. The list it returns spans every
        // change since boot and is not scanned.
        if (changedPkgs != null) {
            // update sequence number
            prefs.edit().putInt("sequence", changedPkgs.getSequenceNumber()).apply();

            // no previous sequence number stored
            if (seq <= 0)
                return;

            // Each changed package gets its own scanner. A package that no longer resolves is
            // dropped inside startScan.
            for (String pkg : changedPkgs.getPackageNames()) {
                Timber.d("pkg: " + pkg);
                scanPackage(context, pkg);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void scheduleRealTimeScan(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to off here, so nothing is scheduled until the preference is set.
        if (prefs.getBoolean("real_time_scan", false)) {
            scanChangedPackages(context);
            ComponentName componentName = new ComponentName(context, RealTimeScanBackgroundService.class);
            // A one-off job that may start after 10 s and must run by 60 s. It survives reboots
            // and needs no network, charging or idle state.
            JobInfo.Builder builder = new JobInfo.Builder(1000, componentName);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setMinimumLatency(10000L)
                    .setOverrideDeadline(60000L)
                    .setPersisted(true)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * Scanning process
     */
    public void startScan() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference has never been stored, this check lets the scan run.
        if (prefs.getBoolean("real_time_scan", true)) {
            // The app never scans its own package.
            if ("com.dorrevex.secureaplus".equals(packageName))
                return;

            appLabel = "";
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            // An unknown or removed package leaves ai null, and the method then does nothing.
            try { ai = pm.getApplicationInfo(packageName, 0); } catch (Exception ignored) { }

            if (ai != null) {
                appLabel = pm.getApplicationLabel(ai).toString();

                String packagePath = ai.sourceDir;
                File sourceFile = new File(packagePath);
                if (sourceFile.exists()) {
                    fileHash = FileHasher.hashFile(sourceFile);

                    // A hash among the last three means this exact file was just checked, so it is
                    // not scanned twice in a row.
                    for (String h : recentHashes) {
                        if (fileHash.equals(h))
                            return;
                    }
                    recentHashes.addLast(fileHash);
                    recentHashes.removeFirst();

                    Timber.d("Checking pkg %s", appLabel);

                    // This in-progress notification stays up until onScanResult cancels id 2.
                    AppUtils.showNotification(context, NOTIFY_GET_SCAN_RESULT, context.getText(R.string.notify_scanning_in_progress) + " \"" + appLabel + "\"", null);

                    // "Guest" is sent when no machine id is stored.
                    machineId = prefs.getString("machine_id", "Guest");

                    fileSize = sourceFile.length();
                    List<ScanAppInfo> apps = new ArrayList<>();
                    fileUri = Uri.fromFile(sourceFile);
                    apps.add(new ScanAppInfo(appLabel, packageName, ai.sourceDir, fileHash, fileSize, false, fileUri));

                    // Query cloud scanning result
                    ScanRequestTask scanTask = new ScanRequestTask(
                            this,
                            "https://api.vendor.example/GetOnDemandStatusList_v3.php",
                            ApiRequests.buildScanRequest(apps, machineId)
                    );
                    // The thread pool lets this request run beside the local scan. Plain execute
                    // would put it on the serial executor and queue it behind other tasks.
                    scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Run the APEX scan at the same time
                    localScanTask = new AppLabelScanTask(null, context, context.getContentResolver(), apps, NOTIFY_GET_SCAN_RESULT);
                    // onScanResult waits on this task, so the two verdicts meet there whichever
                    // finishes first.
                    localScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    @Override
    public void onScanResult(String result) {
        HashMap<String, String> localResult = new HashMap<>();
        // A null server reply parses to null and skips all reporting below, but the local wait and
        // the cleanup still run.
        ScanJsonResult scanResult = new Gson().fromJson(result, new ScanJsonResultToken(this).getType());

        try {
            // Waits up to 900,000 ms (15 × 60 × 1000) for the local scan. A timeout records
            // "Timeout" as the verdict, and an interruption or failure leaves the map empty.
            localResult = localScanTask.get(15 * 60 * 1000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            localResult.put(localScanTask.apps.get(0).getSourceDir(), "Timeout");
            Timber.e(te);
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
        }
        // Frees the slot and removes the in-progress notification even when no verdict follows.
        AppLabelScanTask.scanningSlots[NOTIFY_GET_SCAN_RESULT] = false;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_GET_SCAN_RESULT);

        if (scanResult != null && scanResult.getResult() != null) {
            ScanAppInfo scanInfo = scanResult.getResult().get(0);
            String sourcePath = localScanTask.apps.get(0).getSourceDir();
            // The local verdict is looked up by the package file path, and the clean text is used
            // when there is no entry.
            String localResultStr = localResult.containsKey(sourcePath) ?
                    localResult.get(sourcePath) :
                    context.getText(R.string.scan_result_0).toString();

            if (!localResult.containsKey(sourcePath)) {
                Timber.d("Real-time scan: failed to get APEX scan result, marking as Clean");
            }

            int msgId;
            ArrayList<EngineInfo> results = new ArrayList<>();
            // The local verdict is always the first engine entry handed to the result
            // notification.
            results.add(0, new EngineInfo("DorreVex APEX Beta", localResultStr));

            // The server does not know the file, so it is uploaded only when auto upload is on and
            // either Wi-Fi is connected or Wi-Fi-only is off. With auto upload on, Wi-Fi-only on
            // and only mobile data, the unknown result is shown instead.
            if (scanInfo.getStatus() == ScanResult.UNKNOWN.getKey()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean wifiOnly = prefs.getBoolean("upload_wifi_only", true);
                if (prefs.getBoolean("auto_upload", false) && (NetworkUtil.isWifiConnected(context) || !wifiOnly)) {
                    ApkUploadTask uploadTask = new ApkUploadTask(this, context.getPackageManager(), machineId, 0);
                    // The file name sent is hash_size, the same shape the false-positive report
                    // uses.
                    uploadTask.execute(packageName, fileHash + "_" + fileSize);
                    // Id 3 stays up until one of the upload callbacks cancels it.
                    AppUtils.showProgressNotification(context, NOTIFY_UPLOADING_FILE,
                            context.getText(R.string.notify_scanning_in_progress) + " " + appLabel,
                            0, 0, true, null);
                } else {
                    msgId = R.string.scan_result_2;
                    showResultNotification(msgId, results);
                }
            } else {
                // Known verdicts are logged. A status other than clean or infected is neither
                // logged nor notified.
                LogDatabase logDatabase = new LogDatabase(context);
                if (scanInfo.getStatus() == ScanResult.CLEAN.getKey()) {
                    logDatabase.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(3), "0006", new String[]{appLabel, context.getString(R.string.scan_result_0)}));
                    msgId = R.string.scan_result_0;
                    showNotification(msgId);
                } else if (scanInfo.getStatus() == ScanResult.INFECTED.getKey()) {
                    logDatabase.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(3), "0006", new String[]{appLabel, context.getString(R.string.scan_result_1)}));
                    msgId = R.string.scan_result_1;
                    showNotification(msgId);
                }
            }
        }
    }

    /**
     * Retrieve the scan result once the upload has finished.
     */
    @Override
    public void onUploadFinished(String result, int notifyId) {
        // A null reply parses to null and takes the failure branch.
        UploadJsonResult jsonResult = new Gson().fromJson(result, new UploadResultToken(this).getType());
        if (jsonResult != null && "OK".equals(jsonResult.getResult())) {
            String scanId = jsonResult.getId();
            // notifyId passes through unchanged, so the result task reports back with the same
            // value.
            resultTask = new ScanResultTask(this, machineId, scanId, notifyId);
            resultTask.execute();
        } else {
            Timber.d("File upload failed");
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_UPLOADING_FILE);
            AppUtils.showNotification(context, NOTIFY_FILE_UPLOAD_FAIL, context.getText(R.string.notify_upload_fail) + " " + appLabel, null);
        }
    }

    @Override
    public void onUploadFinishedWithName(String scanId, String result, int notifyId) {
        // Receives the ScanResultTask reply, and a reply that parses to null is ignored.
        UploadJsonResult jsonResult = new Gson().fromJson(result, new UploadStatusToken(this).getType());
        // Built from the fields startScan set. Only its label is used below.
        ScanAppInfo scanInfo = new ScanAppInfo(appLabel, packageName, fileHash, fileSize, fileUri);
        if (jsonResult != null) {
            if ("In Progress".equals(jsonResult.getResult())) {
                // Still scanning, so poll again. Each ScanResultTask waits 2 s before asking, so
                // polling repeats about every two seconds until another status arrives.
                resultTask = new ScanResultTask(this, machineId, scanId, notifyId);
                resultTask.execute();
            } else if ("Timeout".equals(jsonResult.getResult())) {
                // A timed-out scan has no verdict: it is reported like a failed upload.
                AppUtils.showNotification(context, NOTIFY_FILE_UPLOAD_FAIL, context.getText(R.string.notify_upload_fail) + " " + appLabel, null);
            } else {
                VirusInfo[] virusName = jsonResult.getVirusName();
                // Any virus name list, even an empty one, counts as infected. Only a missing list
                // counts as clean.
                int msgId = virusName != null ? R.string.scan_result_1 : R.string.scan_result_0;
                // hide Uploading notification
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFY_UPLOADING_FILE);
                showNotification(msgId);
                // The verdict is logged only when auto upload is on.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_upload", false)) {
                    result.split("\"");
                    LogDatabase logDatabase = new LogDatabase(context);
                    // Labels longer than 20 characters are shortened before logging.
                    String appName = scanInfo.getLabel().length() > 20 ? ScanFileActivity.abbreviate(scanInfo.getLabel()) : scanInfo.getLabel();
                    logDatabase.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(3), "0006", new String[]{String.valueOf(appName), context.getString(msgId)}));
                }
            }
        }
    }
}
