/*
 * Shows the stored activity log in a list and offers a button that clears it. onCreate fills the
 * logs field from LogDatabase, wraps that same list in a LogsAdapter and hands the adapter to the
 * clear button's listener. The static showClearLogsDialog builds the confirmation dialog, so any
 * screen holding a list and adapter can reuse it. Leaving through back or the toolbar's up arrow
 * returns RESULT_OK to the caller.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;

import app.adapter.LogsAdapter;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.model.LogsInfo;
import com.dorrevex.secureaplus.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    /**
     * The adapter holds this very list instance, so it is refilled in place rather than replaced.
     */
    final ArrayList<LogsInfo> logs = new ArrayList<>();

    private void loadLogs() {
        List<LogsInfo> logsInfoList = new LogDatabase(this).loadLogs();
        logs.clear();

        for (LogsInfo e : logsInfoList) {
            logs.add(e);
        }
    }

    /**
     * Confirming hands the list and adapter to ClearLogsDialogListener; the cancel button has no
     * listener, so it only dismisses the dialog.
     */
    public static void showClearLogsDialog(final Context context, final ArrayList<LogsInfo> logs, final LogsAdapter
            adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_clear_logs);
        builder.setMessage(R.string.dialog_msg_clear_logs);

        builder.setPositiveButton(R.string.dialog_ok, new ClearLogsDialogListener(context, logs, adapter));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(HistoryActivity.this);
        setContentView(R.layout.activity_history_log);
        setTitle(R.string.action_activity_log);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.loadLogs();
        // Reversing right after loading flips the order the database returned, before the adapter
        // first reads the list.
        Collections.reverse(logs);

        ListView listView = (ListView) findViewById(R.id.displayLogs);

        LogsAdapter logsAdapter = new LogsAdapter(HistoryActivity.this, R.layout.activity_log_list_view, logs);
        listView.setAdapter(logsAdapter);
        logsAdapter.notifyDataSetChanged();
        Button clearBtn = (Button) findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new HistoryItemClickListener(HistoryActivity.this, logsAdapter));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow ends the screen the same way back does, with RESULT_OK.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_OK);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
