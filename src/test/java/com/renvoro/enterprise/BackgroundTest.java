/*
 * Sends device-admin and package broadcasts to the agent and checks what follows. The first test
 * walks the compliance cycle: an insufficient password suspends the installed app and asks for a
 * new password, and a sufficient one restores the app. Boot completion then adds an app-launch
 * action to the emptied store, and disabling the admin starts CloseActivity and empties the
 * databases folder. The second test installs an app after enrollment while the password is
 * insufficient and expects camera granted, the app suspended and a launch action stored.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvoro.enterprise.activities.CloseActivity;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.Action;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** J19, J20: device-admin events and newly installed apps, as the platform broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Built per test instance. mAdmin names DeviceOwnerReceiver, so both the policy queries and
     * the admin events target that receiver.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager mDpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName mAdmin = new ComponentName(mApp, DeviceOwnerReceiver.class);

    /**
     * The explicit component sends the broadcast straight to DeviceOwnerReceiver.
     */
    private void adminEvent(String action) {
        mApp.sendBroadcast(new Intent(action).setComponent(mAdmin));
    }

    /**
     * Wraps the checked call so it can be used inside waitFor lambdas. Any exception becomes an
     * AssertionError that fails the test, rather than reading as false.
     */
    private boolean suspended(String packageName) {
        try {
            return mDpm.isPackageSuspended(mAdmin, packageName);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Scans the stored actions for one of the given type; an empty store gives false.
     */
    private static boolean hasAction(int type) {
        for (Action action : APIFactory.getPropertyStore().getActions()) {
            if (action.getType() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adminEventsFollowCompliance() throws Exception {
        Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        Host.installApp("com.example.notes");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(controller.get(), "1002");
            // Runs the queued work once, so enrollment's follow-up jobs finish before the events
            // are sent.
            RecordingJobScheduler.runWork();

            // The shadow fixes the answer to the password-sufficiency query, and the event that
            // follows makes the agent act on it.
            shadowOf(mDpm).setActivePasswordSufficient(false);
            adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
            Host.waitFor("apps suspended", () -> suspended("com.example.notes"));
            Host.started("new password asked", Host.action(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));

            shadowOf(mDpm).setActivePasswordSufficient(true);
            adminEvent(DeviceOwnerReceiver.ACTION_PASSWORD_REQUIREMENTS_CHANGED);
            Host.waitFor("apps restored", () -> !suspended("com.example.notes"));

            // With the store emptied first, any INVOKE_APP action found next came from the boot
            // event and was not left over from enrollment.
            APIFactory.getPropertyStore().getActions().forEach(APIFactory.getPropertyStore()::delete);
            adminEvent(Intent.ACTION_BOOT_COMPLETED);
            Host.waitFor("launch-at-reboot action", () -> hasAction(Action.ACTION_TYPE_INVOKE_APP));

            // The file name does not matter: the parent of any database path is the databases
            // folder. It is captured before the admin is disabled.
            File databases = mApp.getDatabasePath("x").getParentFile();
            adminEvent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
            Host.started("agent closed", Host.component("com.renvoro.enterprise/" + CloseActivity.class.getName()));
            // Zero entries means every file in the databases folder was removed once the admin was
            // disabled.
            assertEquals(0, databases.list().length);
        }
    }

    @Test
    public void newAppGetsItsPolicy() throws Exception {
        Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(controller.get(), "1002");
            RecordingJobScheduler.runWork();
            // The same emptying as above, so the launch action can only come from the install
            // broadcast.
            APIFactory.getPropertyStore().getActions().forEach(APIFactory.getPropertyStore()::delete);
            // The password is made insufficient before the install, so the new app is expected to
            // arrive suspended.
            shadowOf(mDpm).setActivePasswordSufficient(false);

            Host.installApp("com.example.notes");
            // The package: data URI carries the new package's name, the form in which
            // ACTION_PACKAGE_ADDED names the package.
            mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
            // Polls until the device owner reports CAMERA as granted to the new app.
            Host.waitFor("permission granted", () -> mDpm.getPermissionGrantState(mAdmin, "com.example.notes",
                    android.Manifest.permission.CAMERA) == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            Host.waitFor("suspended while not compliant", () -> suspended("com.example.notes"));
            Host.waitFor("launch-on-install action", () -> hasAction(Action.ACTION_TYPE_INVOKE_APP));
        }
    }
}
