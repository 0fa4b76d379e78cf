/*
 * Receives a finished scan's result map, which ScanTask delivers from onPostExecute.
 */
package app.scan;

import java.util.HashMap;

public interface ScanCallback {
    void onScanFinished(HashMap<String, String> results);
}
