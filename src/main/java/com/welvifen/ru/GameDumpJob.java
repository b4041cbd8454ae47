/*
 * Runs GameDumps.job for the scheduler and calls jobFinished on the main thread when its callback
 * fires, but only if these params are still active, so a job that has been stopped is not reported
 * again.
 */
package com.welvifen.ru;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;

public final class GameDumpJob extends JobService {
    private Future<?> task;
    private JobParameters active;

    @Override public boolean onStartJob(JobParameters params) {
        if (!GameDumps.enabled(this)) return false;
        active = params;
        task = GameDumps.job(this, () -> new Handler(Looper.getMainLooper()).post(() -> {
            if (active == params) {
                active = null;
                jobFinished(params, false);
            }
        }));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        active = null;
        Future<?> running = task;
        if (running != null) running.cancel(true);
        // Returning true asks the scheduler to retry the job later.
        return true;
    }
}
