/*
 * Walks the provisioning-configuration screens. ProvisioningActivity is opened from MainActivity's
 * drawer, then the test saves configurations, checks the name rules, generates a QR code, deletes
 * one configuration, and fills a new form from scanner results. The helpers click and then idle
 * the main looper, so dialogs and fragment changes exist before the assertions read them. No
 * scanner runs: its result is fed back through receiveResult with SCAN_RESULT and
 * SCAN_RESULT_FORMAT extras.
 */
package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.activities.ProvisioningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: provisioning configurations: list, new, save rules, QR code, delete, filled from a scanned code. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    /**
     * Opens a fresh form, fills only the name and SSID, and saves.
     */
    private static void newConfiguration(ProvisioningActivity activity, String name, String ssid) {
        activity.findViewById(R.id.btn_new_configuration).performClick();
        // The idle lets the form's views exist before setText looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.provisioning_name)).setText(name);
        ((EditText) activity.findViewById(R.id.provisioning_wifiSSID)).setText(ssid);
        activity.findViewById(R.id.provisioning_saveBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Home acts as up navigation; idling applies the resulting back step before the next lookup.
     */
    private static void back(ProvisioningActivity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the most recent alert dialog, so it must be called right after the action that shows
     * the dialog being checked.
     */
    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void configurationsAreKeptByName() throws Exception {
        // Only device ownership is set up here, with no server or enrollment.
        Host.makeDeviceOwner();
        Intent open;
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup()) {
            Host.drawer(main.get(), R.id.nav_provisioning);
            // The intent the drawer item started is captured and used to build
            // ProvisioningActivity.
            open = shadowOf(main.get()).getNextStartedActivity();
        }
        try (ActivityController<ProvisioningActivity> controller = Robolectric.buildActivity(ProvisioningActivity.class, open).setup()) {
            ProvisioningActivity activity = controller.get();
            // With nothing saved, the list area shows the no-configurations text.
            assertEquals(activity.getString(R.string.provisioning_list_no_configs),
                    ((TextView) activity.findViewById(R.id.provisioning_list_records)).getText().toString());

            // An empty name must bring up the name-required dialog; cancel then closes the form so
            // the next one starts clean.
            newConfiguration(activity, "", "Office");
            assertEquals(activity.getString(R.string.provisioning_config_name_required), dialogText());
            activity.findViewById(R.id.provisioning_cancelBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            newConfiguration(activity, "Lobby", "Office");
            activity.findViewById(R.id.provisioning_startQRProvisioning).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A non-null drawable shows that the QR code for "Lobby" was rendered.
            assertNotNull(((ImageView) activity.findViewById(R.id.provisioning_config_qr_img)).getDrawable());
            // Two back steps are needed before the configuration list is shown again.
            back(activity);
            back(activity);
            RecyclerView list = activity.findViewById(R.id.configurationList);
            assertEquals(1, list.getAdapter().getItemCount());

            // "lobby" differs from the saved "Lobby" only in case, yet it is expected to hit the
            // name-exists dialog.
            newConfiguration(activity, "lobby", "Guest");
            assertTrue(dialogText().contains(activity.getString(R.string.provisioning_config_name_exists_desc)));
            activity.findViewById(R.id.provisioning_cancelBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The list view is looked up again after the form was cancelled instead of reusing the
            // earlier reference.
            list = activity.findViewById(R.id.configurationList);
            // Measuring and laying out the list gives it a child view to tap.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            list.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Lobby", ((EditText) activity.findViewById(R.id.provisioning_name)).getText().toString());
            // Editing is turned on before delete, and the confirmation dialog's positive button
            // completes the delete.
            activity.findViewById(R.id.provisioning_editBtn).performClick();
            activity.findViewById(R.id.provisioning_deleteBtn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After the delete, no saved configuration remains.
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.configurationList)).getAdapter().getItemCount());

            // An existing provisioning code, scanned into a new form (the scanner's result is the host's part).
            activity.findViewById(R.id.btn_new_configuration).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.provisioning_scanToPopulate).performClick();
            // The scanner intent is captured so that a result can be returned against it.
            Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
            // A code that is no provisioning code, such as a link, fills nothing in.
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", "https://example.test/").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            // The link result must leave the name empty, so the form was not filled from it.
            assertEquals("", ((EditText) activity.findViewById(R.id.provisioning_name)).getText().toString());
            activity.findViewById(R.id.provisioning_scanToPopulate).performClick();
            scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The code carries a WiFi SSID and an admin-extras bundle holding the enrollment
            // server, the enrollment id and the configuration name.
            String code = "{\"android.app.extra.PROVISIONING_WIFI_SSID\":\"Warehouse\",\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":"
                    + "{\"com.renvoro.enterprise.extra.ENROLLMENT_SERVER\":\"localhost\",\"com.renvoro.enterprise.extra.ENROLLMENT_ID\":\"1002\","
                    + "\"com.renvoro.enterprise.extra.CONFIGURATION_NAME\":\"Dock\"}}";
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            // The name comes from the bundle's configuration-name extra, and the SSID from the
            // top-level WiFi extra.
            assertEquals("Dock", ((EditText) activity.findViewById(R.id.provisioning_name)).getText().toString());
            assertEquals("Warehouse", ((EditText) activity.findViewById(R.id.provisioning_wifiSSID)).getText().toString());
            assertEquals("1002", ((EditText) activity.findViewById(R.id.provisioning_enrollmentID)).getText().toString());
            // A code that carries an enrollment id is expected to turn auto-enroll on.
            assertTrue(((CheckBox) activity.findViewById(R.id.provisioning_autoEnroll)).isChecked());

            // With auto-enroll unchecked, the code carries no enrollment.
            ((CheckBox) activity.findViewById(R.id.provisioning_autoEnroll)).setChecked(false);
            activity.findViewById(R.id.provisioning_startQRProvisioning).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The payload is read from the shown fragment's "qrPayload" argument; requireArguments
            // throws if that fragment has no arguments.
            String payload = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireArguments().getString("qrPayload");
            assertTrue(payload.contains("Warehouse"));
            // The SSID stays in the payload, but with auto-enroll off no enrollment-id key may be
            // included.
            assertFalse(payload.contains("ENROLLMENT_ID"));
        }
    }
}
