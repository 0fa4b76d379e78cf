/*
 * Receives a server reply string, or null, from finished tasks.
 */
package app.scan;

public interface ServerReplyCallback {
    void onScanResult(String result);
}
