/*
 * Schedules two background jobs each time it receives a broadcast, one for the ANS service and one
 * for the metrics service. Both get the same one-to-five-minute window, which is passed to
 * Utilities.scheduleJob, whatever the broadcast's action.
 */
package com.renvoro.enterprise.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renvoro.enterprise.metrics.service.jobs.MetricsJobService;
import com.renvoro.enterprise.service.ANSJobService;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

public class StartJobServiceReceiver extends BroadcastReceiver 
{
    private final static Logger mLogger = Logger.getLogger(StartJobServiceReceiver.class);

    /**
     * Distinct IDs keep the two jobs apart when they are scheduled.
     */
    public static final int JOB_ID_ANS_WAKEUP = 101;
    public static final int JOB_ID_METRICS_BROADCAST = 104;
    /**
     * Bounds are in milliseconds: 60000 is one minute and 300000 is five; how they are applied is
     * up to scheduleJob.
     */
    public static final long DEFAULT_WAIT_MIN = 60000;     //1 minute
    public static final long DEFAULT_WAIT_MAX = 300000;    //5 minutes

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName componentName;

        mLogger.info("Starting ANSJobService");
        componentName = new ComponentName(context, ANSJobService.class);
        Utilities.scheduleJob(context, componentName, JOB_ID_ANS_WAKEUP, DEFAULT_WAIT_MIN, DEFAULT_WAIT_MAX);

        mLogger.info("Starting MetricsJobService");
        componentName = new ComponentName(context, MetricsJobService.class);
        Utilities.scheduleJob(context, componentName, JOB_ID_METRICS_BROADCAST, DEFAULT_WAIT_MIN, DEFAULT_WAIT_MAX);
    }
}
