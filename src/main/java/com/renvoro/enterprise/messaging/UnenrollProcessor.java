/*
 * Handles an unenroll message by calling DeviceAPI.unenroll and then bringing MainActivity to the
 * front.
 */
package com.renvoro.enterprise.messaging;

import android.content.Intent;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.utils.Logger;

public class UnenrollProcessor extends AbstractMessageProcessor {
    private static Logger mLogger = Logger.getLogger(UnenrollProcessor.class);

    @Override
    public Intent processMessage(MdmServerMessage message) {
        mLogger.info("Performing UNENROLL command");
        DeviceAPI.unenroll();

        Intent intent = new Intent(RenvoroAgent.getAppContext(), MainActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RenvoroAgent.getAppContext().startActivity(intent);
        return null;
    }
}
