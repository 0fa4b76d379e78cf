/*
 * Asks the server, after a 2 s pause, for the scan result of an uploaded file, identified by
 * machine id and scan id. The reply, or null when the request throws, goes to
 * onUploadFinishedWithName along with the scan id and notifyId, so the receiver can poll again
 * with the same values.
 */
package app.scan;

import android.os.AsyncTask;

import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.HttpUtils;

import timber.log.Timber;

/**
 * Retrieves the scan result of an uploaded file
 */
public class ScanResultTask extends AsyncTask<Void, Void, String> {
    private UploadCallback callback;
    private String machineId;
    private String scanId;
    private int notifyId;

    public ScanResultTask(UploadCallback callback, String machineId, String scanId, int notifyId) {
        this.callback = callback;
        this.machineId = machineId;
        this.scanId = scanId;
        this.notifyId = notifyId;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Timber.d("Retrieve scan result: " + scanId);
        try {
            // The pause spaces out repeated polls while a scan is in progress. An interrupted
            // sleep is logged and the request still goes out.
            Thread.sleep(2000);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }

        try {
            return HttpUtils.post(
                    "https://api.vendor.example/GetScanResult.php",
                    ApiRequests.buildMachineQuery(machineId, scanId));
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onUploadFinishedWithName(scanId, result, notifyId);
    }
}
