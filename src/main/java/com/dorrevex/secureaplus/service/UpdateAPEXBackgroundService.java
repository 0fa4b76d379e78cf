/*
 * Runs as a scheduled job that hands off to KeepAliveThread.scheduleUpdateJob and returns false,
 * marking the job finished; onStopJob only logs and asks for no retry.
 */
package com.dorrevex.secureaplus.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.scan.KeepAliveThread;

import app.log.Logger;

public class UpdateAPEXBackgroundService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        KeepAliveThread.scheduleUpdateJob(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log("onStopJob");
        return false;
    }

}
