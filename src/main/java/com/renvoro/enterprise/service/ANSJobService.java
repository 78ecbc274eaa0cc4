package com.renvoro.enterprise.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.utils.Logger;

/**
 * Job that starts an ANS pulse check when the device is enrolled and uses ANS; returns true so the
 * system treats the job as still running until the check calls jobFinished, and false when there
 * is nothing to check.
 */
public class ANSJobService extends JobService {
	private static Logger mLogger = Logger.getLogger(ANSJobService.class);

	@Override
	public boolean onStartJob(final JobParameters params) {
		mLogger.info("onStartJob");

		if (DeviceAPI.isEnrolled() && DeviceAPI.useANS()) {
			// onStartJob runs on the main thread, so the socket check is handed to the
			// single-thread executor.
			APIFactory.getSingleThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					APIFactory.getANSSocketSerialExecutor().checkForPulse(RenvoroAgent.getAppContext());
					jobFinished(params, false);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {
		mLogger.info("onStopJob");
		// Returning true asks the scheduler to reschedule the stopped job.
		return true;
	}
}
