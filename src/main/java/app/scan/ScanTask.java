/*
 * Scans a list of apps two ways at once: a server request through ScanRequestTask and the local
 * model scan through AppLabelScanTask, both on the shared thread pool. The background thread waits
 * up to 15 minutes for the local results and logs a code on cancellation or timeout. It then polls
 * until the server task calls onScanResult and adds the reply under "scan_engine_result".
 * onPostExecute then hands the map to the listener.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import app.home.ui.HomeFragment;

import com.dorrevex.secureaplus.activity.LogDatabase;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ModelConstants;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.util.ApiRequests;

import timber.log.Timber;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ScanTask extends AsyncTask<Void, Void, HashMap<String, String>> implements ServerReplyCallback {

    private ScanCallback listener;
    private Activity activity;
    private Context context;
    private String hashKey;
    private List<ScanAppInfo> apps;
    /**
     * Replaced by the local scan's map on success; otherwise it stays empty, so the server reply
     * can still be added.
     */
    private HashMap<String, String> result;
    private int slot;
    private String engineResult;
    // Set when the server request has reported back, with a reply or with null on failure.
    private volatile boolean replied;

    public ScanTask(ScanCallback listener, String hashKey, Activity activity, Context context, List<ScanAppInfo> appInfo, int slot) {
        this.listener = listener;
        this.hashKey = hashKey;
        this.activity = activity;
        this.context = context;
        this.apps = appInfo;
        this.result = new HashMap<>();
        this.slot = slot;
        engineResult = null;
    }

    @Override
    @SuppressLint("WrongThread")
    protected HashMap<String, String> doInBackground(Void... params) {
        LogDatabase logDb = new LogDatabase(context);
        try {
            String uri = "https://uav.vendor.example/GetOnDemandStatusList_v3.php";

            String scanParams = ApiRequests.buildScanRequest(apps, hashKey);

            // Passes this task as the callback, so the reply arrives in onScanResult.
            ScanRequestTask serverTask = new ScanRequestTask(this, uri, scanParams);

            //Begin simultaneous Server scan
            serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            //Begin APEX Scan
            AppLabelScanTask apexTask = new AppLabelScanTask(activity, context, activity.getContentResolver(), apps, slot);
            // executeOnExecutor lets both tasks run in parallel instead of queuing one behind
            // another on the serial default executor.
            apexTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // 15 * 60 * 1000 = 900,000 ms. On timeout the local task keeps running, but its map is
            // not used.
            result = apexTask.get(15 * 60 * 1000, TimeUnit.MILLISECONDS); //Wait up to 15 minutes

        } catch (CancellationException | InterruptedException e) {
            Timber.e(e);
            logDb.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(1),
                    "0014", ModelConstants.EMPTY_STRINGS));
            Timber.d("operation was cancelled or interrupted");
        } catch (TimeoutException e) {
            Timber.e(e);
            logDb.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(1),
                    "0015", ModelConstants.EMPTY_STRINGS));
            Timber.d("timeout");
        } catch (ExecutionException e) {
            Timber.e(e);
        }

        // Polls every 2 seconds until onScanResult has been called, so onPostExecute never runs
        // before the server reply. A failed request reports null, which the listener handles.
        try {
            while (!replied)
                Thread.sleep(2000);
        } catch (InterruptedException e) {
            Timber.e(e);
        }
        // The value is null when the request reported a failure.
        result.put("scan_engine_result", engineResult);
        return result;
    }

    @Override
    public void onScanResult(String reply) {
        // Written before the volatile flag, so the loop reads the reply once it sees replied set
        // to true.
        engineResult = reply;
        replied = true;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        if (listener != null) {
            listener.onScanFinished(result);
        }
    }
}
