/*
 * On a background thread, hashes the file chosen in ScanFileActivity and starts its upload. It
 * opens fileUri through the content resolver, gets a hash and a size from FileHasher.hashStream
 * and builds the activity's ScanAppInfo. It then logs the file label and runs a UriUploadTask that
 * reports to uploadActivity. A missing file or a null along the way is logged and ends the thread
 * before any upload starts.
 */
package com.dorrevex.secureaplus.activity;

import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import app.scan.UriUploadTask;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.model.ScanAppInfo;
import com.dorrevex.secureaplus.util.FileHasher;
import app.log.Logger;

import app.home.ui.HomeFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;

class ScanFileLoaderThread extends Thread {

    final ScanFileActivity activity;
    final ScanFileActivity uploadActivity;

    ScanFileLoaderThread(ScanFileActivity activity, ScanFileActivity uploadActivity) {
        super();
        this.activity = activity;
        this.uploadActivity = uploadActivity;
    }

    @Override
    public void run() {
        try {
            InputStream is = activity.getContentResolver().openInputStream(activity.fileUri);
            // result[0] is used as the hash and result[1] as the size in decimal text, which
            // Long.parseLong must accept.
            String[] result = FileHasher.hashStream(is);
            // A hash "ab12" with a size of "2048" gives the upload name "ab12_2048".
            String uploadName = result[0] + "_" + result[1];
            DocumentFile document = DocumentFile.fromSingleUri(activity.getApplicationContext(), activity.fileUri);
            activity.appInfo = new ScanAppInfo(document.getName(), null, activity.filePath,
                    result[0], Long.parseLong(result[1]), activity.fileUri);
            LogDatabase logger = new LogDatabase(uploadActivity);
            String appLabel;
            // Labels longer than 20 characters are shortened by abbreviate before logging; a label
            // of exactly 20 characters is kept whole.
            if (activity.appInfo.getLabel().length() > 20) {
                appLabel = ScanFileActivity.abbreviate(activity.appInfo.getLabel());
            } else {
                appLabel = activity.appInfo.getLabel();
            }
            logger.insertLog(new LogsInfo(HomeFragment.currentTimestamp(),
                    String.valueOf(2), "0011", new String[] {appLabel}));

            activity.uploadTask = new UriUploadTask(uploadActivity,
                    activity.machineId, activity.getContentResolver(), uploadName, result[1], activity.fileUri);
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting behind them in the default serial queue.
            activity.uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (NullPointerException | FileNotFoundException error) {
            Logger.logException(error);
            Logger.logError(error.getMessage());
        }
    }
}
