/*
 * Starts the upload check of one installed package from a new thread. It copies the machine_id
 * intent extra into the activity, builds an ApkUploadTask that reports to resultActivity, and
 * executes it with the package name and the joined hash and size.
 */
package com.dorrevex.secureaplus.activity;

import android.content.pm.PackageManager;

import app.scan.ApkUploadTask;

class ScanOnDemandStartThread extends Thread {

    final String packageName;
    final String fileHash;
    final long fileSize;
    final ScanOnDemandResultActivity resultActivity;
    final ScanOnDemandResultActivity activity;

    ScanOnDemandStartThread(ScanOnDemandResultActivity activity, ScanOnDemandResultActivity resultActivity,
                            String packageName, String fileHash, long fileSize) {
        super();
        this.activity = activity;
        this.resultActivity = resultActivity;
        this.packageName = packageName;
        this.fileHash = fileHash;
        this.fileSize = fileSize;
    }

    @Override
    public void run() {
        activity.machineId = activity.getIntent().getStringExtra("machine_id");
        PackageManager pm = activity.getPackageManager();
        // The task is stored in packageTask, so that field is set only after this thread has run.
        activity.packageTask = new ApkUploadTask(resultActivity, pm, activity.machineId, 0);
        // The second argument joins hash and size; hash "ab12" of 2048 bytes gives "ab12_2048".
        activity.packageTask.execute(packageName, fileHash + "_" + fileSize);
    }
}
