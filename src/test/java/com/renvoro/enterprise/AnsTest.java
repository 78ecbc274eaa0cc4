package com.renvoro.enterprise;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.ans.ANSSocketSerialExecutor;
import com.renvoro.enterprise.ans.ANSSocketThreadItemRunnable;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.service.ANSJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ManagementServer;

/** J13: the ANS socket identifies, acks and runs the server's notes, answers pulse checks, reconnects on screen and network. */
@RunWith(RobolectricTestRunner.class)
public class AnsTest {

    private static int notes(ManagementServer server, String fun) {
        int count = 0;
        for (ManagementServer.Request request : server.requests("ans")) {
            count += request.text().contains("<fun>" + fun + "</fun>") ? 1 : 0;
        }
        return count;
    }

    /** The executor's running connection task, which it keeps to itself. */
    private static ANSSocketThreadItemRunnable activeTask() throws Exception {
        Field active = ANSSocketSerialExecutor.class.getDeclaredField("active");
        active.setAccessible(true);
        return (ANSSocketThreadItemRunnable) active.get(APIFactory.getANSSocketSerialExecutor());
    }

    /** The connection's reader waits for the connection's lock to write an ack. */
    private static boolean readerWaitsToAck() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
                    && thread.getValue()[0].getMethodName().equals("writeBytes")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ansConnectionRunsNotesAndAnswersPulseChecks() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        Application app = RuntimeEnvironment.getApplication();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(controller.get(), "1002");
            String uuid = DeviceAPI.getDeviceId();
            Host.waitFor("ANS identification", () -> server.ansConnected(uuid));

            assertTrue(server.pushNote(uuid, 2, Collections.emptyMap()));
            KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
            Host.waitFor("lock from the note", keyguard::isKeyguardLocked);
            Host.waitFor("ack of the note", () -> notes(server, "2") > 0);

            // The pulse check runs on the agent's single thread; it ends once the heartbeat answer comes.
            ANSJobService job = Robolectric.buildService(ANSJobService.class).create().get();
            assertTrue(job.onStartJob(null));
            AtomicBoolean pulseDone = new AtomicBoolean();
            APIFactory.getSingleThreadExecutor().execute(() -> pulseDone.set(true));
            Host.waitFor("pulse check", pulseDone::get);
            assertTrue(notes(server, "9000") > 0);
            assertTrue(shadowOf(job).getIsJobFinished());

            // Closed from another thread while the reader waits to ack a note, so the reader finds
            // the socket already cleared: the ended connection is idle, and the screen coming on
            // makes the registered receiver reconnect.
            int identifications = notes(server, "0");
            ANSSocketThreadItemRunnable task = activeTask();
            synchronized (task.getThread()) {
                assertTrue(server.pushNote(uuid, 8, Collections.emptyMap()));
                Host.waitFor("reader at the ack", AnsTest::readerWaitsToAck);
                APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
            }
            Host.waitFor("connection ended", task::isFinished);
            assertNotEquals(5, APIFactory.getANSSocketSerialExecutor().getStatus());
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            Host.waitFor("reconnection", () -> notes(server, "0") > identifications);

            // Dropped, then the network comes back: the connectivity receiver reconnects.
            int afterScreen = notes(server, "0");
            APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.waitFor("reconnection on network", () -> notes(server, "0") > afterScreen);
        }
    }
}
