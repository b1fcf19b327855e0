package com.dalradex.im.im50;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/** Schedules AliveJobService to check the push service now and then (API 21 to 23). */
public class JobSchedulerManager {

    private static final int JOB_ID = 1007;
    private static final long CHECK_PERIOD_MS = 15 * 60 * 1000;
    private static JobSchedulerManager instance = null;

    private final Context context;
    private final JobScheduler jobScheduler;

    private JobSchedulerManager(Context context) {
        this.context = context.getApplicationContext();
        jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static synchronized JobSchedulerManager getJobSchedulerInstance(Context context) {
        if (instance == null) {
            instance = new JobSchedulerManager(context);
        }
        return instance;
    }

    public void startJobScheduler() {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AliveJobService.class))
                .setPeriodic(CHECK_PERIOD_MS)
                .build();
        jobScheduler.schedule(job);
    }

    public void stopJobScheduler() {
        jobScheduler.cancel(JOB_ID);
    }
}
