/*
 * Checks that the periodic task worker runs each stored action. After enrollment and one round of
 * queued jobs, the test expects three stored actions and one unique periodic work entry. It then
 * calls TaskManagementWorker three times and checks that every run succeeds and the store ends up
 * empty. Finally it confirms each action's effect: a sync job ran, the installed app's launcher
 * started, and the device policy manager counted one reboot.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.workers.TaskManagementWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** J10: the periodic task worker runs the stored actions: resync, launch an app, reboot. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {

    /** What WorkManager does when the periodic work is due. */
    private static ListenableWorker.Result runTaskWorker(Context app) {
        // A new single-thread executor serves as both the background executor and the task
        // executor, so the worker's internal steps run off the test thread.
        Executor executor = Executors.newSingleThreadExecutor();
        // The parameters model one due run: a random work id, no input data, no tags, run attempt
        // 0, and no progress or foreground updater.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, executor, new WorkManagerTaskExecutor(executor),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // doWork is called synchronously, so each call's result belongs to that run alone, and
        // WorkManager's own scheduling is bypassed.
        return new TaskManagementWorker(app, parameters).doWork();
    }

    @Test
    public void storedActionsRunInTurn() throws Exception {
        Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        // The reboot count is static, so it is reset before enrollment to make the final count of
        // 1 belong to this test.
        RebootingDevicePolicyManager.sReboots = 0;
        Application app = RuntimeEnvironment.getApplication();
        // Installed before enrollment so the launch action's target exists when the worker reaches
        // it.
        Host.installApp("com.example.notes");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(controller.get(), "1002");
            // Running the queued jobs once is what stores the three actions counted on the next
            // line.
            RecordingJobScheduler.runWork();
            assertEquals(3, APIFactory.getPropertyStore().getActions().size());
            List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TaskManagementWorker.WORK_NAME).get();
            // A single entry under the unique name shows that the periodic work was registered
            // once, not repeatedly.
            assertEquals(1, scheduled.size());

            // One run per stored action. Every run must report success, and afterwards no action
            // may remain in the store.
            for (int run = 0; run < 3; run++) {
                assertEquals(ListenableWorker.Result.success(), runTaskWorker(app));
            }
            assertTrue(APIFactory.getPropertyStore().getActions().isEmpty());
            // resync: a sync was enqueued and runs
            assertEquals(1, RecordingJobScheduler.runWork());
            // launch: the app's launcher activity was started
            Host.started("app launched", Host.component("com.example.notes/"));
            // reboot: the device owner asked the platform to reboot
            assertEquals(1, RebootingDevicePolicyManager.sReboots);
        }
    }
}
