package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.UserManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.messaging.SyncProcessor;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import standin.ManagementServer;

/** J9: each policy type the stand-in serves is enforced through the platform and its status kept. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    @Test
    public void everyServedPolicyTypeIsEnforced() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        Context app = RuntimeEnvironment.getApplication();
        Host.installApp("com.example.notes");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.enroll(activity, "1002");
            RecordingJobScheduler.runWork();
            shadowOf(android.os.Looper.getMainLooper()).idle();

            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
            // AE Passcodes
            assertEquals(6, dpm.getPasswordMinimumLength(admin));
            // AE Restrictions: allowing safe boot clears its restriction, USB debugging stays barred
            UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
            assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT));
            assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
            assertTrue(RestrictionsPolicyHandler.authenticateAdminOverridePassword("admin123"));
            assertFalse(RestrictionsPolicyHandler.authenticateAdminOverridePassword("wrong"));
            // AE WiFi with its proxy
            WifiConfiguration wifi = null;
            for (WifiConfiguration configured : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
                wifi = "\"Standin-WiFi\"".equals(configured.SSID) ? configured : wifi;
            }
            assertNotNull(wifi);
            assertEquals("proxy.example.test", wifi.getHttpProxy().getHost());
            // AE File, fetched with the file store's bearer token
            File file = new File(Environment.getExternalStorageDirectory(), "docs/welcome.txt");
            assertEquals(server.data().getAsJsonObject("files").get("/files/welcome.txt").getAsString(),
                    new String(Files.readAllBytes(file.toPath())));
            // Android System Update
            assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());
            // AE Software runtime permissions
            assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                    dpm.getPermissionGrantState(admin, "com.example.notes", Manifest.permission.CAMERA));
            // AE Customization, shown in the shell's footer
            assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_footer).getVisibility());
            assertEquals("Managed by Renvoro", ((TextView) activity.findViewById(R.id.custom_footer_text_1)).getText().toString());
            // Each enforced property's status is recorded
            String[][] recorded = {{"AE Passcodes", "policy.passcode.minlength"}, {"AE Restrictions", "policy.app.restriction.allowSafeBoot"},
                    {"AE WiFi", "policy.wifi.ssid"}, {"AE File", "policy.file.local.path"}, {"Android System Update", "policy.sup.policy.type"},
                    {"AE Customization", "policy.customization.footer.text.base64"}, {"AE Software", "policy.software.application.afe.productid"}};
            for (String[] type : recorded) {
                EnforcedPolicy enforced = APIFactory.getPropertyStore().getEnforcedPolicies(type[0]).get(0);
                assertEquals(type[0], EnforcedPolicy.STATUS_SUCCESS, enforced.getProperty(type[1]).mStatus);
            }
        }
    }

    @Test
    public void appThatLosesItsPolicyGetsDefaultPermissions() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        Host.installApp("com.example.notes");
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
        JsonArray policies = server.data().getAsJsonArray("policies");
        JsonElement software = policies.get(policies.size() - 1);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(controller.get(), "1002");
            RecordingJobScheduler.runWork();
            assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                    dpm.getPermissionGrantState(admin, "com.example.notes", Manifest.permission.CAMERA));

            // The server no longer assigns the app's policy.
            policies.remove(software);
            new SyncProcessor().processMessage(null);
            RecordingJobScheduler.runWork();
            Host.waitFor("permission back to default", () -> dpm.getPermissionGrantState(admin, "com.example.notes",
                    Manifest.permission.CAMERA) == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
        } finally {
            policies.add(software);
        }
    }
}
