/*
 * Receives the outcome of an upload together with the caller's request id.
 */
package app.scan;

public interface UploadCallback {
    void onUploadFinished(String result, int requestId);
    void onUploadFinishedWithName(String scanId, String result, int requestId);
}
