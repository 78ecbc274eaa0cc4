/*
 * Reports the agent state, passed as the first argument, to the MDM server together with the
 * device ID, and returns the reply as text for the log. The result is the reply body for a string
 * response, the error code for other responses, or "<null>" when there is no response.
 */
package com.renvoro.enterprise.tasks;

import android.os.AsyncTask;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.utils.Logger;

import java.util.Locale;

public class EnrollmentCompletedTask extends AsyncTask<Integer, Integer, String> {
    private static Logger mLogger = Logger.getLogger(EnrollmentCompletedTask.class);

    @Override
    protected String doInBackground(Integer... args) {
        // At least one argument is required, since args[0] is read without a check.
        final Integer agentState = args[0];
        final String deviceId = DeviceAPI.getDeviceId();

        mLogger.info(String.format(Locale.US, "Sending enrollment completed message: %d", agentState));

        final AbstractNetworkResponse response = APIFactory.getTransportAPI().enrollmentCompleted(deviceId, agentState);

        String result = response == null ? "<null>" : response.getErrorCode().toString();

        if (response instanceof StringNetworkResponse) {
            result = ((StringNetworkResponse) response).mData;
        }

        mLogger.info(String.format("MDM responded to enrollmentCompleted message with: %s", result));

        return result;
    }
}
