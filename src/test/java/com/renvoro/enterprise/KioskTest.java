/*
 * Runs the kiosk flow end to end under Robolectric. The server is reset and its certificate
 * installed, the agent is made device owner, one launchable app is installed, and the device is
 * marked as having a compliant passcode. Enrolling through MainActivity with id "1003" and running
 * the queued work should make the agent start CosuActivity. That captured intent then builds the
 * kiosk, which must enter locked lock-task mode, list and launch the installed app from its
 * launchpad, and end lock task only after the correct admin password.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renvoro.enterprise.activities.CosuActivity;
import com.renvoro.enterprise.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16: the kiosk: lock task, the launchpad of allowed apps, the toggle with the admin password. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    @Test
    public void kioskLaunchesAllowedAppsAndLeavesWithThePassword() throws Exception {
        // Host.server must come first because it clears the CA store and the recorded jobs;
        // calling it after the certificate install would undo that install.
        Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        // The app requests CAMERA and has a MAIN/LAUNCHER filter, so the launchpad has an entry to
        // show.
        Host.installApp("com.example.notes");
        Application app = RuntimeEnvironment.getApplication();
        // The user's passcode meets the policy: the launchpad offers apps only on a compliant device.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActivePasswordSufficient(true);
        Intent kiosk;
        // Only the captured kiosk intent outlives this block; the MainActivity controller is
        // closed before the kiosk activity is built.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(main.get(), "1003");
            // The kiosk start is only looked for after the work that enrollment queued has run.
            RecordingJobScheduler.runWork();
            // Host.started takes started activities off the queue until one's component starts
            // with the agent package and CosuActivity's class name, dropping any others it passes.
            kiosk = Host.started("kiosk", Host.component("com.renvoro.enterprise/" + CosuActivity.class.getName()));
        }
        try (ActivityController<CosuActivity> controller = Robolectric.buildActivity(CosuActivity.class, kiosk).setup()) {
            CosuActivity activity = controller.get();
            ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            // waitFor idles the main looper every 20 ms, for up to 30 s, until the state reads
            // locked.
            Host.waitFor("lock task", () -> activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED);

            Host.drawer(activity, R.id.nav_launchpad);
            RecyclerView apps = activity.findViewById(R.id.apps_view);
            Host.waitFor("launchpad", () -> apps.getAdapter() != null && apps.getAdapter().getItemCount() > 0);
            // A RecyclerView has no child views until it is measured and laid out; without the
            // 480x800 bounds, getChildAt(0) would return null.
            apps.measure(0, 0);
            apps.layout(0, 0, 480, 800);
            apps.getChildAt(0).performClick();
            // The only app installed in this test is the notes package, so the first launchpad row
            // is expected to launch it.
            Host.started("allowed app", Host.component("com.example.notes/"));

            // Leaving the kiosk takes the administrator's password.
            for (String password : new String[]{"wrong", "admin123"}) {
                // The drawer is reopened on each pass so each password gets a fresh prompt, and
                // "wrong" is tried before the right one.
                Host.drawer(activity, R.id.nav_toggle_cosu);
                AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) prompt.findViewById(R.id.password)).setText(password);
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // For "wrong", the expected value is true, so lock task must still be enabled. For
                // "admin123", the expected value is false, so it must now be temporarily disabled.
                assertEquals(password.equals("wrong"), !RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled());
            }
            // Lock task must actually end, not only be flagged as disabled.
            Host.waitFor("lock task ended", () -> activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE);
        }
    }
}
