/*
 * Scans a list of apps in the background with a locally loaded predictor model and maps each app's
 * source dir to a result text. The constructor marks the given slot in the static scanningSlots
 * array as busy, and doInBackground clears it at the end. For a single-app scan it first builds a
 * list of known package names, either from the "labelList" preference JSON or from the installed
 * applications. It then logs whether the scanned package was already in that list, appends each
 * scanned package, and saves the list back after the last app. If the model fails to load, every
 * app gets an error text instead.
 */
package app.scan;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import app.home.ui.HomeFragment;

import com.google.gson.Gson;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.LogDatabase;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.util.ApexPredictor;

import timber.log.Timber;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppLabelScanTask extends AsyncTask<Void, Void, HashMap<String, String>> {

    /**
     * One flag per slot index. The slot must be 0 to 2, or the constructor throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean[] scanningSlots = new boolean[3];
    public List<ScanAppInfo> apps;
    private Activity activity;
    private Context context;
    private ContentResolver resolver;
    /**
     * Keyed by each app's source dir, so two apps with the same source dir keep only the last
     * result.
     */
    private HashMap<String, String> results;
    private Gson gson;
    private SharedPreferences prefs;
    /**
     * Holds the package names known before this scan plus every package scanned by it; it is saved
     * back as JSON under "labelList".
     */
    private ArrayList<String> installedPackages;
    /**
     * Counts processed apps; when it equals apps.size(), the list is saved.
     */
    private int scannedCount;
    private int slot;

    public AppLabelScanTask(Activity activity, Context context, ContentResolver resolver, List<ScanAppInfo> apps, int slot) {
        this.activity = activity;
        this.context = context;
        this.resolver = resolver;
        this.apps = apps;
        results = new HashMap<>();
        this.slot = slot;
        scanningSlots[slot] = true;
    }

    /**
     * Replaces installedPackages with the list parsed from "labelList". The default "0" stands for
     * a missing key and leaves the current list untouched.
     */
    private void loadCachedPackages() {
        gson = new Gson();
        prefs = context.getSharedPreferences("loadResources", Context.MODE_PRIVATE);
        String pkgList = prefs.getString("labelList", "0");
        if (!pkgList.equals("0")) {
            Type listType = new StringListToken(this).getType();
            installedPackages = gson.fromJson(pkgList, listType);
        }
    }

    /**
     * Stores the Gson JSON of the given object under "labelList"; apply() writes it
     * asynchronously.
     */
    private void saveCachedPackages(Object pkgObj) {
        gson = new Gson();
        prefs = context.getSharedPreferences("loadResources", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("labelList", gson.toJson(pkgObj));
        editor.apply();
    }

    /**
     * Appends every installed application's package name, so installedPackages must already be
     * non-null.
     */
    private void collectInstalledPackages() {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            installedPackages.add(packageInfo.packageName);
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... params) {
        LogDatabase logDb = new LogDatabase(context);

        try {
            // Waits in one-second steps while another scan holds KeepAliveThread.busy; an
            // interrupt skips the scan through the catch below.
            while (KeepAliveThread.busy) {
                Thread.sleep(1000);
            }

            installedPackages = new ArrayList<>();
            // The known-package list is only loaded for a single-app scan. For larger scans it
            // starts empty and only gathers the scanned names.
            if (apps.size() == 1) {
                prefs = context.getSharedPreferences("loadResources", Context.MODE_PRIVATE);
                if (prefs.getString("labelList", "0").equals("0")) {
                    this.collectInstalledPackages();
                } else {
                    this.loadCachedPackages();
                }
            }

            ApexPredictor pred = new ApexPredictor(activity, context, resolver);

            if (apps != null && !apps.isEmpty()) {
                int[] loadResult = pred.loadModel();
                // Publishes the raw load result so other code can read the last model status.
                KeepAliveThread.apexResult = loadResult;

                // Scanning only runs for a result such as {1, x}. {-1, -1} reaches the decryption
                // message below, and for example {0, 3} reaches the out-of-date message.
                if (loadResult.length >= 2 && loadResult[0] == 1) {
                    boolean found = false;
                    for (ScanAppInfo info : apps) {
                        Timber.d("APEXScan: " + info.getUri() + " | " + info.getSourceDir());
                        if (apps.size() == 1) {
                            // Linear search. For example, a stored list ["a", "b"] and a scanned
                            // package "b" set found to true, which selects the other log code.
                            for (int j = 0; installedPackages.size() > j; j++)
                                if (info.getPackageName().equals(installedPackages.get(j))) {
                                    found = true; //Check if package is already known
                                    break;
                                }

                            logDb.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(8),
                                    found ? "0022" : "0012", new String[]{info.getLabel()}));
                        }
                        String scanResult = pred.scanApk(info.getUri(), info.getPackageName(), info.getFilehash(), info.getFilesize());
                        // An empty string means the app could not be scanned; the scan_result_0
                        // text is stored instead, so every app still gets an entry.
                        if (!scanResult.equals(""))
                            results.put(info.getSourceDir(), scanResult);
                        else {
                            Timber.i("unscannable" + info.getSourceDir());
                            results.put(info.getSourceDir(), context.getText(R.string.scan_result_0).toString());
                        }

                        installedPackages.add(info.getPackageName());
                        scannedCount++;

                        // True only after the last app, so the list is written once per run.
                        if (apps.size() == scannedCount) {
                            saveCachedPackages(installedPackages);

                            Timber.w("Scanning complete!");
                        }
                    }
                } else {
                    for (ScanAppInfo info : apps) {
                        results.put(info.getSourceDir(), context.getText(R.string.scan_APEX_error).toString());
                    }

                    if (loadResult.length >= 2 && loadResult[0] < 0 && loadResult[1] < 0)
                        Timber.i("APEXLOGERROR: APEXPredict.decryptModel() did not run successfully");
                    else
                        Timber.i("APEXLOGERROR: model and/or app is out of date");
                }
            }
        } catch (IOException | InterruptedException e) {
            // An IOException or interrupt ends the loop; results collected up to that point are
            // still returned.
            Timber.e(e);
        }

        // Reached on every path, including the caught exceptions, so the slot is always released.
        scanningSlots[slot] = false;
        return results;
    }
}
