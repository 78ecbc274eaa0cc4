/*
 * Tests the work-profile setup screen from the encryption step to the platform's provisioning
 * request. device() shapes the platform as an unencrypted device that supports managed profiles
 * and has a provisioning activity. setUp() fills in the enrollment form and submits it. The first
 * test skips encryption and reopens the screen with the intent the skip produced, as the system
 * would; it then checks a failed login and the provisioning intent with its admin component and
 * extras. The second test starts past encryption and goes through installing an untrusted server
 * certificate, with the screen recreated before KeyChain's result arrives.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.security.KeyChain;
import android.widget.EditText;

import com.renvoro.enterprise.activities.SetupManagementActivity;
import com.renvoro.enterprise.fragments.EncryptDeviceFragment;
import com.renvoro.enterprise.fragments.SetupProfileFragment;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AndroidCAStore;
import standin.ManagementServer;

/** J18: work-profile setup: the encryption prompt, authentication, the certificate install, the provisioning intent. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Fills in enrollment id 1002, the given password and server localhost, then presses the
     * set-up button; the result arrives asynchronously.
     */
    private static void setUp(SetupManagementActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.edit_enrollmentId)).setText("1002");
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ((EditText) activity.findViewById(R.id.edit_server)).setText("localhost");
        activity.findViewById(R.id.set_up_profile).performClick();
    }

    /** The device: not encrypted, with managed profiles and the platform's provisioning screen. */
    private static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        // INACTIVE means encryption is supported but not on, which leads the setup to show its
        // encryption prompt first.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "ProvisionActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(provisioning);
        // An implicit activity intent resolves only through filters that carry CATEGORY_DEFAULT,
        // so the category is added for the agent to find the provisioning screen.
        IntentFilter provisionProfile = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        provisionProfile.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(provisioning, provisionProfile);
        return app;
    }

    @Test
    public void encryptionPromptThenProfileProvisioning() throws Exception {
        Host.server();
        Host.installServerCertificate();
        Application app = device();
        Intent next;
        try (ActivityController<SetupManagementActivity> controller = Robolectric.buildActivity(SetupManagementActivity.class).setup()) {
            SetupManagementActivity activity = controller.get();
            assertEquals(EncryptDeviceFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
            activity.findViewById(R.id.button_skip).performClick();
            // The skip starts the next step for a result; its intent is kept so that a second
            // activity can be launched with it.
            next = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        try (ActivityController<SetupManagementActivity> controller = Robolectric.buildActivity(SetupManagementActivity.class, next).setup()) {
            SetupManagementActivity activity = controller.get();
            assertEquals(SetupProfileFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());

            setUp(activity, "wrong");
            String refused = activity.getString(R.string.error_authentication_failed);
            // Authentication fails asynchronously, so the latest dialog is polled until it shows
            // the failure text.
            Host.waitFor("authentication refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

            setUp(activity, "secret");
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // A one-element array lets the lambda store the intent it pops, because lambdas
            // capture only effectively final locals.
            Host.waitFor("provisioning intent", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
            Intent intent = started[0].intent;
            assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, intent.getAction());
            assertEquals(new ComponentName(app, DeviceOwnerReceiver.class),
                    intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
            PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            assertNotNull(extras);
            // The admin extras must carry the enrollment id and server from the form, presumably
            // for the profile side to continue with.
            assertEquals("1002", extras.getString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_ID));
            assertEquals("localhost", extras.getString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_SERVER));
            // Drains pending main-thread work before the activity is closed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void untrustedServerCertificateIsInstalledThenProvisioningGoesOn() throws Exception {
        ManagementServer server = Host.server();
        device();
        // commit() writes synchronously, so the flag exists before the activity reads it. The
        // activity opens straight on the profile form, since the test calls setUp without pressing
        // skip.
        RuntimeEnvironment.getApplication().getSharedPreferences("provisioning", Context.MODE_PRIVATE)
                .edit().putBoolean("skipEncryption", true).commit();
        try (ActivityController<SetupManagementActivity> controller = Robolectric.buildActivity(SetupManagementActivity.class).setup()) {
            SetupManagementActivity activity = controller.get();
            setUp(activity, "secret");
            String prompt = activity.getString(R.string.need_to_install_cert);
            Host.waitFor("install prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && prompt.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            // The negative button is the one this test expects to open the certificate install
            // screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            Host.waitFor("KeyChain install screen", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
            byte[] certificate = started[0].intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
            // The install intent must carry exactly the server's certificate bytes.
            assertArrayEquals(server.serverCertificate(), certificate);

            // Puts the certificate into the CA store, as KeyChain's screen would, so a retried
            // connection finds it trusted.
            AndroidCAStore.install(certificate);
            // The screen is recreated (it turns) while KeyChain's screen is up.
            controller.recreate();
            SetupManagementActivity recreated = controller.get();
            // The result goes to the recreated instance, so the setup must carry its state across
            // recreation to go on.
            shadowOf(recreated).receiveResult(started[0].intent, Activity.RESULT_OK, null);
            // Popped intents are checked until the provisioning one turns up.
            Host.waitFor("provisioning intent", () -> (started[0] = shadowOf(recreated).getNextStartedActivityForResult()) != null
                    && DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(started[0].intent.getAction()));
        }
    }
}
