/*
 * Runs the widget refresh through WorkManager, as a 30-minute periodic job and as a one-off job,
 * each under its own unique name. doWork always forces the refresh past WidgetStore's throttle and
 * reports success whatever the fetch outcome, since refresh only logs failures and redraws the
 * stored data.
 */
package com.vallatec.monitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Refreshes the widget's data every 30 minutes, or once on request.
 */
public class WidgetWorker extends Worker {

    private static final String PERIODIC = "monitor-widget-periodic";
    private static final String NOW = "monitor-widget-now";

    public WidgetWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static void schedule(Context context) {
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                WidgetWorker.class, 30, TimeUnit.MINUTES).build();
        // KEEP leaves an existing periodic job untouched, so calling schedule again, as each
        // successful link does, does not restart its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP, work);
    }

    static void refreshNow(Context context) {
        // REPLACE drops a pending one-off job and queues a fresh one, so quick repeated requests
        // leave one queued job.
        WorkManager.getInstance(context).enqueueUniqueWork(NOW,
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WidgetWorker.class).build());
    }

    static void cancel(Context context) {
        // Only the periodic job is cancelled; a queued one-off job still runs.
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
    }

    @NonNull
    @Override
    public Result doWork() {
        WidgetStore.refresh(getApplicationContext(), "worker", true);
        return Result.success();
    }
}
