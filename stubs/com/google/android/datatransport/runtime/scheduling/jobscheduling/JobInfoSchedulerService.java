// Stand-in for the data transport's job service: a started job is finished through TaskRunner kind 0.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import app.hooks.TaskRunner;

public class JobInfoSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Handler(Looper.getMainLooper()).post(new TaskRunner(this, 0, params));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
