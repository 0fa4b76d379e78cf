/*
 * Holds static state shared by the scan classes: the busy flag that AppLabelScanTask waits on, the
 * last model load result, two status values and an application context. It also copies the bundled
 * model asset into private storage and schedules the daily update job. run() only sleeps in
 * 24-hour steps forever, logging any exception and continuing.
 */
package app.scan;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.dorrevex.secureaplus.service.UpdateAPEXBackgroundService;

import timber.log.Timber;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class KeepAliveThread extends Thread {
    public static boolean busy = false;
    public static Context appContext;
    /**
     * Starts as {-1, -1}, the pair AppLabelScanTask logs as a decryption failure, until a scan
     * stores a real load result.
     */
    public static int[] apexResult = new int[]{-1, -1};
    public static int decryptStatus = -1;
    public static int predictStatus = -1;

    public KeepAliveThread(Context context) {
        appContext = context;
    }

    /**
     * Schedules job 0 for UpdateAPEXBackgroundService to run no sooner than 24 hours from now;
     * scheduling again with id 0 replaces the pending job.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void scheduleUpdateJob(Context context) {
        ComponentName serviceName = new ComponentName(context, UpdateAPEXBackgroundService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);

        //Schedule to run in 24 hours
        builder.setMinimumLatency(24 * 60 * 60 * 1000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Copies the asset in 16 KB chunks into the private file "model.bin", overwriting it. Both
     * streams are closed, and an IOException is only logged, which may leave a partial file.
     */
    public static void unpackModel(Context context) {
        appContext = context;

        Timber.d("Unpacking model from APK");
        try (InputStream in = context.getAssets().open("data/apexmobilemodel.bin");
             FileOutputStream out = appContext.openFileOutput("model.bin", Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

        } catch (IOException e) {
            Timber.e(e);
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // 24 * 3600 * 1000 = 86,400,000 ms still fits in an int.
                Thread.sleep(24 * 3600 * 1000);
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }


        }
    }
}
