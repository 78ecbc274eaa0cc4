package com.renvoro.enterprise.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.Action;
import com.renvoro.enterprise.utils.Logger;

import java.util.Locale;

/**
 * The class to handle task management work.
 */
public class TaskManagementWorker extends Worker {
    private static Logger mLogger = Logger.getLogger(TaskManagementWorker.class);
    /**
     * Work identifier.
     */
    public static final String TAG = "TAG_" + TaskManagementWorker.class.getSimpleName();
    /**
     * Work Identifier
     */
    public static final String WORK_NAME = "task_management_work_name";
    /**
     * Maximum wait time for work.
     */
    public static final long DEFAULT_WAIT_MAX = 3 * 60 * 1000; // 3 Minute Default Wait
    /**
     * Minimum wait time for work.
     */
    public static final long DEFAULT_WAIT_MIN = 1 * 60 * 1000; // 1 Minute Min Wait

    public TaskManagementWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Handles at most one stored action per run. Later actions wait for a future periodic run.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        mLogger.info("Starting to do work...");
        try {
            Action action = APIFactory.getPropertyStore().getNextAction();
            // An action that is due, overdue, or due within the next 60 seconds runs now.
            // Otherwise it stays stored untouched.
            if (action != null) {
                mLogger.info(String.format(Locale.US, "Found action: %s, %d [%d]", action.getCatalogId(), action.getType(), action.getStartTime()));
                // Trigger Action Now? If time is up or less than 60 second from now.
                if (action.getStartTime() < System.currentTimeMillis() + 60 * 1000) {
                    mLogger.info("Executing the action");
                    action.execute();
                    // Deleted only after execute returns. If execute throws, the action stays
                    // stored and the run reports failure.
                    APIFactory.getPropertyStore().delete(action);
                }
            } else {
                mLogger.info("No action found");
            }

            // Reports success even when no action ran.
            return Result.success();
        } catch (Exception e) {
            // Any exception ends this run as failure. The periodic schedule still runs it again
            // next period.
            mLogger.error(e);
            return Result.failure();
        }
    }
}
