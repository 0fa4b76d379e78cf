/*
 * On click, logs the current file's label, shortened by abbreviate when it is longer than 20
 * characters, then cancels the scan in ScanFileActivity. activity.appInfo must already be set, as
 * ScanFileLoaderThread does, because its label is read first.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;

import app.home.ui.HomeFragment;
import com.dorrevex.secureaplus.model.LogsInfo;

class ScanFileSubmitClickListener implements View.OnClickListener {

    final ScanFileActivity activity;

    ScanFileSubmitClickListener(ScanFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LogDatabase logger = new LogDatabase(v.getContext());
        String appLabel;
        if (activity.appInfo.getLabel().length() > 20) {
            appLabel = ScanFileActivity.abbreviate(activity.appInfo.getLabel());
        } else {
            appLabel = activity.appInfo.getLabel();
        }
        logger.insertLog(new LogsInfo(HomeFragment.currentTimestamp(),
                String.valueOf(2), "0010", new String[] {appLabel}));
        activity.cancelScan();
    }
}
