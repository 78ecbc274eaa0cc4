/*
 * Keeps the stored Velocity ID in step with whether the Velocity app is installed. If its release
 * or debug package is present, it asks for a fresh ID through a local broadcast; otherwise it
 * blanks the ID held in the property store.
 */
package com.renvoro.enterprise.utils;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.activities.AbstractCoreActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.policy.SoftwarePolicyHandler;

/**
 * Helper class for Velocity related functionality.
 */
public class VelocityUtils {
    private static Logger mLogger = Logger.getLogger(VelocityUtils.class);

    /**
     * Attempts to update the Velocity ID.
     */
    public static void updateVelocityId() {
        // Either package counts as installed. A LocalBroadcastManager broadcast stays inside this
        // app's process, so only a receiver registered with the same manager can answer
        // ACTION_GET_VELOCITY_ID.
        if (SoftwarePolicyHandler.isAppInstalled(AbstractCoreActivity.VELOCITY_PACKAGE_ID) || SoftwarePolicyHandler.isAppInstalled(AbstractCoreActivity.VELOCITY_DEBUG_PACKAGE_ID)) {
            mLogger.info("Attempting to update the Velocity ID...");
            Intent vreg = new Intent(AbstractCoreActivity.ACTION_GET_VELOCITY_ID);
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(vreg);
        } else {
            mLogger.info("Unable to update the Velocity ID, it isn't installed.");
            removeVelocityId();
        }
    }

    /**
     * Removes the Velocity ID.
     */
    public static void removeVelocityId() {
        Configuration config = APIFactory.getPropertyStore().getConfiguration(Configuration.NAME_VELOCITY_ID);

        // A missing configuration entry stays missing; only an existing entry is overwritten and
        // saved back through update.
        if (config != null) {
            config.setValue("");
            APIFactory.getPropertyStore().update(config);
        }
    }
}
