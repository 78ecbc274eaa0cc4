/*
 * Checks which screen the agent opens at start for each management role. As device owner but not
 * enrolled, it shows the enrollment screen, and the drawer's home button opens a menu with its
 * items shown, hidden or disabled as the test expects. As neither owner, it either asks the
 * platform to provision the device or starts the work-profile setup, depending on whether the
 * device is already provisioned. MarkedDevice is an application subclass that puts a marker file
 * into shared Downloads before the agent starts, to check the ANS socket's certificate mode.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import java.io.File;
import java.time.Duration;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;


import com.google.android.material.navigation.NavigationView;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.activities.SetupManagementActivity;
import com.renvoro.enterprise.fragments.EnrollmentFragment;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J1: the agent starts on the screen its management role calls for. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void deviceOwnerNotEnrolledShowsEnrollmentAndDrawer() throws Exception {
        // The application under test must be the agent's class or one of its subclasses.
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenvoroAgent);
        Host.makeDeviceOwner();

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Host.shown(activity) instanceof EnrollmentFragment);
            assertNotNull(activity.findViewById(R.id.btn_enroll));

            // Pressing the home button starts the drawer sliding open.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            // Nothing draws frames here: the slide runs as the frames' computeScroll would run it.
            for (int frame = 0; frame < 50; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                drawer.computeScroll();
            }
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            assertTrue(menu.findItem(R.id.nav_settings).isVisible());
            // Before enrollment the status item is disabled and the launchpad item is hidden,
            // while settings stays visible.
            assertFalse(menu.findItem(R.id.nav_status).isEnabled());
            assertFalse(menu.findItem(R.id.nav_launchpad).isVisible());
        }
    }

    @Test
    public void neitherOwnerProvisionsOrSetsUpTheProfile() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "ProvisionActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(provisioning);
        IntentFilter provisionDevice = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        provisionDevice.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a provisioning activity for the managed-device action, with CATEGORY_DEFAULT
        // so that an implicit intent resolves to it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(provisioning, provisionDevice);

        // A device not set up yet: the platform provisions the agent as device owner.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // No device owner is set in this test, so an unprovisioned device leads to the
            // managed-device provisioning request.
            Intent provision = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, provision.getAction());
            assertEquals(new ComponentName(app, DeviceOwnerReceiver.class),
                    provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        }
        // A device in use: the work-profile setup.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // A provisioned device with no owner goes to the work-profile setup activity instead.
            assertEquals(SetupManagementActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A device where some app has put the ANS marker file into the shared Downloads folder. */
    public static class MarkedDevice extends TestRenvoroAgent {
        @Override
        public void onCreate() {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            try {
                // The directory is created only when it is missing, and createNewFile fails the
                // assert if ans.apk already exists, so the marker is always fresh.
                assertTrue(downloads.isDirectory() || downloads.mkdirs());
                assertTrue(new File(downloads, "ans.apk").createNewFile());
            } catch (java.io.IOException e) {
                // onCreate cannot throw checked exceptions, so the IOException is wrapped.
                throw new IllegalStateException(e);
            }
            // The marker is created before super.onCreate so that the agent's startup already sees
            // it.
            super.onCreate();
        }
    }

    @Test
    @Config(application = MarkedDevice.class)
    public void markerInSharedDownloadsLeavesAnsCertificateChecksOn() {
        // With the marker present, the ANS socket executor is expected to keep its insecure mode
        // off.
        assertFalse(APIFactory.getANSSocketSerialExecutor().getSSLInsecureMode());
    }
}
