package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.fragments.EnrollmentFragment;
import com.renvoro.enterprise.fragments.EulaFragment;
import com.renvoro.enterprise.fragments.StatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ManagementServer;

/** J3-J7: enrollment from the agent's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void type(MainActivity activity, String id, String password, String server) {
        ((EditText) activity.findViewById(R.id.edit_enrollmentId)).setText(id);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ((EditText) activity.findViewById(R.id.edit_server)).setText(server);
        activity.findViewById(R.id.btn_enroll).performClick();
    }

    @Test
    public void avalancheEnrollmentAcceptsEulaAndReachesStatus() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.waitFor("enrollment screen", () -> shown(activity) instanceof EnrollmentFragment);
            type(activity, "1001", "secret", "localhost");
            Host.waitFor("EULA screen", () -> shown(activity) instanceof EulaFragment);
            activity.findViewById(R.id.btn_accept).performClick();
            Host.waitFor("status screen", () -> shown(activity) instanceof StatusFragment);
            assertTrue(DeviceAPI.isEnrolled());
            assertEquals("1001", server.devices().get(DeviceAPI.getDeviceId()));
        }
    }
}
