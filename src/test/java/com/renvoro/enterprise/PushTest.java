/*
 * Sends commands to the agent as Firebase data messages and checks that each one takes effect on
 * the device. push() builds a data message, hands it to a newly created messaging service and
 * drains the main looper. The single test enrolls a device-owner device, then pushes its commands
 * in a fixed order and checks each result against the platform shadows, the job recorder, the
 * activity's views and the management server. The order is needed: every command runs on an
 * enrolled device, and WIPE comes after UNENROLL has already run and has shown the agent again.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.google.FirebaseListenerService;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import standin.ManagementServer;

/** J11, J12: commands pushed through Firebase run their processors; the device log reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The platform's part: a data message from the cloud handed to the agent's messaging service. */
    private static void push(String command, String argument) {
        // "from" and "messageType" fill the envelope that RemoteMessage reads, and "command" and
        // "argument" are the data keys the agent receives.
        Bundle message = new Bundle();
        message.putString("from", "100200300");
        message.putString("messageType", "FCM");
        message.putString("command", command);
        // With no argument the key is left out entirely, so the agent gets no "argument" entry
        // rather than an empty one.
        if (argument != null) {
            message.putString("argument", argument);
        }
        // Each push gets a new service instance, and create() runs its onCreate before the message
        // is delivered.
        FirebaseListenerService service = Robolectric.buildService(FirebaseListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        // Idling runs whatever the service posted to the main thread, so the checks right after a
        // push already see its effect; work on other threads is awaited separately with
        // Host.waitFor.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pushedCommandsRunOnTheDevice() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        // The reboot counter is static, so it is reset here to make the later check for exactly
        // one reboot count only this test's push.
        RebootingDevicePolicyManager.sReboots = 0;
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.enroll(activity, "1002");
            // Runs the work that enrollment enqueued and empties the queue, so the SYNC_ALL check
            // below counts only the work that push adds.
            RecordingJobScheduler.runWork();

            push("SYNC_ALL", null);
            assertEquals(1, RecordingJobScheduler.runWork());
            push("LOCK", null);
            assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
            // A nonzero minimum length is set so the UNLOCK check can see it cleared to 0.
            dpm.setPasswordMinimumLength(admin, 6);
            push("UNLOCK", null);
            assertEquals(0, dpm.getPasswordMinimumLength(admin));
            // The wake lock the unlock takes ends by itself.
            PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
            // Moves the main looper a minute ahead so the timed release can run; the test expects
            // the lock released by then.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertFalse(wake.isHeld());
            // The argument is Base64 of two parts split by ';', and the dialog check looks only
            // for the text after the semicolon.
            push("MESSAGE", Base64.encodeToString("Maintenance;Back at noon".getBytes(), Base64.NO_WRAP));
            Host.waitFor("message dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Back at noon"));
            // In the background a message becomes a notification.
            controller.pause().stop();
            // Lets the pause and stop settle before the next push, so the message arrives while
            // the screen is in the background.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            push("MESSAGE", Base64.encodeToString("Update;Install tonight".getBytes(), Base64.NO_WRAP));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Exactly one notification: the earlier message became a dialog, not a notification.
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
            controller.start().resume();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            push("REQUESTLOGS", null);
            // The upload is asynchronous, so the server's recorded requests are polled until one
            // arrives.
            Host.waitFor("log upload", () -> !server.requests("/wam2/devicelog/upload/").isEmpty());
            ManagementServer.Request upload = server.requests("/wam2/devicelog/upload/").get(0);
            // Basic authentication from enrollment id 1002 and password "secret", i.e. Base64 of
            // "1002:secret".
            assertEquals("Basic " + Base64.encodeToString("1002:secret".getBytes(), Base64.NO_WRAP),
                    upload.headers.get("Authorization").get(0));
            // The stored file's name is the last path segment; for example, a path "a/b/c" gives
            // "c".
            String zip = upload.path.substring(upload.path.lastIndexOf('/') + 1);
            Host.waitFor("stored log", () -> server.upload(zip) != null);
            try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(server.upload(zip)))) {
                assertTrue(entries.getNextEntry() != null);
                // The first entry must hold logcat text, which starts its main buffer with a
                // "beginning of main" line.
                assertTrue(new String(entries.readAllBytes()).contains("beginning of main"));
            }
            push("REBOOT", null);
            assertEquals(1, RebootingDevicePolicyManager.sReboots);
            TextView footer = activity.findViewById(R.id.footer_status);
            push("COSUDISABLE", null);
            assertTrue(footer.getText().toString().contains(activity.getString(R.string.status_cosu_disabled_remote)));
            push("COSUENABLE", null);
            assertTrue(footer.getText().toString().contains(activity.getString(R.string.status_cosu_enabled_remote)));
            assertTrue(RenvoroAgent.getInstance().isLockTaskNeedsEnabled());
            // An unknown command must change nothing, so the device is still enrolled afterwards.
            push("NO_SUCH_COMMAND", null);
            assertTrue(DeviceAPI.isEnrolled());
            push("UNENROLL", null);
            assertFalse(DeviceAPI.isEnrolled());
            // Unenrolling brings the agent's main screen back up.
            Host.started("agent shown again", Host.component("com.renvoro.enterprise/" + MainActivity.class.getName()));

            // The path of "x" is used only to find the databases directory; the file itself need
            // not exist.
            File database = app.getDatabasePath("x").getParentFile();
            assertTrue(database.list().length > 0);
            // WIPE, with argument "2", is expected to call wipeData exactly once and to empty the
            // databases directory.
            push("WIPE", "2");
            assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
            assertEquals(0, database.list().length);
        }
    }
}
