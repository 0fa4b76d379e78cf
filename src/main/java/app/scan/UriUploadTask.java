/*
 * Uploads the content behind a Uri to the scan server as a multipart POST on a background thread,
 * with the same form layout and fields as ApkUploadTask. The caller supplies the name and size,
 * since neither is read from the Uri. The content is opened through the ContentResolver and
 * streamed in reads of up to 1024 bytes. onPostExecute hands the reply, or null on failure, to the
 * UploadCallback with request id 0.
 */
package app.scan;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.log.Logger;

public class UriUploadTask extends AsyncTask<Void, Void, String> {
    private UploadCallback callback;
    private String machine_id;
    private String fileName;
    /**
     * Kept as the caller's text and sent unchanged in the size and filesize fields. String.valueOf
     * turns a null here into the text "null".
     */
    private String fileSize;
    private Uri fileUri;
    private ContentResolver resolver;

    public UriUploadTask(UploadCallback callback, String machineId, ContentResolver resolver, String fileName, String size, Uri fileUri) {
        this.callback = callback;
        this.machine_id = machineId;
        this.resolver = resolver;
        this.fileName = fileName;
        this.fileSize = size;
        this.fileUri = fileUri;
    }

    /**
     * Same layout as in ApkUploadTask: headers, a blank line, the value, then the "--*****"
     * delimiter that opens the next part. For this reason, the opening delimiter must be written
     * before the first call.
     */
    private void writeFormField(DataOutputStream wr, String name, String data) throws IOException {
        wr.writeBytes ("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        wr.writeBytes ("\r\n");
        wr.writeBytes (data);
        wr.writeBytes ("\r\n");
        wr.writeBytes ("--*****\r\n");
    }

    @Override
    protected String doInBackground(Void... params) {
        String responseMessage = null;
        InputStream inputStream = null;
        DataOutputStream wr = null;
        try {
            Logger.info("Uploading file: " + fileName);
            // Opened before the connection, so a Uri that cannot be read fails the task before any
            // request is made.
            inputStream = this.resolver.openInputStream(this.fileUri);

            int chunkSize = 1024;
            URL url = new URL("https://scan.example/UploadScan.php");
            Logger.info("Sending 'POST' request to URL : " + url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary must match the "--*****" lines in the body and the final "--*****--".
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("file", this.fileName);
            // Streams the body in chunks, so no content length is needed; fileSize is only
            // reported as a form field.
            conn.setChunkedStreamingMode(chunkSize);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes("--*****\r\n");
            writeFormField(wr, "Version", "1.0");
            writeFormField(wr, "Source", "Sample");
            writeFormField(wr, "machine_id", this.machine_id);
            writeFormField(wr, "size", String.valueOf(fileSize));
            writeFormField(wr, "filesize", String.valueOf(fileSize));
            writeFormField(wr, "no_sap_hash", "1");
            wr.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + this.fileName + "\"\r\n");
            wr.writeBytes("\r\n");

            int bytesRead;
            byte[] buffer;
            // Each pass reads at most 1024 bytes, and writes as many as it read; the end of the
            // stream (-1) ends the loop. available() is not asked: a stream may report 0 before
            // its end.
            do {
                // create a buffer of maximum size
                buffer = new byte[chunkSize];

                // read file and write it into form...
                bytesRead = inputStream.read(buffer, 0, chunkSize);

                if (bytesRead <= 0) {
                    break;
                }

                wr.write(buffer, 0, bytesRead);

            } while (true);
            wr.writeBytes("\r\n");
            // Ends the multipart body, so it must be written before getResponseCode completes the
            // request.
            wr.writeBytes("--*****--\r\n");

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream(), "UTF-8"));

                StringBuilder responseOutput = new StringBuilder();
                int ch;
                // Reads one char at a time until -1, decoding the reply as UTF-8.
                while ((ch = in.read()) >= 0) {
                    responseOutput.append((char) ch);
                }
                in.close();
                conn.disconnect();

                Logger.info("Response Code : " + responseCode);
                responseMessage = responseOutput.toString();
            } else {
                Logger.warn("HTTP response is: " + conn.getResponseMessage() + " : " + responseCode);
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error(e.getMessage());
        } finally {
            // Closes the resolver's stream and the request body on every path, whether the upload
            // succeeded or failed.
            try {
                // close streams
                if (inputStream != null)
                    inputStream.close();

                if (wr != null)
                    wr.close();
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.error(ex.getMessage());
            }
        }
        return responseMessage;
    }


    @Override
    protected void onPostExecute(String result) {
        // Always passes 0 as the request id, so a callback shared with other tasks cannot tell
        // this upload apart by id.
        this.callback.onUploadFinished(result, 0);
    }
}
