/*
 * Exercises enrollment end to end through MainActivity's fragments against a ManagementServer from
 * Host, checking both the screens and what the server recorded. The cases cover the normal path
 * through the EULA, a missing password, a declined EULA and a wrong password. They also cover
 * filling the form by DNS lookup and by a scanned code, and installing or rejecting an untrusted
 * server certificate. Further cases handle an address that includes its enrollment path with
 * client-identity calls afterwards, and enrollment from provisioning extras alone. The two
 * certificate tests skip installing the server certificate so the install prompt appears.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.security.KeyChain;
import android.view.View;
import android.widget.TextView;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.fragments.EnrollmentFragment;
import com.renvoro.enterprise.fragments.EulaFragment;
import com.renvoro.enterprise.fragments.StatusFragment;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AndroidCAStore;
import standin.ManagementServer;

/** J3-J7: enrollment from the agent's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    @Test
    public void avalancheEnrollmentAcceptsEulaAndReachesStatus() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // The enrollment screen shows after setup returns, so it is awaited before typing.
            Host.waitFor("enrollment screen", () -> Host.shown(activity) instanceof EnrollmentFragment);
            Host.type(activity, "1001", "secret", "localhost");
            Host.waitFor("EULA screen", () -> Host.shown(activity) instanceof EulaFragment);
            activity.findViewById(R.id.btn_accept).performClick();
            Host.waitFor("status screen", () -> Host.shown(activity) instanceof StatusFragment);
            assertTrue(DeviceAPI.isEnrolled());
            // The server's device map is keyed by the agent's device id, and its value is the
            // enrollment id that enrolled.
            assertEquals("1001", server.devices().get(DeviceAPI.getDeviceId()));
            // The attention banner must stay hidden once enrollment is complete.
            assertEquals(View.GONE, activity.findViewById(R.id.txtAttention).getVisibility());
            // The first request to the enterprise enroll path holds the body the agent sent. The
            // test checks that deviceMode is dom and that a macAddress field is present.
            JsonObject request = server.requests("/wam2/enroll/enterprise").get(0).json();
            assertEquals("dom", request.get("deviceMode").getAsString());
            assertTrue(request.has("macAddress"));
        }
    }

    @Test
    public void declineAndInputErrorsLeaveTheDeviceUnenrolled() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.waitFor("enrollment screen", () -> Host.shown(activity) instanceof EnrollmentFragment);
            // An empty password must produce a dialog whose message is the missing-password
            // string.
            Host.type(activity, "1001", "", "localhost");
            Host.waitFor("missing password error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(activity.getString(R.string.enrollment_error_missing_password),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            Host.type(activity, "1001", "secret", "localhost");
            Host.waitFor("EULA screen", () -> Host.shown(activity) instanceof EulaFragment);
            // Declining returns to the enrollment screen, and the next assertion requires the
            // enroll button to be enabled again.
            activity.findViewById(R.id.btn_decline).performClick();
            Host.waitFor("enrollment screen", () -> Host.shown(activity) instanceof EnrollmentFragment);
            assertTrue(activity.findViewById(R.id.btn_enroll).isEnabled());

            // The wrong password for 1002 is rejected. The authentication error appears in the
            // footer, and neither side records an enrollment.
            Host.type(activity, "1002", "wrong", "localhost");
            TextView footer = activity.findViewById(R.id.footer_status);
            String denied = activity.getString(R.string.enrollment_error_authentication);
            Host.waitFor("server's error", () -> footer.getText().toString().contains(denied));
            assertFalse(DeviceAPI.isEnrolled());
            assertTrue(server.devices().isEmpty());
        }
    }

    @Test
    public void scannedCodeAndDnsLookupFillTheForm() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.waitFor("enrollment screen", () -> Host.shown(activity) instanceof EnrollmentFragment);
            EditText id = activity.findViewById(R.id.edit_enrollmentId);
            EditText serverField = activity.findViewById(R.id.edit_server);
            id.setText("admin@example.test");
            // A moment in another app keeps what was typed.
            controller.pause().stop().restart().resume();
            assertEquals("admin@example.test", id.getText().toString());
            id.getOnFocusChangeListener().onFocusChange(id, false);
            Host.waitFor("server from DNS", () -> serverField.getText().toString().equals("https://127.0.0.1"));

            // The scanner's part, done by the host: its result goes back to the fragment that asked.
            activity.findViewById(R.id.btn_scan_to_enroll).performClick();
            // Takes the scan request the button started, so the reply below is matched to that
            // request.
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            // A code that is plain text holds no enrollment.
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            Host.waitFor("scan error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(activity.getString(R.string.enrollment_scan_error_missing_enrollment_id),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            activity.findViewById(R.id.btn_scan_to_enroll).performClick();
            scan = shadowOf(activity).getNextStartedActivityForResult();
            // A JSON code with enrollId, password and serverFQDN enrolls directly. The wait passes
            // only if the status screen is reached with no EULA in between.
            Intent result = new Intent().putExtra("SCAN_RESULT", "{\"enrollId\":\"1002\",\"password\":\"secret\",\"serverFQDN\":\"localhost\"}")
                    .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
            Host.waitFor("status screen", () -> Host.shown(activity) instanceof StatusFragment);
            assertEquals("1002", server.devices().get(DeviceAPI.getDeviceId()));
        }
    }

    /** Enrolls 1002 with the stand-in, whose certificate the device lacks, up to the prompt to install it. */
    private static AlertDialog installPrompt(MainActivity activity) {
        Host.waitFor("enrollment screen", () -> Host.shown(activity) instanceof EnrollmentFragment);
        Host.type(activity, "1002", "secret", "localhost");
        String prompt = activity.getString(R.string.need_to_install_cert);
        // Matching on the title ensures the wait ends on the install prompt, not on whichever
        // dialog happens to be latest.
        Host.waitFor("install prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && prompt.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void untrustedServerCertificateIsInstalledAndEnrollmentGoesOn() throws Exception {
        ManagementServer server = Host.server();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // The negative button leads to installing the certificate; the positive one, used in
            // the rejection test, leads to the rejection error.
            installPrompt(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // The install screen is started in the background, so each poll takes the next started
            // activity and compares its action with KeyChain's install intent. Any other activity
            // taken this way is discarded.
            Host.waitFor("KeyChain install screen", () -> {
                started[0] = shadowOf(activity).getNextStartedActivityForResult();
                return started[0] != null && KeyChain.createInstallIntent().getAction().equals(started[0].intent.getAction());
            });
            ShadowActivity.IntentForResult install = started[0];
            byte[] certificate = install.intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
            // The bytes handed to KeyChain must equal the server's certificate, and they must have
            // been fetched from server.crt exactly once.
            assertArrayEquals(server.serverCertificate(), certificate);
            assertEquals(1, server.requests("/mdm/wam/server.crt").size());

            // The user installs it on KeyChain's screen and comes back to the agent.
            controller.pause();
            // Adding the certificate to the CA store while the activity is paused is what lets the
            // resumed enrollment trust the server.
            AndroidCAStore.install(certificate);
            // The result is delivered while paused and the activity is then resumed, the order in
            // which a return from another screen arrives.
            shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
            controller.resume();
            Host.waitFor("status screen", () -> Host.shown(activity) instanceof StatusFragment);
            assertEquals("1002", server.devices().get(DeviceAPI.getDeviceId()));
        }
    }

    @Test
    public void rejectedServerCertificateIsReportedOverTheScreen() throws Exception {
        Host.server();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            installPrompt(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the queued UI work, so the failure dialog is the latest
            // one when read.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.enrollment_error_server_cert_rejected), shadowOf(failure).getMessage().toString());
            // Shown in the activity's window, as the platform needs for a dialog.
            assertNotNull(failure.getWindow().getAttributes().token);
        }
    }

    @Test
    public void atlasEnrollmentStoresTheIdentityUsedByLaterCalls() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        // The server is also trusted as the platform would trust it, in addition to the
        // certificate installed above.
        Host.trustServerAsPlatform();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.waitFor("enrollment screen", () -> Host.shown(activity) instanceof EnrollmentFragment);
            // The server's address may name its enrollment path; the other calls go to the server itself.
            Host.type(activity, "2001", "secret", "localhost/mdm/api/v1/enroll/AndroidEnroll");
            Host.waitFor("EULA screen", () -> Host.shown(activity) instanceof EulaFragment);
            activity.findViewById(R.id.btn_accept).performClick();
            Host.waitFor("status screen", () -> Host.shown(activity) instanceof StatusFragment);
            assertEquals("2001", server.devices().get(DeviceAPI.getDeviceId()));
            // After this enrollment the configuration store must hold the server type and a
            // non-empty identity certificate.
            assertEquals("LDMS", APIFactory.getPropertyStore().getConfigurationValue("mdm.server.type"));
            assertFalse(APIFactory.getPropertyStore().getConfigurationValue("identity.certificate.data").isEmpty());

            // The queued jobs make the later calls whose requests are checked below.
            RecordingJobScheduler.runWork();
            List<ManagementServer.Request> properties = server.requests("/mdm/api/v1/properties/AndroidProperties/");
            assertFalse(properties.isEmpty());
            // The first properties request must present a client certificate whose subject
            // contains CN=device-identity.
            assertTrue(properties.get(0).clientCertificate.contains("CN=device-identity"));
            // The enforced Atlas policy's task went back as succeeded, the unknown type's as failed.
            Map<String, Integer> reported = new HashMap<>();
            for (ManagementServer.Request request : server.requests("/mdm/api/v1/policies/AndroidPolicies/")) {
                // Only PUT requests are read as task reports. The map is keyed by task id, so a
                // later report for the same task overwrites an earlier one.
                if (request.method.equals("PUT")) {
                    reported.put(request.json().get("taskIdList").getAsString(), request.json().get("taskStatus").getAsInt());
                }
            }
            assertEquals(IPolicy.TASK_STATUS_SUCCESS, reported.get("21"));
            assertEquals(IPolicy.TASK_STATUS_FAILED, reported.get("22"));
        }
    }

    @Test
    public void provisioningExtrasEnrollByThemselves() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        Application app = RuntimeEnvironment.getApplication();
        // The extras hold the id, password, server and an auto-enroll flag of 1. The test expects
        // enrollment from these alone, with no typing.
        PersistableBundle extras = new PersistableBundle();
        extras.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_ID, "1002");
        extras.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_PWD, "secret");
        extras.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_SERVER, "localhost");
        extras.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_AUTO_ENROLL, "1");
        // The completion broadcast is addressed to DeviceOwnerReceiver and carries the extras
        // under the admin-extras key.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(new ComponentName(app, DeviceOwnerReceiver.class))
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        // The receiver is expected to start MainActivity, and the test waits until some activity
        // has been started.
        Host.waitFor("agent launched", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The activity is built from the very intent the receiver started, so anything the
        // receiver put in it reaches the activity.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            // No screen is touched, so reaching status shows that the extras alone enrolled 1002.
            Host.waitFor("status screen", () -> Host.shown(controller.get()) instanceof StatusFragment);
            assertEquals("1002", server.devices().get(DeviceAPI.getDeviceId()));
        }
    }
}
