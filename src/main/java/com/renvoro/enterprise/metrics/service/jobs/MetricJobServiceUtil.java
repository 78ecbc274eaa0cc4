/*
 * Asks the platform JobScheduler to run MetricsJobService under the fixed metrics job id, as soon
 * as possible and with no need for the device to be charging.
 */
package com.renvoro.enterprise.metrics.service.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.renvoro.enterprise.receivers.StartJobServiceReceiver;
import com.renvoro.enterprise.utils.Logger;

@Deprecated
public class MetricJobServiceUtil {
    private static Logger mLogger = Logger.getLogger(MetricJobServiceUtil.class);

    public static void scheduleJob(Context context) {
        mLogger.info("Schedule Metrics job service!");
        ComponentName serviceComponent = new ComponentName(context, MetricsJobService.class);
        // Scheduling again with the same job id replaces the pending job with that id.
        JobInfo.Builder builder = new JobInfo.Builder(StartJobServiceReceiver.JOB_ID_METRICS_BROADCAST, serviceComponent);
        builder.setRequiresCharging(false);
        builder.setPersisted(true); //will be restarted after reboot.
        // A zero override deadline lets the job run right away, even if no other condition is met.
        builder.setOverrideDeadline(0);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        try {
            jobScheduler.schedule(builder.build());
        } catch(Exception e) {
            // A scheduling failure is only logged, without the exception, and the caller is not
            // told.
            mLogger.error("Error while scheduling metrics job service!");
        }
    }

}
