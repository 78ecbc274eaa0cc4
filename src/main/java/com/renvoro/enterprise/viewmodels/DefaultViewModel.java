/*
 * Holds the app's WorkManager and schedules TaskManagementWorker as recurring work under a fixed
 * unique name. Once it is enqueued, the worker runs on WorkManager's schedule and not only while
 * this view model is alive.
 */
package com.renvoro.enterprise.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.workers.TaskManagementWorker;

import java.util.concurrent.TimeUnit;

/**
 * The default {@link androidx.lifecycle.ViewModel}.
 */
public class DefaultViewModel extends AndroidViewModel {
    private static final Logger mLogger = Logger.getLogger(DefaultViewModel.class);

    private final WorkManager mWorkManager;

    /**
     * Constructor
     * @param application the {@link Application}
     */
    public DefaultViewModel(@NonNull Application application) {
        super(application);
        mWorkManager = WorkManager.getInstance(application);
    }


    /**
     * Starts the {@link TaskManagementWorker}.
     */
    public void startWork() {
        mLogger.info("Starting TaskManagementWorker...");
        // Uses the smallest period and flex window the library accepts, and retries a failed run
        // with linear backoff that starts from the minimum delay.
        PeriodicWorkRequest taskManagementWork = new PeriodicWorkRequest.Builder(TaskManagementWorker.class,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS,
                PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS) // Flex interval
                .addTag(TaskManagementWorker.TAG)
                .setBackoffCriteria(BackoffPolicy.LINEAR, WorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                .build();
        // KEEP discards this request if work with the same name is already enqueued, so repeated
        // startWork calls do not reset the existing schedule.
        mWorkManager.enqueueUniquePeriodicWork(TaskManagementWorker.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, taskManagementWork);

    }
}
