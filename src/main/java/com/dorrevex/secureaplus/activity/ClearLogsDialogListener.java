/*
 * When the clear-logs dialog is confirmed, wipes the log table, empties the list shown on screen
 * and refreshes its adapter, then shows a toast.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.adapter.LogsAdapter;

import com.dorrevex.secureaplus.R;

import java.util.ArrayList;

final class ClearLogsDialogListener implements DialogInterface.OnClickListener {

    final Context context;
    final ArrayList logs;
    final LogsAdapter adapter;

    ClearLogsDialogListener(Context context, ArrayList logs, LogsAdapter adapter) {
        this.context = context;
        this.logs = logs;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogDatabase database = new LogDatabase(context);
        // The database is cleared first and in every case; the in-memory list is touched only when
        // both the list and the adapter were supplied.
        database.clearLogs();

        if (logs != null && adapter != null) {
            logs.clear();
            adapter.notifyDataSetChanged();
        }

        // Shown even when no list was given.
        Toast.makeText(context, R.string.toast_logs_cleared, Toast.LENGTH_SHORT).show();
    }
}
