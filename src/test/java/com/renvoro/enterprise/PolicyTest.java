/*
 * Enrolls a device owner with id "1002" and checks each served policy type through
 * DevicePolicyManager, UserManager, WifiManager, the file system and the property store, including
 * a success status per property. Two further tests edit the server's JSON policy data in place
 * between syncs. A sync is triggered by SyncProcessor.processMessage(null) followed by
 * RecordingJobScheduler.runWork. These tests check that dropping the software policy resets an app
 * permission, and that changed values replace earlier ones. Because the edits change the server's
 * shared data object, each editing test restores that data in a finally block.
 */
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
import com.google.gson.JsonObject;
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
        // Host.server must run before the certificate install, because it clears the CA store.
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        Context app = RuntimeEnvironment.getApplication();
        // The notes app is installed before enrolling so the software policy's CAMERA grant has a
        // package to act on.
        Host.installApp("com.example.notes");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.enroll(activity, "1002");
            RecordingJobScheduler.runWork();
            // Idling after runWork applies any results the work handed to the main thread before
            // the direct assertions read platform state.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
            // AE Passcodes
            assertEquals(6, dpm.getPasswordMinimumLength(admin));
            // AE Restrictions: allowing safe boot clears its restriction, USB debugging stays barred
            UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
            // The safe-boot restriction is expected to be absent, while the debugging restriction
            // is expected to be present.
            assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT));
            assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
            // The restrictions policy supplies the admin override password; the kiosk test also
            // leaves lock task with "admin123".
            assertTrue(RestrictionsPolicyHandler.authenticateAdminOverridePassword("admin123"));
            assertFalse(RestrictionsPolicyHandler.authenticateAdminOverridePassword("wrong"));
            // AE WiFi with its proxy
            WifiConfiguration wifi = standInWifi(app);
            assertNotNull(wifi);
            // The proxy is read from the stored network configuration, so the WiFi lookup must
            // have found it.
            assertEquals("proxy.example.test", wifi.getHttpProxy().getHost());
            // AE File, fetched with the file store's bearer token on the handler's own thread,
            // which marks its local path a success once the file is written
            File file = new File(Environment.getExternalStorageDirectory(), "docs/welcome.txt");
            // The expected text is taken from the server's "files" map under the same path it
            // serves, so it is not repeated here.
            String welcome = server.data().getAsJsonObject("files").get("/files/welcome.txt").getAsString();
            // Both conditions are polled because the download runs on another thread; text returns
            // "" until the file exists, so the loop keeps waiting.
            Host.waitFor("downloaded file", () -> text(file).equals(welcome) && EnforcedPolicy.STATUS_SUCCESS.equals(APIFactory
                    .getPropertyStore().getEnforcedPolicies("AE File").get(0).getProperty("policy.file.local.path").mStatus));
            // Android System Update
            assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());
            // AE Software runtime permissions, granted on the handler's own thread
            Host.waitFor("permission granted", () -> dpm.getPermissionGrantState(admin, "com.example.notes",
                    Manifest.permission.CAMERA) == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            // AE Customization, shown in the shell's footer
            assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_footer).getVisibility());
            // The footer text is compared after the sync and the looper idle, once the
            // customization has reached the running activity.
            assertEquals("Managed by Renvoro", ((TextView) activity.findViewById(R.id.custom_footer_text_1)).getText().toString());
            // Each enforced property's status is recorded
            String[][] recorded = {{"AE Passcodes", "policy.passcode.minlength"}, {"AE Restrictions", "policy.app.restriction.allowSafeBoot"},
                    {"AE WiFi", "policy.wifi.ssid"}, {"AE File", "policy.file.local.path"}, {"Android System Update", "policy.sup.policy.type"},
                    {"AE Customization", "policy.customization.footer.text.base64"}, {"AE Software", "policy.software.application.afe.productid"}};
            // Each row pairs a policy type with one of its properties. Using the type as the
            // assertion message names the failing type, and get(0) reads the first enforced record
            // of that type.
            for (String[] type : recorded) {
                EnforcedPolicy enforced = APIFactory.getPropertyStore().getEnforcedPolicies(type[0]).get(0);
                assertEquals(type[0], EnforcedPolicy.STATUS_SUCCESS, enforced.getProperty(type[1]).mStatus);
            }
        }
    }

    /**
     * Depends on the software policy being the last entry in the served array; it is removed by
     * taking that last element.
     */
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
        // The element object is kept so that finally can put the same entry back.
        JsonElement software = policies.get(policies.size() - 1);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(controller.get(), "1002");
            RecordingJobScheduler.runWork();
            // The grant must be in place before the policy is withdrawn; otherwise a DEFAULT state
            // later would prove nothing.
            Host.waitFor("permission granted", () -> dpm.getPermissionGrantState(admin, "com.example.notes",
                    Manifest.permission.CAMERA) == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

            // The server no longer assigns the app's policy.
            policies.remove(software);
            // This sync is triggered by hand with no message. The work it queues only runs on the
            // next runWork.
            new SyncProcessor().processMessage(null);
            RecordingJobScheduler.runWork();
            Host.waitFor("permission back to default", () -> dpm.getPermissionGrantState(admin, "com.example.notes",
                    Manifest.permission.CAMERA) == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
        } finally {
            // add appends to the end, and the software entry was last, so the original order is
            // restored.
            policies.add(software);
        }
    }

    /** The file's text, or "" while it cannot be read. */
    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The network the AE WiFi policy stored on the device, or null. */
    private static WifiConfiguration standInWifi(Context app) {
        // Starts as null, so the helper returns null when no configured network matches.
        WifiConfiguration wifi = null;
        for (WifiConfiguration configured : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            // WifiConfiguration stores SSIDs wrapped in double quotes, hence the quoted literal.
            // If several networks match, the last one wins.
            wifi = "\"Standin-WiFi\"".equals(configured.SSID) ? configured : wifi;
        }
        return wifi;
    }

    /** Sets a property of the served policy with this description, adding it when missing. */
    private static void serve(JsonArray policies, String description, String name, String value) {
        // Policies are matched by their "description" field. If none matches, nothing changes.
        for (JsonElement policy : policies) {
            JsonObject served = policy.getAsJsonObject();
            if (served.get("description").getAsString().equals(description)) {
                for (JsonElement property : served.getAsJsonArray("properties")) {
                    if (property.getAsJsonObject().get("name").getAsString().equals(name)) {
                        // An existing property is overwritten in place and the method returns at
                        // once.
                        property.getAsJsonObject().addProperty("value", value);
                        return;
                    }
                }
                // Reached only when the matching policy lacks the property. The loop then moves
                // on, so any other policy with the same description also receives the property.
                JsonObject property = new JsonObject();
                property.addProperty("name", name);
                property.addProperty("value", value);
                served.getAsJsonArray("properties").add(property);
            }
        }
    }

    /**
     * Checks that edited values replace the ones enforced at enrollment, that invalid freeze dates
     * are marked as such, and that a file which fails to fetch is fetched on a later sync.
     */
    @Test
    public void changedPoliciesAreEnforcedOverTheEarlierOnes() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
        JsonArray policies = server.data().getAsJsonArray("policies");
        // Deep copies are taken before any edit so that finally can restore the exact served
        // content.
        JsonArray served = policies.deepCopy();
        JsonObject files = server.data().getAsJsonObject("files");
        JsonObject servedFiles = files.deepCopy();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.enroll(controller.get(), "1002");
            RecordingJobScheduler.runWork();

            // The WiFi network turns open; the passcode policy becomes a legacy one with device and
            // profile history lengths; updates are postponed over two freeze windows, the second
            // of which names no real day.
            serve(policies, "AE WiFi", "policy.wifi.security", "None");
            serve(policies, "AE Passcodes", "policy.passcode.pinhistory", "5");
            serve(policies, "AE Passcodes", "policy.passcode.profile.pinhistory", "3");
            // The description is renamed only after the serve calls, because serve looks policies
            // up by "AE Passcodes".
            for (JsonElement policy : policies) {
                if (policy.getAsJsonObject().get("description").getAsString().equals("AE Passcodes")) {
                    policy.getAsJsonObject().addProperty("description", "Passcode Policy");
                }
            }
            serve(policies, "Android System Update", "policy.sup.policy.type", "postponed");
            serve(policies, "Android System Update", "policy.sup.freeze.window.count", "2");
            serve(policies, "Android System Update", "policy.sup.freeze.window.0.start.mmdd", "1201");
            serve(policies, "Android System Update", "policy.sup.freeze.window.0.end.mmdd", "1210");
            // Month 13 does not exist, so this window's start is expected to be rejected while
            // window 0 still applies.
            serve(policies, "Android System Update", "policy.sup.freeze.window.1.start.mmdd", "1340");
            serve(policies, "Android System Update", "policy.sup.freeze.window.1.end.mmdd", "1231");
            // One sync carries all the edits at once.
            new SyncProcessor().processMessage(null);
            RecordingJobScheduler.runWork();

            WifiConfiguration wifi = standInWifi(app);
            // An open network must not keep the WPA_PSK key management from its earlier secured
            // setup.
            assertFalse(wifi.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
            // The longer history is the stricter one.
            assertEquals(5, dpm.getPasswordHistoryLength(admin));
            assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, dpm.getSystemUpdatePolicy().getPolicyType());
            // Two windows were served and one is invalid, so exactly one freeze period is
            // expected.
            assertEquals(1, dpm.getSystemUpdatePolicy().getFreezePeriods().size());
            EnforcedPolicy updates = APIFactory.getPropertyStore().getEnforcedPolicies("Android System Update").get(0);
            // Only the bad window's property is marked invalid, not the whole update policy.
            assertEquals(EnforcedPolicy.STATUS_FAILED_INVALID_VALUE, updates.getProperty("policy.sup.freeze.window.1.start.mmdd").mStatus);

            // An updated file that cannot be fetched yet is fetched on a later sync.
            serve(policies, "AE File", "policy.file.upload.time", "2026-12-15T10:00:00");
            files.remove("/files/welcome.txt");
            // The request count is taken before the sync so that only the new attempts are
            // counted.
            int fetches = server.requests("/files/welcome.txt").size();
            new SyncProcessor().processMessage(null);
            RecordingJobScheduler.runWork();
            // The wait requires exactly three new fetches. If more than three arrive before a
            // check, the equality never holds and the wait times out.
            Host.waitFor("three failed fetches", () -> server.requests("/files/welcome.txt").size() == fetches + 3);
            // With the file served again, the next sync is expected to fetch and write the new
            // text.
            files.addProperty("/files/welcome.txt", "Updated welcome text");
            new SyncProcessor().processMessage(null);
            RecordingJobScheduler.runWork();
            File file = new File(Environment.getExternalStorageDirectory(), "docs/welcome.txt");
            Host.waitFor("updated file", () -> text(file).equals("Updated welcome text"));
        } finally {
            // The array is emptied and refilled in place rather than replaced, because the local
            // variable and the server data refer to the same object.
            while (policies.size() > 0) {
                policies.remove(0);
            }
            policies.addAll(served);
            // The files object was itself edited, so the whole entry is replaced with the copy
            // taken before the test.
            server.data().add("files", servedFiles);
        }
    }
}
