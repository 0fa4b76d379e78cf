/*
 * Runs as a scheduled job that first schedules the next locker job and then checks app locks. It
 * returns false because all of its work finishes inside onStartJob.
 */
package com.dorrevex.secureaplus.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.scan.AppLockerManager;

public class AppLockerBackgroundService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        AppLockerManager.scheduleLockerJob(this);
        AppLockerManager.checkAppLock(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
