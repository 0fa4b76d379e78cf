/*
 * Opens the clear-logs confirmation dialog for the history screen when the view is clicked.
 */
package com.dorrevex.secureaplus.activity;

import android.view.View;

import app.adapter.LogsAdapter;

/**
 * ClickListener dialog popup for the activity log object
 */
class HistoryItemClickListener implements View.OnClickListener {

    final HistoryActivity activity;
    final LogsAdapter adapter;

    HistoryItemClickListener(HistoryActivity historyActivity, LogsAdapter logsAdapter) {
        activity = historyActivity;
        adapter = logsAdapter;
    }

    @Override
    public void onClick(View v) {
        // activity.logs is read on each click, so the dialog gets whatever list the activity holds
        // at that moment, together with this adapter.
        HistoryActivity.showClearLogsDialog(activity, activity.logs, adapter);
    }
}
