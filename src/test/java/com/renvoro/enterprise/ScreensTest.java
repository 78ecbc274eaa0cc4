/*
 * Exercises the administrator's screens that are opened from the navigation drawer of the main
 * activity. One test goes through Settings, About with its privacy page, and Help. Another enrolls
 * a device whose admin lacks a policy, then checks the status screen's compliance and attention
 * entries and the platform screens they open. The last one checks that unenrollment requires the
 * admin password and undoes enrollment on the device and the server. adminPrompt is a shared
 * helper that answers the password dialog the unenroll item shows.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.fragments.EnrollmentFragment;
import com.renvoro.enterprise.fragments.SettingsFragment;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ManagementServer;

/** J2, J14-J16: the administrator's screens reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsAboutHelpAndPrivacy() throws Exception {
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.drawer(activity, R.id.nav_settings);
            SettingsFragment settings = (SettingsFragment) Host.shown(activity);
            EditTextPreference email = settings.findPreference("ExchangeEmail");
            // An invalid address is refused: the change listener returns false, and an error
            // dialog shows the invalid-email text.
            assertFalse(email.callChangeListener("not an e-mail"));
            assertEquals(activity.getString(R.string.pref_email_email_invalid),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(email.callChangeListener("admin@example.test"));
            EditTextPreference login = settings.findPreference("ExchangeLogin");
            assertTrue(login.callChangeListener("admin"));
            // Accepted values are stored in the property store under the same keys that the
            // preferences use.
            assertEquals("admin@example.test", APIFactory.getPropertyStore().getConfigurationValue("ExchangeEmail"));
            assertEquals("admin", APIFactory.getPropertyStore().getConfigurationValue("ExchangeLogin"));

            Host.drawer(activity, R.id.nav_about);
            // The version line is expected to be app_version formatted with "1.0.0".
            assertEquals(activity.getString(R.string.app_version, "1.0.0"),
                    ((TextView) Host.shown(activity).getView().findViewById(R.id.text_version)).getText().toString());
            Host.shown(activity).getView().findViewById(R.id.button_privacy_policy).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            WebView privacy = Host.shown(activity).getView().findViewById(R.id.web_view);
            // The privacy screen loads the URL held in the about_privacy_desc string.
            assertEquals(activity.getString(R.string.about_privacy_desc), shadowOf(privacy).getLastLoadedUrl());

            Host.drawer(activity, R.id.nav_help);
            WebView help = Host.shown(activity).getView().findViewById(R.id.help_view);
            // Only the end of the help URL is checked, so the host part can vary.
            assertTrue(shadowOf(help).getLastLoadedUrl().endsWith("/1.0/AndroidEnterpriseEnabler_Home.htm"));
        }
    }

    /**
     * Types the password into the latest dialog, presses its positive button and drains the main
     * looper, so the caller sees what the dialog started. It returns that dialog.
     */
    private static AlertDialog adminPrompt(String password) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void statusShowsComplianceAndAttention() throws Exception {
        // Only started here so that enrollment and sync have a server; the returned handle is not
        // needed.
        Host.server();
        Host.installServerCertificate();
        // The admin was activated before an update added the keyguard-features policy.
        Host.makeDeviceOwner(DeviceAdminInfo.USES_POLICY_DISABLE_KEYGUARD_FEATURES);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.enroll(activity, "1002");
            RecordingJobScheduler.runWork();
            // The sync's own compliance check asks first; a new check comes 3 s after the last at the earliest.
            Host.started("new password asked", Host.action(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
            // 3100 ms is the 3 s minimum gap plus 100 ms of margin, so opening the status screen
            // runs a fresh check instead of being held back.
            Thread.sleep(3100);
            Host.drawer(activity, R.id.nav_status);
            TextView compliance = activity.findViewById(R.id.txtComplianceStatus);
            // The summary is compliance_status filled with the "bad" word, because the enrolled
            // device fails the password rule.
            assertEquals(activity.getString(R.string.compliance_status, activity.getString(R.string.compliance_status_bad)),
                    compliance.getText().toString());
            compliance.performClick();
            AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.compliance_status_bad_profile_password), shadowOf(details).getMessage().toString());
            details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the details dialog is expected to ask for a new password again.
            Host.started("new password asked", Host.action(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));

            TextView attention = activity.findViewById(R.id.txtAttention);
            assertEquals(View.VISIBLE, attention.getVisibility());
            attention.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the attention dialog is expected to open the platform's add-device-admin
            // screen.
            Host.started("permission screen", Host.action(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN));
        }
    }

    @Test
    public void unenrollNeedsTheAdminPassword() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        // An installed app is needed so that suspension can be applied and then checked to be
        // lifted.
        Host.installApp("com.example.notes");
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.enroll(activity, "1002");
            RecordingJobScheduler.runWork();
            // The push token that Play services issue to a Firebase device, which the report carries.
            APIFactory.getPropertyStore().setConfiguration("mdm.token", "push-token");
            // Suspends the work apps so that unenrollment has a suspension to undo.
            DeviceOwnerReceiver.toggleWorkProfileApps(true);
            assertTrue(dpm.isPackageSuspended(admin, "com.example.notes"));

            Host.drawer(activity, R.id.nav_unenroll);
            // A wrong password must leave enrollment alone and send no unenrollment report.
            adminPrompt("wrong");
            assertTrue(DeviceAPI.isEnrolled());
            assertTrue(server.requests("/wam2/reportUnenrollment/").isEmpty());

            Host.drawer(activity, R.id.nav_unenroll);
            adminPrompt("admin123");
            // Unenrollment runs asynchronously, so its steps are awaited in turn.
            Host.waitFor("unenrolled", () -> !DeviceAPI.isEnrolled());
            Host.waitFor("policies removed", () -> APIFactory.getPropertyStore().getEnforcedPolicies().isEmpty());
            assertEquals(1, server.requests("/wam2/reportUnenrollment/").size());
            // The server must have dropped the device as well as recording the report.
            assertFalse(server.devices().containsKey(DeviceAPI.getDeviceId()));
            assertFalse(dpm.isPackageSuspended(admin, "com.example.notes"));
            Host.waitFor("enrollment screen", () -> Host.shown(activity) instanceof EnrollmentFragment);
        }
    }
}
