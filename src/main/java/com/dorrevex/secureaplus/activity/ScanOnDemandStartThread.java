package com.dorrevex.secureaplus.activity;

import android.content.pm.PackageManager;

import app.scan.ApkUploadTask;

/**
 * Builds and starts the package upload off the UI thread.
 */
class ScanOnDemandStartThread extends Thread {

    final String sha256;
    final String fileName;
    final long fileSize;
    final ScanOnDemandResultActivity resultActivity;
    final ScanOnDemandResultActivity activity;

    ScanOnDemandStartThread(ScanOnDemandResultActivity _activity, ScanOnDemandResultActivity _resultActivity,
                            String _sha256, String _fileName, long _fileSize) {
        super();
        activity = _activity;
        resultActivity = _resultActivity;
        sha256 = _sha256;
        fileName = _fileName;
        fileSize = _fileSize;
    }

    @Override
    public void run() {
        // The machine ID is taken from the intent and stored on the activity before the task uses
        // it.
        activity.machineId = activity.getIntent().getStringExtra("machine_id");
        PackageManager pm = activity.getPackageManager();
        activity.packageTask = new ApkUploadTask(resultActivity, pm, activity.machineId, 0);
        // The second argument joins name and size; "app.apk" of 2048 bytes gives "app.apk_2048".
        activity.packageTask.execute(sha256, fileName + "_" + fileSize);
    }
}
