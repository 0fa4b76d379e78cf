/*
 * Reports a file as a false positive by posting it twice in the background as multipart form data,
 * first to an upload endpoint and then to an email endpoint. Both requests carry the same form
 * fields and the file bytes read from scanInfo's URI, and the second also carries the id parsed
 * from the first reply. The first reply's text becomes the task result, and a failure becomes a
 * string starting with "Error: ". When the task ends, onPostExecute hands that string to the
 * callback's onScanResult on the main thread.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dorrevex.secureaplus.activity.ScanResultActivity;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.util.MultipartWriter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import timber.log.Timber;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FalsePositiveReportTask extends AsyncTask<Void, Void, String> {
    private ServerReplyCallback callback;
    private Context context;
    private ScanAppInfo scanInfo;
    /**
     * Read from the "username" preference on each request, and null when that preference is unset.
     */
    private String userEmail;

    public FalsePositiveReportTask(ServerReplyCallback callback, ScanAppInfo scanInfo, Context context) {
        this.callback = callback;
        this.context = context;
        this.scanInfo = scanInfo;
    }

    @Override
    protected String doInBackground(Void... voids) {
        DataOutputStream dos = null;
        InputStream is = null;
        try {
            String uploadUrl = "https://api.vendor.example/falsepositive_mobile/upload/index.php";
            String emailUrl = "https://api.vendor.example/falsepositive_mobile/upload/SendEmail.php";
            // The order matters because the email request needs the id that only the upload reply
            // supplies.
            String[] destinations = {uploadUrl, emailUrl};
            // Holds only the upload reply. The email endpoint's body is read and dropped, so only
            // its status code decides whether the report succeeded.
            String result = "";
            String id = "";

            for (String destination: destinations) {
                // Each request carries the whole file, so each reads it from the start.
                is = context.getContentResolver().openInputStream(scanInfo.getUri());
                URL url = new URL(destination);
                Timber.d("Sending 'POST' request to URL : " + url);
                HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

                // POST
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setUseCaches(false);
                // Chunked mode streams the body out in pieces without knowing its total length
                // first, instead of buffering the whole file before sending.
                httpConn.setChunkedStreamingMode(1024);
                httpConn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                // The literal delimiter lines written below, including the closing one, must
                // repeat this exact boundary text.
                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=GH2030JK4050ST10708931415926535ZPMOHCRAG");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                userEmail = prefs.getString("username", null);
                // Joins the engine names in ScanResultActivity's static list, so ["A", "B"]
                // becomes "A;B".
                String description = TextUtils.join(";", ScanResultActivity.infectedEngines);

                dos = new DataOutputStream(httpConn.getOutputStream());

                MultipartWriter.writeFormField(dos, "email", userEmail);
                MultipartWriter.writeFormField(dos, "description", description);
                MultipartWriter.writeFormField(dos, "notified", "true");
                MultipartWriter.writeFormField(dos, "fileName", scanInfo.getLabel());

                // Only the second request has an id, the one the first reply gave.
                if (!id.equals("")) {
                    MultipartWriter.writeFormField(dos, "id", id);
                }

                // Write files for upload
                dos.writeBytes("--GH2030JK4050ST10708931415926535ZPMOHCRAG\r\n");
                // The part's filename is the hash and the size joined by an underscore: hash abc
                // and size 2048 give "abc_2048".
                dos.writeBytes("Content-Disposition: form-data; name=\"files\";filename=\"" + scanInfo.getFilehash() + "_" + String.valueOf(scanInfo.getFilesize()) + "\"\r\n");
                dos.writeBytes("Content-Type: text/plain\r\n");
                dos.writeBytes("\r\n");

                // copy the file in chunks of at most 1024 bytes, as many as each read gives
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at the end of the stream, which ends the loop. Each pass writes
                // only the bytes actually read, so a short last chunk is not padded.
                while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                    dos.write(buffer, 0, read);
                }
                is.close();

                // end of one file
                dos.writeBytes("\r\n");
                // The trailing "--" marks the end of the whole multipart body.
                dos.writeBytes("--GH2030JK4050ST10708931415926535ZPMOHCRAG--\r\n");
                dos.flush();
                dos.close();

                // Reading the status code waits for the server to answer the body just sent.
                int responseCode = httpConn.getResponseCode();
                // Any status other than 200 returns at once, so a failed upload also skips the
                // email request.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    int ch;
                    while ((ch = br.read()) >= 0) {
                        sb.append((char)ch);
                    }
                    br.close();
                    httpConn.disconnect();
                    String response = sb.toString();
                    Timber.d("[UPLOAD] 200: " + response);
                    // Only the upload reply is parsed. For a reply like {"files":[{"id":"42"}]},
                    // id becomes "42" and goes into the email request.
                    if (destination.equals(uploadUrl)) {
                        // first request
                        try {
                            JsonObject reply = new Gson().fromJson(response, JsonObject.class);
                            JsonObject firstFile = (JsonObject) reply.getAsJsonArray("files").get(0);
                            id = firstFile.get("id").getAsString();
                        } catch (Exception e) {
                            // Without an id the second request can't name the report.
                            Timber.e(e);
                            return "Error: ";
                        }
                        result = response;
                    }
                } else {
                    Timber.i("HTTP response is: " + httpConn.getResponseMessage() + " : " + responseCode);
                    return "Error: " + httpConn.getResponseMessage();
                }
            }

            // Reached only after both requests got 200. An empty upload reply still counts as an
            // error.
            return result.equals("") ? "Error: " : result;
        } catch (FileNotFoundException e) {
            // Raised when the file URI cannot be opened.
            return "Error: FileNotFoundException";
        } catch (Exception e) {
            // Exceptions other than a missing file are logged and fall through to the plain
            // "Error: " return after cleanup.
            Timber.e(e);
            Timber.e(e.getMessage());
        } finally {
            // Closes whatever the last pass of the loop left open, whether the loop finished or
            // threw.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                    dos = null;
                } catch (Exception e) {
                    Timber.e(e);
                    Timber.e(e.getMessage());
                }
            }
        }
        return "Error: ";
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onScanResult(result);
    }
}
