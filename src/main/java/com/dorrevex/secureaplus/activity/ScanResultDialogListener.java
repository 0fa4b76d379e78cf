/*
 * Handles the false-positive report button. With a network connection it shows a sending progress
 * dialog and starts a FalsePositiveReportTask for the scanned app; without one it shows a
 * no-connection dialog.
 */
package com.dorrevex.secureaplus.activity;

import android.content.DialogInterface;

import app.scan.FalsePositiveReportTask;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

/**
 * Click listener for scanresult dialog popup
 */
class ScanResultDialogListener implements DialogInterface.OnClickListener {

    final ScanResultActivity activity;

    ScanResultDialogListener(ScanResultActivity scanResultActivity) {
        activity = scanResultActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // fp report button is clicked
        if (activity.isNetworkAvailable()) {
            activity.progressDialog = AppUtils.createProgressDialog(activity);
            activity.progressDialog.setIndeterminate(true);
            activity.progressDialog.setMessage(activity.getText(R.string.sending));
            // Shown before the task starts, so the user sees progress while the report is being
            // sent.
            activity.progressDialog.show();

            // The task receives the activity, the scanned app's info and the application context.
            FalsePositiveReportTask task = new FalsePositiveReportTask(activity, activity.scanAppInfo,
                    activity.getApplicationContext());
            task.execute();
        } else {
            if (!activity.isNetworkAvailable()) {
                activity.showDialog(
                        activity.getApplicationContext().getString(R.string.dialog_title_fp_no_connection),
                        activity.getApplicationContext().getString(R.string.alert_no_internet));
            }
        }
    }
}
