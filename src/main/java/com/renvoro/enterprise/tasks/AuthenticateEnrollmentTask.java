/*
 * Sends an enrollment authentication request off the UI thread and turns the server's reply into
 * one of two callback calls. The background step checks its three string arguments and passes them
 * unchanged to the transport API held by APIFactory. The UI-thread step then reports a boolean
 * result, or calls trustServer when the reply is a certificate-install response.
 */
package com.renvoro.enterprise.tasks;

import android.os.AsyncTask;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.InstallCertResponse;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

public class AuthenticateEnrollmentTask extends AsyncTask<String, Integer, AbstractNetworkResponse> {
    private static final Logger mLogger = Logger.getLogger(AuthenticateEnrollmentTask.class);

    private Callback mCallback;

    public interface Callback {
        void onFinished(Boolean result);

        void trustServer();
    }

    public AuthenticateEnrollmentTask(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected AbstractNetworkResponse doInBackground(String... args) {
        // All three arguments must be present and non-empty; otherwise the result is null, which
        // onPostExecute reports as onFinished(false).
        if (args == null || args.length < 3 || Utilities.isNullOrEmpty(args[0]) || Utilities.isNullOrEmpty(args[1]) || Utilities.isNullOrEmpty(args[2])) {
            mLogger.error("Missing execution parameters");
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // The request parameters carry credentials and are not logged
        mLogger.info("Sending auth request");

        return APIFactory.getTransportAPI().authenticateEnrollment(args[0], args[1], args[2]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(AbstractNetworkResponse networkResponse) {
        super.onPostExecute(networkResponse);

        if (networkResponse instanceof StringNetworkResponse) {
            final StringNetworkResponse snr = (StringNetworkResponse) networkResponse;
            // Success only when the reply body is exactly "0"; a null, empty or any other body,
            // such as "1", yields false.
            Boolean result = !Utilities.isNullOrEmpty(snr.mData) && "0".equals(snr.mData);

            if (mCallback != null) {
                mCallback.onFinished(result);
            }
        } else if (networkResponse instanceof InstallCertResponse) {
            if (mCallback != null) {
                mCallback.trustServer();
            }
        } else {
            if (mCallback != null) {
                mCallback.onFinished(false);
            }
        }
    }
}
