/*
 * After a login reply, lets the login activity handle it and then records a log entry with the
 * current time and the saved full name.
 */
package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.model.LogsInfo;

import app.scan.ServerReplyCallback;
import app.home.ui.HomeFragment;

/**
 * Auth callback in login activity, records the login in the activity log
 */
class LoginAuthCallback implements ServerReplyCallback {

    final LoginActivity activity;
    final LogDatabase logger;

    LoginAuthCallback(LoginActivity loginActivity, LogDatabase activityLogger) {
        activity = loginActivity;
        logger = activityLogger;
    }

    @Override
    public void onScanResult(String response) {
        // The reply is handled before the log entry is written.
        activity.handleAuthResponse(response, true);
        // The name falls back to an empty string when no full_name is stored.
        logger.insertLog(new LogsInfo(HomeFragment.currentTimestamp(),
                String.valueOf(6),
                "0019",
                new String[] {activity.preferences.getString("full_name", "")
                }));
    }
}
