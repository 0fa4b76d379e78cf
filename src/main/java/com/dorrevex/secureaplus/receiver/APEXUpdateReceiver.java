/*
 * Starts the update work when the broadcast arrives: on Android 8.0 (API 26) and later it
 * schedules a job through KeepAliveThread, and on older versions it starts a new KeepAliveThread
 * directly.
 */
package com.dorrevex.secureaplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.scan.KeepAliveThread;

public class APEXUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeepAliveThread.scheduleUpdateJob(context);
        } else {
            new KeepAliveThread(context).start();
        }
    }

}
