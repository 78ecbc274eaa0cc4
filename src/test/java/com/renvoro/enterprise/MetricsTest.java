/*
 * Checks that a boot broadcast sent straight to StartJobServiceReceiver leaves both the ANS
 * wake-up job and the metrics job pending in JobScheduler. It then runs MetricsJobService directly
 * under a German default locale and reads the gzipped telemetry that the server records at
 * /v2/track. The first batch must carry the instrumentation key "key", and an event tracked
 * afterwards must also arrive. The default locale is restored in a finally block so that later
 * code runs under the original one.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.microsoft.applicationinsights.telemetry.EventTelemetry;
import com.renvoro.enterprise.metrics.MetricsBroadcaster;
import com.renvoro.enterprise.metrics.service.jobs.MetricsJobService;
import com.renvoro.enterprise.receivers.StartJobServiceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import standin.ManagementServer;

/** J21: boot schedules the ANS and metrics jobs; the metrics job's telemetry reaches its endpoint. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    /** The telemetry a request carries, which the channel sends gzipped. */
    private static String sent(ManagementServer.Request request) {
        // This throws IOException when the body is not gzip data. It is wrapped as unchecked so
        // that sent can be called inside waitFor's supplier and a stream predicate, neither of
        // which may throw checked exceptions.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(request.body))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void bootSchedulesJobsAndTelemetryIsSent() throws Exception {
        ManagementServer server = Host.server();
        Application app = RuntimeEnvironment.getApplication();
        // The explicit component delivers the boot intent to this one receiver only.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, StartJobServiceReceiver.class)));
        // The broadcast is handled on the main looper, so it is idled before the pending jobs are
        // checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(StartJobServiceReceiver.JOB_ID_ANS_WAKEUP));
        assertNotNull(jobs.getPendingJob(StartJobServiceReceiver.JOB_ID_METRICS_BROADCAST));

        // The system runs the metrics job, on a device set up in Germany.
        Locale locale = Locale.getDefault();
        // The locale is switched before the job starts so that whatever the service reads from it
        // at start sees Germany.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The job is started directly, with null parameters, rather than through the
            // scheduler.
            Robolectric.buildService(MetricsJobService.class).create().get().onStartJob(null);
            // Sending happens asynchronously, so the test polls the server's recorded requests
            // instead of asserting at once.
            Host.waitFor("telemetry", () -> !server.requests("/v2/track").isEmpty());
            // It goes under the agent's Europe key.
            assertTrue(sent(server.requests("/v2/track").get(0)).contains("\"iKey\":\"key\""));
        } finally {
            // Restoring the locale in finally undoes the change even when the wait or the
            // assertion fails.
            Locale.setDefault(locale);
        }
        // Items tracked later are sent as well.
        assertTrue(MetricsBroadcaster.getInstance().track(new EventTelemetry("Agent event after start")));
        // anyMatch searches every recorded request, because the later event may arrive in a batch
        // after the first one.
        Host.waitFor("later telemetry", () -> server.requests("/v2/track").stream().anyMatch(r -> sent(r).contains("Agent event after start")));
    }
}
