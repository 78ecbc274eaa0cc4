package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.ManagementServer;

/** J8: a sync sends the inventory, stores the server's policies and shows the result. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void drawerSyncSendsInventoryAndStoresPolicies() throws Exception {
        ManagementServer server = Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Host.enroll(activity, "1002");
            RecordingJobScheduler.runWork();
            Host.installApp("com.example.notes");
            // Counts taken here exclude requests from enrollment and earlier work. If one setinfo
            // was already recorded, before is 1 and get(before) below is the first setinfo that
            // follows the sync.
            int before = server.requests("/wam2/setinfo/").size();
            int policiesBefore = server.requests("/wam2/policies/").size();

            Host.drawer(activity, R.id.nav_sync);
            // The drawer action must leave exactly one pending job for runWork to run.
            assertEquals(1, RecordingJobScheduler.runWork());
            List<ManagementServer.Request> setinfo = server.requests("/wam2/setinfo/");
            assertTrue(setinfo.size() > before);
            JsonObject inventory = setinfo.get(before).json();
            assertTrue(inventory.getAsJsonObject("properties").size() > 0);
            // The package is matched in the serialized JSON text of the software array, not
            // through its fields.
            assertTrue(inventory.getAsJsonArray("software").toString().contains("\"packageName\":\"com.example.notes\""));
            assertEquals(policiesBefore + 1, server.requests("/wam2/policies/").size());
            // The server sends an enrollment's own policies when it has them, so this equality
            // holds only while enrollment 1002 falls back to the top-level policies list.
            assertEquals(server.data().getAsJsonArray("policies").size(),
                    APIFactory.getPropertyStore().getAssignedPolicies().size());
            TextView footer = activity.findViewById(R.id.footer_status);
            String completed = activity.getString(R.string.status_sync_completed);
            // The footer text is polled rather than read once.
            Host.waitFor("sync result", () -> footer.getText().toString().contains(completed));
        }
    }
}
