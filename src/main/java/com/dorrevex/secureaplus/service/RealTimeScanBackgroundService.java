package com.dorrevex.secureaplus.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.scan.PackageScanner;

import app.log.Logger;

public class RealTimeScanBackgroundService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // Scans the packages changed since the last run and reschedules the job. Returning false
        // marks this run finished.
        PackageScanner.scheduleRealTimeScan(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to retry a stopped run.
        Logger.log("onStopJob");
        return false;
    }

}
