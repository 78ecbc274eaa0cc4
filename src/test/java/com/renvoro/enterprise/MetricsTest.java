package com.renvoro.enterprise;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renvoro.enterprise.metrics.service.jobs.MetricsJobService;
import com.renvoro.enterprise.receivers.StartJobServiceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;

/** J21: boot schedules the ANS and metrics jobs; the metrics job's telemetry reaches its endpoint. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    @Test
    public void bootSchedulesJobsAndTelemetryIsSent() throws Exception {
        ManagementServer server = Host.server();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, StartJobServiceReceiver.class)));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(StartJobServiceReceiver.JOB_ID_ANS_WAKEUP));
        assertNotNull(jobs.getPendingJob(StartJobServiceReceiver.JOB_ID_METRICS_BROADCAST));

        // The system runs the metrics job.
        Robolectric.buildService(MetricsJobService.class).create().get().onStartJob(null);
        Host.waitFor("telemetry", () -> !server.requests("/v2/track").isEmpty());
    }
}
