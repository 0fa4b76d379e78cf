/*
 * Sends a multipart POST carrying the machine id and, when logFiles is set, every file in the
 * app's logs folder, then hands the reply to a ServerReplyCallback. Before the form is built,
 * doInBackground copies the activityLog database into that logs folder, so the database goes out
 * as one of the file parts. The finally block deletes that copy whatever happened. Text fields go
 * through MultipartWriter.writeFormField. File parts are written by hand between boundary lines,
 * and those lines must match the boundary in the Content-Type header.
 */
package app.scan;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.dorrevex.secureaplus.util.MultipartWriter;

import app.log.Logger;

public class LogUploadTask extends AsyncTask<Void, Void, String> {
    private ServerReplyCallback listener;
    private String machine_id;
    private Context context;
    /**
     * When false, only the text fields are sent; the database copy is still made and deleted but
     * never attached.
     */
    private boolean logFiles;

    public LogUploadTask(ServerReplyCallback listener, String machineId, Context context, boolean logFiles){
        this.listener = listener;
        this.machine_id = machineId;
        this.context = context;
        this.logFiles = logFiles;
    }

    /**
     * Builds the path by plain concatenation, so logPath must end with a separator, as the
     * "/logs/" path in doInBackground does. Errors are only logged, so a failed delete in the
     * finally block cannot fail the task.
     */
    private void deleteFile(String logPath, String fileName){
        try{
            File file = new File(logPath+fileName);
            file.delete();
        }catch(Exception e){
            Logger.logException(e);
        }
    }

    /**
     * Copies dbPath+dbName to logPath+dbName in 1024-byte blocks, creating logPath first when
     * needed. Both paths are joined by concatenation, so dbPath and logPath must end with "/". Any
     * failure is logged, and the upload goes on without the copy.
     */
    private void copyFile(String dbPath, String dbName, String logPath) {
        FileInputStream fis;
        FileOutputStream fos;
        try {
            File dir = new File(logPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            fis = new FileInputStream(dbPath+dbName);
            fos = new FileOutputStream(logPath+dbName);
            int len;
            byte[] buf = new byte[1024];
            // read returns -1 at end of file. Each pass writes exactly len bytes, so a short last
            // read of, say, 300 bytes writes only those 300.
            while((len=fis.read(buf))!=-1){
                fos.write(buf, 0, len);
            }
            fis.close();
            fos.flush();
            fos.close();
        }catch (FileNotFoundException e){
            Logger.logException(e);
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String responseMessage = null;
        FileInputStream inputStream = null;
        DataOutputStream wr = null;
        String filesPath = null;
        try {
            URL url = new URL("https://portal.example/portal/api/contactUs");
            Logger.info("Sending 'POST' request to URL : " + url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Chunked mode streams the body without a known total length, since the number and
            // size of the log files are not known up front.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // The boundary must match the "--" line written before each file part and the closing
            // line with its trailing "--".
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=GH2030JK4050ST10708931415926535ZPMOHCRAG");

            wr = new DataOutputStream(conn.getOutputStream());
            MultipartWriter.writeFormField(wr, "info", this.machine_id);

            // The trailing slash matters, because copyFile and deleteFile append file names to
            // this path directly.
            String logsPath = context.getFilesDir()+"/logs/";
            // Declared outside the try so the finally block can delete the copied database.
            filesPath = logsPath;
            // copy app db
            String dbPath = context.getDatabasePath("activityLog").toString();
            String[] parts = dbPath.split("/");
            String dbName = parts[parts.length - 1];
            // Strips the name from the full path to leave its folder with a trailing slash; for
            // example, ".../databases/activityLog" becomes ".../databases/".
            String path = dbPath.replaceAll(dbName,"");
            // The copy lands in the folder listed below. When logFiles is true, the database is
            // therefore counted in noOfFiles and sent as a file part.
            copyFile(path, "activityLog", logsPath);

            if(logFiles) {
                // copy app logs from files dir
                String filePath = context.getFilesDir() + "/logs";
                File dir = new File(filePath);
                if (dir.exists()) {
                    File[] entries = dir.listFiles();
                    // noOfFiles counts every listed entry, including the database copy. The parts
                    // are named file0, file1 and so on, in the same order as the entries array.
                    MultipartWriter.writeFormField(wr, "noOfFiles", String.valueOf(entries.length));
                    for (int i = 0; i < entries.length; i++) {
                        wr.writeBytes("--GH2030JK4050ST10708931415926535ZPMOHCRAG\r\n");
                        wr.writeBytes("Content-Disposition: form-data; name=\"file"+i+"\";filename=\"" + entries[i].getName() + "\"\r\n");
                        wr.writeBytes("\r\n");
                        byte[] buffer;
                        try {
                            // A file that fails to open or read is only logged, and its part is
                            // still closed with a CRLF. The part is then sent empty or cut short,
                            // and the request goes on.
                            inputStream = new FileInputStream(entries[i]);
                            while (true) {
                                // create a buffer of maximum size
                                int bytesAvailable = inputStream.available();
                                int bufferSize = Math.min(bytesAvailable, 1024);
                                buffer = new byte[bufferSize];

                                // read file and write it into form...
                                int bytesRead = inputStream.read(buffer, 0, bufferSize);

                                if (bytesRead <= 0) {
                                    break;
                                }

                                wr.write(buffer, 0, bytesRead);

                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        } finally {
                            // close streams
                            if (inputStream != null)
                                inputStream.close();
                        }
                        wr.writeBytes("\r\n");
                    }
                }
            }

            // Closing delimiter. flush pushes it out before getResponseCode completes the request
            // and waits for the reply.
            wr.writeBytes("--GH2030JK4050ST10708931415926535ZPMOHCRAG--\r\n");
            wr.flush();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder responseOutput = new StringBuilder();
                int ch;
                while ((ch = in.read()) >= 0) {
                    responseOutput.append((char) ch);
                }
                in.close();
                conn.disconnect();
                Logger.info("Response Code : " + responseCode);
                responseMessage = responseOutput.toString();
            } else {
                // Any other code leaves responseMessage null.
                Logger.warn("HTTP response is: " + conn.getResponseMessage() + " : " + responseCode);
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error(e.getMessage());
        } finally {
            // delete copied files
            deleteFile(filesPath, "activityLog");
            try {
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
        // Called on the UI thread with the reply or null.
        listener.onScanResult(result);
    }

}
