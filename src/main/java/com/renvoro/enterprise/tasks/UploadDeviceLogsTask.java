/*
 * Uploads a log file for a device in the background, logs the server's reply and then deletes the
 * local file. Parameters are positional Objects, cast to a uuid String, a token String and a File,
 * so a wrong type or order throws ClassCastException.
 */
package com.renvoro.enterprise.tasks;

import android.os.AsyncTask;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.utils.Logger;

import java.io.File;

public class UploadDeviceLogsTask extends AsyncTask<Object, Integer, Void> {
	private static Logger mLogger = Logger.getLogger(UploadDeviceLogsTask.class);

	@Override
	protected Void doInBackground(Object... arg0) {
		mLogger.info("Sending UploadDeviceLogs message");

		String uuid = (String)(arg0[0]);
		String token = (String)(arg0[1]);
		File logFile = (File)(arg0[2]);
		
		AbstractNetworkResponse networkResponse = APIFactory.getTransportAPI().uploadDeviceLogs(uuid, token, logFile);

		String result = (null == networkResponse ? "<null>" : networkResponse.getErrorCode().toString());
		result = networkResponse instanceof StringNetworkResponse ? ((StringNetworkResponse)networkResponse).mData : result;

		// Deletion happens whatever the response, even a null one, so a log from a failed upload
		// is not kept for a retry.
		if ((null != logFile) && logFile.exists()) {
			logFile.delete();
		}
		
		mLogger.info(String.format("MDM responded to UploadDeviceLogs message with: %s", result));

		return null;
	}

}
