/*
 * Runs a whole-device app scan and shows its results on one screen. It lists the installed
 * packages with each APK's hash and size, then a background ScanTask tied to a machine id reports
 * on them. onScanFinished matches that report against the local list by size and hash, sorts the
 * apps into user and system tabs and tallies clean, unknown and infected apps. Unknown apps on the
 * current tab can then be uploaded. Each accepted upload starts a ScanResultTask that polls until
 * a final verdict, and three atomic counters (pending, failed, completed) decide when the batch
 * ends. One LoadingDialog shows progress throughout, and the intermediate lists are cached as
 * JSON.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import e.d.a.dialog.LoadingDialog;
import app.scan.ApkUploadTask;
import app.scan.AppLabelScanTask;
import app.scan.ScanCallback;
import app.scan.ScanResultTask;
import app.scan.ScanTask;
import app.scan.UploadCallback;
import app.home.ui.HomeFragment;
import app.home.ui.ScanResultFragment;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.custom.CustomButton;
import com.dorrevex.secureaplus.model.EngineInfo;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.model.ScanJsonResult;
import com.dorrevex.secureaplus.model.ScanResult;
import com.dorrevex.secureaplus.model.UploadJsonResult;
import com.dorrevex.secureaplus.model.VirusInfo;
import com.dorrevex.secureaplus.util.AppUtils;
import com.dorrevex.secureaplus.util.FileHasher;
import com.dorrevex.secureaplus.util.NetworkUtil;
import com.google.gson.Gson;
import timber.log.Timber;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanTabActivity extends AppCompatActivity implements UploadCallback, ScanCallback {
    /**
     * Index of the selected tab. 0 selects userApps and any other value selects systemApps, both
     * when uploads start and when their results are written back.
     */
    int currentTab = 0;
    /**
     * Set true in onCreate and cleared by cancelScan. It is checked once per package while
     * loadInstalledApps builds the list, and volatile makes a change from another thread visible
     * to that loop.
     */
    volatile boolean scanActive;
    /**
     * Looked up lazily from the progress dialog in resetProgressViews when still null.
     */
    ProgressBar progressBar;
    private ScanTabActivity.TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Every installed package whose APK file exists. onScanFinished splits it into the two lists
     * below and then sets it back to null.
     */
    private ArrayList<ScanAppInfo> allApps;
    private ArrayList<ScanAppInfo> userApps;
    private ArrayList<ScanAppInfo> systemApps;
    /**
     * Taken from the "machine_id" intent extra. onCreate sends the user to SplashActivity when it
     * is absent.
     */
    private String machineId;
    private ArrayList<EngineInfo> engineInfos;
    // List of uploading tasks
    private List<ApkUploadTask> uploadTasks;
    // Number of unknown apps to upload
    int totalUploads = 0;
    // Number of apps that has not got scanning result
    private AtomicInteger pendingUploads;
    // Number of apks that failed to upload or failed to scan
    private AtomicInteger uploadFailures;
    // Number of completed upload and get scan result after upload
    private AtomicInteger completedUploads = new AtomicInteger(0);
    /**
     * Both texts belong to the progress dialog and are bound lazily in resetProgressViews.
     */
    private TextView uploadingText;
    private TextView uploadingCountText;
    /**
     * Set by the upload callbacks. checkUploadsDone shows one combined alert when either is set
     * and then clears both.
     */
    private boolean timeoutOccurred = false;
    private boolean uploadFailed = false;
    /**
     * True while an upload batch runs. Callbacks that arrive after it is cleared only reset the
     * progress views. cancelScan also uses it to decide whether to close the activity.
     */
    private boolean scanInProgress = false;
    /**
     * Result map from ScanTask. Its "scan_engine_result" entry holds the JSON report, and the
     * other keys are APK source paths mapped to display text.
     */
    private HashMap<String, String> scanResultMap;
    private SharedPreferences preferences;
    /**
     * These tallies only grow in onScanFinished and end up in the scan log entry.
     */
    private int cleanCount = 0;
    private int unknownCount = 0;
    private int infectedCount = 0;
    private LoadingDialog progressDialog;
    /**
     * Kept so cancelScan can cancel the scan while it is still RUNNING.
     */
    private ScanTask scanTask;

    /**
     * Serialises value with Gson and stores it under key in the private "loadResources" preferences,
     * replacing any earlier value for that key.
     */
    private void cacheValue(String key, Object value) {
        final SharedPreferences sharedPreferences = getSharedPreferences("loadResources", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String jsonValue = gson.toJson(value);
        editor.putString(key, jsonValue);
        // apply() writes to disk asynchronously, so the caller is not blocked.
        editor.apply();
    }

    /**
     * Looks up the floating action button on each call, so it needs the content view to be set
     * already.
     */
    private void setFabShown(boolean isShown) {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (isShown) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * Called after every final outcome of an upload. It acts only once the pending count reaches
     * zero or less. Example: three uploads where one fails and two finish OK take pending 3→2→1→0.
     * On the last callback, failCnt is 1, so the failure dialog appears, the progress dialog
     * closes and the counters reset.
     */
    private void checkUploadsDone() {
        if (getPendingCount() <= 0) {
            Timber.d("All files have been uploaded");
            // Alert user if any file failed to upload
            final int failCnt = getFailedCount();

            if (failCnt > 0) {
                final AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.file_upload_fail, failCnt));
                builder.setPositiveButton(android.R.string.yes, new ScanTabNoOpListener(this));
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Clearing this before the reset makes any late callback take the cancelled path and
            // do nothing more.
            scanInProgress = false;
            resetProgressViews();

            // Shown in addition to the count dialog when any upload failed or any result timed
            // out. Both flags are then cleared for the next batch.
            if (timeoutOccurred || uploadFailed) {
                AppUtils.showAlert(this, R.string.alert_upload_scan_timeout);
                timeoutOccurred = false;
                uploadFailed = false;
            }
        }
    }

    private void decrementPending() {
        pendingUploads.decrementAndGet();
    }

    private int getPendingCount() {
        return pendingUploads.get();
    }

    private int getFailedCount() {
        return uploadFailures.get();
    }

    final int getCompletedCount() {
        return completedUploads.get();
    }

    private void incrementPending() {
        pendingUploads.incrementAndGet();
    }

    private void incrementFailed() {
        uploadFailures.incrementAndGet();
    }

    private void incrementCompleted() {
        completedUploads.incrementAndGet();
    }

    /**
     * Zeroes all three counters and totalUploads, then binds and clears the dialog's bar and
     * texts. pendingUploads and uploadFailures must already exist, and startUploads creates them
     * before calling this.
     */
    private void resetProgressViews() {
        pendingUploads.set(0);
        uploadFailures.set(0);
        totalUploads = 0;
        completedUploads.set(0);

        if (progressBar == null) {
            progressBar = (ProgressBar) progressDialog.findViewById(R.id.loading_bar);
        }
        // The bar reset is posted to the bar's message queue, so it runs on the UI thread after
        // the current work.
        progressBar.post(new ScanTabResetProgress(this));
        progressBar.setVisibility(View.VISIBLE);

        if (uploadingText == null) {
            uploadingText = (TextView) progressDialog.findViewById(R.id.uploading_text);
        }
        uploadingText.setText("");
        uploadingText.setVisibility(View.VISIBLE);
        if (uploadingCountText == null) {
            uploadingCountText = (TextView) progressDialog.findViewById(R.id.uploading_count_text);
        }
        uploadingCountText.setText("");
        uploadingCountText.setVisibility(View.VISIBLE);
    }

    /**
     * Scans the full allApps list, so loadInstalledApps must have filled it first. Running on
     * THREAD_POOL_EXECUTOR keeps this task from queueing behind AsyncTasks on the default serial
     * executor.
     */
    final void startScanTask() {
        scanTask = new ScanTask(this, machineId, this, this, allApps, 1);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds allApps from the PackageManager, recording for each package its label, package name,
     * source path, APK hash, size, system flag and file URI. The finished (or partial) list is
     * cached under "fileList".
     */
    final void loadInstalledApps() {
        final PackageManager pm = getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        allApps = new ArrayList<>();
        for (final ApplicationInfo packageInfo : packages) {
            // Checked once per package. When scanActive has been cleared, a log entry is written
            // and the loop stops, leaving allApps partly filled.
            if (!scanActive) {
                final LogDatabase logDb = new LogDatabase(this);
                final LogsInfo newLog = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(1), "0014", ModelConstants.EMPTY_STRINGS);
                logDb.insertLog(newLog);
                scanActive = false;
                break;
            }
            // Skip packages not existing
            final File apkFile = new File(packageInfo.sourceDir);
            // Packages whose APK file at sourceDir no longer exists are left out of every list.
            if (!apkFile.exists()) {
                continue;
            }
            // System app
            final boolean isSystem = (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            final ScanAppInfo scanFile = new ScanAppInfo(pm.getApplicationLabel(packageInfo).toString(), packageInfo.packageName, packageInfo.sourceDir,
                    FileHasher.hashFile(apkFile), apkFile.length(), isSystem, Uri.fromFile(apkFile));
            allApps.add(scanFile);
        }
        cacheValue("fileList", allApps);
    }

    final void startUploads() {
        ((TextView) progressDialog.findViewById(R.id.loading_text)).setText(R.string.loading_upload);
        // Set before the loop, because the loop runs only while it stays true.
        scanInProgress = true;
        progressDialog.show();
        final List<ScanAppInfo> scanResults = (currentTab == 0) ? userApps : systemApps;
        final PackageManager pm = getPackageManager();
        uploadTasks = new ArrayList<>();
        totalUploads = 0;
        // The counters must exist before resetProgressViews, which calls set() on them.
        pendingUploads = new AtomicInteger(0);
        uploadFailures = new AtomicInteger(0);
        resetProgressViews();

        final int totalApks = scanResults.size();
        for (int i = 0; i < totalApks; i++) {
            if (scanInProgress) {
                final ScanAppInfo scanInfo = scanResults.get(i);
                // Only apps whose status is UNKNOWN are uploaded. The index i goes to the task as
                // its position, so the result can be written back to the same row later.
                if (scanInfo.getStatus() != ScanResult.UNKNOWN.getKey()) {
                    continue;
                }
                totalUploads++;
                // Add to pending uploads
                incrementPending();
                final ApkUploadTask uploadTask = new ApkUploadTask(this, pm, machineId, i, uploadingText, scanInfo.getLabel());
                uploadTasks.add(uploadTask);
                Timber.i("package" + scanInfo.getPackageName());
                // The second argument joins hash and size. For example, hash "ab12" and size 2048
                // give "ab12_2048".
                uploadTask.execute(scanInfo.getPackageName(), scanInfo.getFilehash() + "_" + scanInfo.getFilesize());
            } else {
                break;
            }
        }
        // Starts at "0/N", where N is the number of UNKNOWN apps queued. For example, three queued
        // uploads show "0/3".
        uploadingCountText.setText(getCompletedCount() + "/" + totalUploads);

        // Notify user if there is no unknown app to upload
        if (getPendingCount() == 0) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AppUtils.showAlert(this, R.string.alert_no_unknown_file);
        }
    }

    /**
     * Stops the scan task and every upload task, clears scanActive so the package listing stops,
     * and frees slot 1 of the shared AppLabelScanTask.scanningSlots array.
     */
    final void cancelScan() {
        if (null != scanTask && (scanTask.getStatus() == AsyncTask.Status.RUNNING)) {
            scanTask.cancel(true);
        }
        if (uploadTasks != null) {
            for (final ApkUploadTask uploadTask : uploadTasks) {
                uploadTask.cancel(true);
            }
        }
        scanActive = false;
        AppLabelScanTask.scanningSlots[1] = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // With no upload batch running, cancelling means abandoning the initial scan. The activity
        // then closes with RESULT_CANCELED and a "type" extra of 1. During uploads it stays open
        // with the results already shown.
        if (!scanInProgress) {
            final Intent intent = new Intent();
            intent.putExtra("type", 1);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
        scanInProgress = false;
    }

    // Call after upload finished
    @Override
    public void onUploadFinished(String result, int position) {
        // User canceled uploading
        if (!scanInProgress) {
            Timber.e("User cancelled uploading");
            resetProgressViews();
            return;
        }
        // Upload failed
        if (result == null) {
            Timber.e("File upload failed");
            uploadFailed = true;
            decrementPending();
            incrementFailed();
            checkUploadsDone();
            return;
        } else {
            // Counts any non-null reply, even one that is not "OK". When the count reaches
            // totalUploads (for example 3 of 3), the dialog switches from the upload phase to the
            // scanning phase.
            incrementCompleted();
            uploadingCountText.setText(getCompletedCount() + "/" + totalUploads);
            if (getCompletedCount() < totalUploads) {
                progressBar.post(new ScanTabProgressUpdater(this));
            } else {
                progressBar.post(new ScanTabCompleteProgress(this));
                try {
                    // Pauses the calling thread for one second after posting the full-bar update
                    // and before hiding the bar.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                }
                progressBar.setVisibility(View.INVISIBLE);
                ((TextView) progressDialog.findViewById(R.id.loading_text)).setText(R.string.scanning);
                uploadingText.setVisibility(View.INVISIBLE);
                uploadingCountText.setVisibility(View.INVISIBLE);
            }
        }
        final Gson gson = new Gson();
        final Type uploadResultType = new UploadJsonResultType(this).getType();
        final UploadJsonResult uploadResult = gson.fromJson(result, uploadResultType);

        // An "OK" reply hands its id and the row position to ScanResultTask. Pending is not
        // decremented here, so the app stays pending until onUploadFinishedWithName reaches a
        // final verdict.
        if ((uploadResult != null) && ("OK".equals(uploadResult.getResult()))) {
            Timber.d("File upload is ok: " + uploadResult.getId());
            // Files uploaded, check upload result
            new ScanResultTask(this, machineId, uploadResult.getId(), position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Timber.e("File upload failed");
            decrementPending();
            incrementFailed();
            checkUploadsDone();
        }
    }

    // Call after each result arrived
    @Override
    public void onUploadFinishedWithName(String scanId, String result, int position) {
        // A null reply (failed request) parses to null below and counts as a failure.
        if (!scanInProgress) {
            // A reply for a batch that was cancelled or already finished only resets the views and
            // changes no status.
            resetProgressViews();
            return;
        }
        final Gson gson = new Gson();
        final Type uploadReportedType = new UploadResultCallback(this).getType();
        // Gson returns null for a null or empty reply, so a failed request takes the null branch
        // below.
        final UploadJsonResult uploadResult = gson.fromJson(result, uploadReportedType);

        if (uploadResult == null) {
            Timber.d("Upload result is null: " + scanId);
            incrementFailed();
            decrementPending();
            checkUploadsDone();
            return;
        }

        // "In Progress" polls again with the same scanId and position and leaves the counters
        // unchanged. "Timeout" counts as a failure and sets the timeout alert. "OK" records a
        // verdict. Any other text counts as a failure.
        if ("In Progress".equals(uploadResult.getResult())) {
            // Result is in progress, fetch result again
            Timber.d("Result is in progress: " + scanId);
            new ScanResultTask(this, machineId, scanId, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("Timeout".equals(uploadResult.getResult())) {
            // Timeout
            Timber.d("Result is timeout: " + scanId);
            incrementFailed();
            decrementPending();
            timeoutOccurred = true;
            checkUploadsDone();
            return;
        } else if ("OK".equals(uploadResult.getResult())) {
            Timber.d("Result is ok: " + scanId);
            // Result ok
            decrementPending();
            int status;
            ArrayList<VirusInfo> virusFound = null;
            // The app is INFECTED only if at least one VirusInfo has a non-null engine. Example:
            // entries with engines [null, "X"] give INFECTED and keep both entries. A null array,
            // or entries whose engines are all null, give CLEAN.
            if (uploadResult.getVirusName() != null) {
                boolean hasDetected = false;
                VirusInfo[] viruses = uploadResult.getVirusName();

                for (VirusInfo virusInfo : viruses) {
                    if (null != virusInfo.getEngine()) {
                        hasDetected = true;
                        break;
                    }
                }
                if (hasDetected) {
                    status = ScanResult.INFECTED.getKey();
                    // Save virus if found
                    virusFound = new ArrayList<>(Arrays.asList(uploadResult.getVirusName()));
                } else {
                    status = ScanResult.CLEAN.getKey();
                }
            } else {
                status = ScanResult.CLEAN.getKey();
            }
            // Update result in list
            final ArrayList<ScanAppInfo> scanInfos = (currentTab == 0) ? userApps : systemApps;
            final ScanAppInfo toUpdate = scanInfos.get(position);
            toUpdate.setStatus(status);

            // Update result display
            final ScanResultFragment fragment = (ScanResultFragment) pagerAdapter.getCachedFragment(currentTab);
            fragment.updateScanResult(position, status, virusFound);
        } else {
            Timber.d("Upload result invalid status: " + scanId);
            // Result not valid
            incrementFailed();
            decrementPending();
        }
        // The "In Progress" path also reaches this call, but because pending was left unchanged,
        // it ends the batch only if pending had already reached zero.
        checkUploadsDone();
    }

    // Actions after scan task done
    @Override
    public void onScanFinished(HashMap<String, String> resultMap) {
        // The whole map is cached under "apexHashMap" before anything is checked.
        scanResultMap = resultMap;
        cacheValue("apexHashMap", scanResultMap);

        final String scanResult = resultMap.get("scan_engine_result");
        // Frees the same scanningSlots slot that cancelScan frees.
        AppLabelScanTask.scanningSlots[1] = false;

        // A missing engine result closes the dialog and the activity, returning RESULT_CANCELED.
        if ((null == resultMap) || (null == scanResult) || ("".equals(resultMap))) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            allApps = null;
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        final Gson gson = new Gson();
        final Type scanReportedType = new ScanTabScanTask(this).getType();
        final ScanJsonResult scanJsonResult = gson.fromJson(scanResult, scanReportedType);
        userApps = new ArrayList<>();
        systemApps = new ArrayList<>();

        if (scanJsonResult != null) {
            // commit() writes synchronously. The date uses a 12-hour clock with an AM/PM marker.
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            final CharSequence date = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date());
            editor.putString("last_scan_date", date.toString());
            editor.commit();

            final List<ScanAppInfo> scanReports = scanJsonResult.getResult();
            if (scanReports == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                allApps = null;
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            } else {
                // Each local app takes the status and virus data of the first report entry with
                // the same size and hash. A local app with no matching entry joins neither tab
                // list.
                for (final ScanAppInfo localFile : allApps) {

                    // This app itself is always marked clean
                    if ("com.dorrevex.secureaplus".equals(localFile.getPackageName())) {
                        localFile.setStatus(ScanResult.CLEAN.getKey());
                        userApps.add(localFile);
                        cleanCount++;
                        cacheValue("userAppList", userApps);
                        continue;
                    }
                    int idx = 0;
                    for (final ScanAppInfo reportedFile : scanReports) {
                        if ((reportedFile.getFilesize() == localFile.getFilesize())
                                && (reportedFile.getFilehash().equals(localFile.getFilehash()))) {
                            localFile.setStatus(reportedFile.getStatus());
                            // Source paths that the scan map does not yet cover get the
                            // scan_result_0 text as their default.
                            if (scanResultMap.get(localFile.getSourceDir()) == null) {
                                scanResultMap.put(localFile.getSourceDir(), getText(R.string.scan_result_0).toString());
                            }

                            // The reported status is copied first, and a NOT_SCANNED status is
                            // then shown as CLEAN.
                            if (reportedFile.getStatus() == ScanResult.NOT_SCANNED.getKey()) {
                                localFile.setStatus(ScanResult.CLEAN.getKey());
                            }
                            if (reportedFile.getVirus() != null) {
                                localFile.setVirus(reportedFile.getVirus());
                            }

                            if (localFile.isSystemApp()) {
                                systemApps.add(localFile);
                                cacheValue("systemAppList", systemApps);
                                if (localFile.getStatus() == ScanResult.CLEAN.getKey() || localFile.getStatus() == ScanResult.NOT_SCANNED.getKey()) {
                                    cleanCount++;
                                }
                                if (localFile.getStatus() == ScanResult.UNKNOWN.getKey() || localFile.getStatus() == ScanResult.NOT_SCANNED.getKey()) {
                                    unknownCount++;
                                }
                                if (localFile.getStatus() == ScanResult.INFECTED.getKey()) {
                                    infectedCount++;
                                }
                            } else {
                                userApps.add(localFile);
                                cacheValue("userAppList", userApps);
                                if (localFile.getStatus() == ScanResult.CLEAN.getKey() || localFile.getStatus() == ScanResult.NOT_SCANNED.getKey()) {
                                    cleanCount++;
                                }
                                if (localFile.getStatus() == ScanResult.UNKNOWN.getKey() || localFile.getStatus() == ScanResult.NOT_SCANNED.getKey()) {
                                    unknownCount++;
                                }
                                if (localFile.getStatus() == ScanResult.INFECTED.getKey()) {
                                    infectedCount++;
                                }
                            }
                            // Removing the matched entry pairs duplicates one to one. For example,
                            // two identical local APKs take two separate report entries. The break
                            // right after the removal is what keeps the for-each iterator from
                            // being used after the list has changed.
                            scanReports.remove(idx);
                            break;
                        }
                        idx++;
                    }
                }
                final LogDatabase logDb = new LogDatabase(this);
                // The four values are the size of allApps and the clean, unknown and infected
                // tallies, in that order.
                final LogsInfo newLog = new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(1), "0013",
                        new String[]{String.valueOf(allApps.size()), String.valueOf(cleanCount), String.valueOf(unknownCount), String.valueOf(infectedCount)});
                logDb.insertLog(newLog);

                setFabShown(true);
                Timber.w("Successfully finished scanning!");
            }

            // Each engine name starts with the scan_result_0 text. The tabs and pager are built
            // only when this engine list is present.
            final String[] avNames = scanJsonResult.getAv();
            if (avNames != null) {
                engineInfos = new ArrayList<>();
                for (final String eachName : avNames) {
                    engineInfos.add(new EngineInfo(eachName, this.getText(R.string.scan_result_0).toString()));
                    cacheValue("engineList", engineInfos);
                }
                viewPager = (ViewPager) findViewById(R.id.container);
                pagerAdapter = new ScanTabActivity.TabPagerAdapter(getSupportFragmentManager(), this);
                viewPager.setAdapter(pagerAdapter);

                final TabLayout tabLayout = (TabLayout) this.findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.addOnTabSelectedListener(new ScanTabSelectedListener(this));

                // Replaces each tab's default view with the inflated scanresult_tab layout.
                // Building each view also attaches the upload listener to the FAB.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    final TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        tab.setCustomView(pagerAdapter.createTabView(i));
                    }
                }
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            allApps = null;
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // The full list is dropped once it has been split into user and system lists.
        allApps = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns a new verdict for one app and updates both the model row and the
        // fragment. Request 2 reports whether an app was deleted and removes its row from the
        // fragment. For either request, a cancelled result carrying data holds a string resource
        // id under "message" for an alert.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing extras fall back to status 2, the system list and position 0.
                    final int result = data.getIntExtra("scan_status", 2);
                    final boolean isSystem = data.getBooleanExtra("system_app", true);
                    final int pos = data.getIntExtra("app_position", 0);
                    final ArrayList<VirusInfo> viruses = data.getParcelableArrayListExtra("virus_info");
                    final ScanResultFragment fragment;
                    if (isSystem) {
                        fragment = (ScanResultFragment) pagerAdapter.getCachedFragment(1);
                        systemApps.get(pos).setStatus(result);
                        systemApps.get(pos).setVirus(viruses);
                    } else {
                        fragment = (ScanResultFragment) pagerAdapter.getCachedFragment(0);
                        userApps.get(pos).setStatus(result);
                        userApps.get(pos).setVirus(viruses);
                    }
                    fragment.updateScanResult(pos, result, viruses);
                } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                    AppUtils.showAlert(this, this.getString(data.getIntExtra("message", 0)));
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    final boolean deleted = data.getBooleanExtra("deleted_app", false);
                    final boolean isSystemApp = data.getBooleanExtra("system_app", true);
                    final int removedIdx = data.getIntExtra("app_position", 0);

                    if (deleted) {
                        final ScanResultFragment fragment;
                        if (isSystemApp) {
                            fragment = (ScanResultFragment) pagerAdapter.getCachedFragment(1);
                        } else {
                            fragment = (ScanResultFragment) pagerAdapter.getCachedFragment(0);
                        }
                        fragment.removeFile(removedIdx);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                    AppUtils.showAlert(this, this.getString(data.getIntExtra("message", 0)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is reported to the caller as RESULT_OK, the same as the toolbar's up arrow.
        setResult(Activity.RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a network the scan cannot run, so control returns to SplashActivity.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            final Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_scan_tab);
        setTitle(R.string.title_activity_scan_tab);

        setFabShown(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        // Stores RESULT_CANCELED under "intentResult" as the default for this run.
        editor.putInt("intentResult", Activity.RESULT_CANCELED);
        editor.apply();

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        final Intent intent = getIntent();
        machineId = intent.getStringExtra("machine_id");
        // The id is cached before the null check. Gson writes a null id as the JSON text "null".
        cacheValue("machineId", machineId);
        if (null == machineId) {
            final Intent restart = new Intent(this, SplashActivity.class);
            startActivity(restart);
            finish();
            return;
        }
        progressDialog = AppUtils.createLoadingDialog(this);

        // The cancel button and the key listener let the user abort while the dialog blocks the
        // screen.
        final Button btnCancel = (CustomButton) progressDialog.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new ScanTabClickListener(this));
        progressDialog.show();

        progressDialog.setOnKeyListener(new ScanTabKeyListener(this));
        allApps = null;
        userApps = null;
        systemApps = null;
        engineInfos = null;
        // Must be true before the worker thread starts, or the package listing would stop at its
        // first package.
        scanActive = true;

        // All later work starts from this thread. The scan results arrive through the callbacks
        // above.
        final ScanTabWorkerThread workerThread = new ScanTabWorkerThread(this);
        workerThread.start();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before the window is destroyed avoids leaking the dialog's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any restored state is discarded. The task is cleared and restarted from SplashActivity,
        // so this screen is never rebuilt from saved state.
        final Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Once results exist, the FAB is shown again. If the app's own package is listed with any
        // status other than CLEAN, the task restarts from SplashActivity.
        if (userApps != null) {
            setFabShown(true);
            for (final ScanAppInfo appInfo : userApps) {
                if ("com.dorrevex.secureaplus".equals(appInfo.getPackageName())) {
                    if (appInfo.getStatus() != ScanResult.CLEAN.getKey()) {
                        final Intent intent = new Intent(this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                    break;
                }
            }
        }
        super.onResume();
    }

    /**
     * Provides the user and system pages. Instantiated fragments are cached by position in a
     * SparseArray, so the callbacks can reach the live fragment, and an entry is removed when its
     * page is destroyed.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        Context context;
        String[] tabTitles;
        SparseArray<Fragment> fragmentCache = new SparseArray<>();

        public TabPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            tabTitles = new String[]{ScanTabActivity.this.getText(R.string.tab_title_user_app).toString(), ScanTabActivity.this.getText(R.string.tab_title_system_app).toString()};
            this.context = context;
        }

        @Override
        public int getCount() {
            // Always 2, one title for each list.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each fragment gets the list reference as it stands when the page is created.
                    // Position 0 is the user list and position 1 the system list, flagged by the
                    // last argument.
                    return ScanResultFragment.newInstance(userApps, scanResultMap, engineInfos, machineId, false);
                case 1:
                    return ScanResultFragment.newInstance(systemApps, scanResultMap, engineInfos, machineId, true);
                default:
                    return null;
            }
        }

        public Fragment getCachedFragment(int position) {
            return fragmentCache.get(position);
        }

        public View createTabView(int position) {
            // Inflated with no parent, because TabLayout attaches the view when setCustomView is
            // called.
            final View tabView = LayoutInflater.from(ScanTabActivity.this).inflate(R.layout.scanresult_tab, null);
            final TextView tabTitle = (TextView) tabView.findViewById(R.id.tab_title);
            tabTitle.setText(tabTitles[position]);

            final FloatingActionButton fab = (FloatingActionButton) ScanTabActivity.this.findViewById(R.id.fab);
            // The FAB listener is set again for each tab built. Each call replaces the previous
            // listener.
            fab.setOnClickListener(new UnknownUploadClickListener(this));

            return tabView;
        }
    }
}
