/*
 * Tells the server that the device is unenrolling, then clears local enrollment once the
 * background call has finished. doInBackground builds the request from a uuid and a token, sends
 * it and only logs the reply. onPostExecute then calls DeviceAPI.unenroll on the UI thread
 * whatever the reply was.
 */
package com.renvoro.enterprise.tasks;

import android.os.AsyncTask;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.ReportUnenrollmentRequest;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.utils.Logger;

public class ReportUnenrollmentTask extends AsyncTask<String, Integer, Void> {
	private static Logger mLogger = Logger.getLogger(ReportUnenrollmentTask.class);

	@Override
	protected Void doInBackground(String... arg0) {
		mLogger.info("Sending ReportUnenrollment message");

		ReportUnenrollmentRequest request = new ReportUnenrollmentRequest();
		// Parameters are positional: the uuid first, then the token. Passing fewer than two throws
		// ArrayIndexOutOfBoundsException.
		request.uuid = arg0[0];
		request.token = arg0[1];

		AbstractNetworkResponse networkResponse = APIFactory.getTransportAPI().reportUnenrollment(request);

		// For the log only: a string reply's data replaces the error-code text, and a null
		// response logs "<null>".
		String result = (null == networkResponse ? "<null>" : networkResponse.getErrorCode().toString());
		result = networkResponse instanceof StringNetworkResponse ? ((StringNetworkResponse)networkResponse).mData : result;

		mLogger.info(String.format("MDM responded to ReportUnenrollment message with: %s", result));

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Local enrollment data goes only after the report, which reads the server address.
		DeviceAPI.unenroll();
	}
}
