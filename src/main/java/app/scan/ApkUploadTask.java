/*
 * Uploads an installed app's package file to a scan server as a multipart POST on a background
 * thread, then hands the server's reply to an UploadCallback. doInBackground takes a package name
 * and an upload file name. It finds the package's source file through the PackageManager, writes
 * the text fields with writeFormField and then streams the file bytes. The optional status view is
 * updated once from onProgressUpdate when the upload starts. onPostExecute passes the reply, or
 * null on failure, together with the request id the caller chose.
 */
package app.scan;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.log.Logger;

public class ApkUploadTask extends AsyncTask<String, Void, String> {
    private UploadCallback callback;
    /**
     * Null when the four-argument constructor is used, and onProgressUpdate then changes nothing.
     */
    private TextView statusView;
    private String statusText;
    private PackageManager pm;
    private String machine_id;
    /**
     * Chosen by the caller and handed back unchanged with the result, so replies can be matched to
     * requests.
     */
    private int requestId;

    public ApkUploadTask(UploadCallback callback, PackageManager pm, String machine_id, int requestId){
        this.callback = callback;
        this.pm = pm;
        this.machine_id = machine_id;
        this.requestId = requestId;
    }

    public ApkUploadTask(UploadCallback callback, PackageManager pm, String machine_id, int requestId, TextView statusView, String statusText){
        this.callback = callback;
        this.pm = pm;
        this.machine_id = machine_id;
        this.requestId = requestId;
        this.statusView = statusView;
        this.statusText = statusText;
    }

    /**
     * Writes one text part. It starts with the part headers, not with a boundary, and ends with
     * the "--*****" delimiter line. Each call therefore relies on the delimiter written just
     * before it (the opening one or the previous field's) and leaves the stream ready for the next
     * part.
     */
    private void writeFormField(DataOutputStream wr, String name, String data) throws IOException {
        wr.writeBytes ("Content-Disposition: form-data; name=\""+name+"\"\r\n");
        wr.writeBytes ("\r\n");
        wr.writeBytes (data);
        wr.writeBytes ("\r\n");
        wr.writeBytes ("--*****\r\n");
    }

    @Override
    protected String doInBackground(String... params) {
        String responseMessage = null;
        FileInputStream inputStream = null;
        int chunkSize = 1024;
        byte[] buffer;
        URL url;
        DataOutputStream wr = null;
        try {
            Logger.info("Uploading file: " + params[0]);
            // Even with no values, this makes the framework call onProgressUpdate on the UI
            // thread, which shows statusText.
            publishProgress();
            int bytesAvailable, bytesRead, bufferSize;
            url = new URL("https://scan.example/UploadScan.php");

            Logger.info("Sending 'POST' request to URL : " + url);
            // sourceDir is the path of the installed package file. A package name that is not
            // installed throws here, and the catch turns that into a null result.
            String sourceStr = pm.getPackageInfo(params[0], 0).applicationInfo.sourceDir;
            File sourceFile = new File(sourceStr);
            if (!sourceFile.exists()) {
                return null;
            }
            inputStream = new FileInputStream(sourceFile);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary "*****" here must match the delimiter lines written in the body: the
            // opening one, the ones in writeFormField and the closing one. Changing only one side
            // breaks the parsing of parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("file", sourceFile.getName());
            // Chunked mode streams the body without first knowing its total length, so the file is
            // never held in memory whole.
            conn.setChunkedStreamingMode(chunkSize);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes("--*****\r\n");
            writeFormField(wr, "Version", "1.0");
            writeFormField(wr, "Source", "Sample");
            // Both size and filesize carry the file length in bytes as decimal text; for a
            // 2048-byte file, both are "2048".
            writeFormField(wr, "size", String.valueOf(sourceFile.length()));
            writeFormField(wr, "filesize", String.valueOf(sourceFile.length()));
            writeFormField(wr, "machine_id", this.machine_id);
            writeFormField(wr, "no_sap_hash", "1");
            // The file part follows the last field's delimiter and is ended by the CRLF and the
            // final "--*****--" written after the loop.
            wr.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + params[1] + "\"\r\n");
            wr.writeBytes("\r\n");
            // Each pass reads at most 1024 bytes, sized by available(), and writes as many as it
            // read; a read of 0 or -1 ends the loop.
            do {
                // create a buffer of maximum size
                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, chunkSize);
                buffer = new byte[bufferSize];

                // read file and write it into form...
                bytesRead = inputStream.read(buffer, 0, bufferSize);

                if (bytesRead <= 0) {
                    break;
                }

                wr.write(buffer, 0, bytesRead);

            } while (true);
            wr.writeBytes("\r\n");
            // The trailing "--" marks the end of the multipart body, so it has to be written
            // before getResponseCode completes the request.
            wr.writeBytes("--*****--\r\n");

            // Finishes sending the body and waits for the server's status.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream(),"UTF-8"));

                StringBuilder responseOutput = new StringBuilder();
                int ch;
                // Reads one char at a time until read returns -1, decoding the body as UTF-8.
                while ((ch = in.read()) >= 0) {
                    responseOutput.append((char) ch);
                }
                in.close();
                conn.disconnect();

                Logger.info("Response Code : " + responseCode);
                responseMessage = responseOutput.toString();
            }else {
                Logger.error("HTTP response is: " + conn.getResponseMessage() + " : " + responseCode);
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
            return null;
        }
        finally {
            // Runs on every path, including the early return for a missing file, where inputStream
            // and wr are both still null.
            try{
                // close streams
                if(inputStream!=null)
                    inputStream.close();
                if(wr!=null)
                    wr.close();
            }catch (Exception fe){
                Logger.error(fe.getMessage());
            }
        }
        return responseMessage;
    }


    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread after doInBackground, and result may be null.
        callback.onUploadFinished(result, requestId);

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        // Only the six-argument constructor sets statusView.
        if(statusView != null) {
            try {
                statusView.setText(this.statusText);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }
    }

}
