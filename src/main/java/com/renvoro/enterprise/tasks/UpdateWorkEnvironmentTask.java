/*
 * Starts work-environment setup through GoogleUtilities and turns each of its callbacks into a
 * local status broadcast. doInBackground registers an anonymous WorkingEnvironmentCallback and
 * returns TRUE unconditionally, so the task result carries no outcome. Progress, success, failure
 * and timeout reach listeners only through the broadcasts. Every broadcast goes through the
 * private publishProgress, which sends nothing when the task was built with showProgress false.
 */
package com.renvoro.enterprise.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.Logger;

import java.util.Locale;

public class UpdateWorkEnvironmentTask extends AsyncTask<Void, Integer, Boolean> {
	private static Logger mLogger = Logger.getLogger(UpdateWorkEnvironmentTask.class);
	/**
	 * False suppresses every status broadcast, while the callbacks' own logging still happens.
	 */
	private boolean mShowProgress;

	public UpdateWorkEnvironmentTask() {
		this(true);
	}

	public UpdateWorkEnvironmentTask(boolean showProgress) {
		mShowProgress = showProgress;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// Captured once so that each progress callback can measure the elapsed time.
		final long updateStartTime = System.currentTimeMillis();
		GoogleUtilities.initializeWorkEnvironment(new WorkingEnvironmentCallback() {
			@Override
			public void onSuccess() {
				mLogger.info("initializeWorkEnvironment completed successfully");
				publishProgress(false, RenvoroAgent.getAppContext().getString(R.string.work_environment_good), null);
			}

			@Override
			public void onProgressChange(float progress) {
				// The cast truncates: 0.42 gives 42, and 0.999 gives 99.
				int percentDone = (int)(progress * 100);
				mLogger.info(String.format(Locale.US, "initializeWorkEnvironment progress=%d", percentDone));
				String str = String.format(RenvoroAgent.getAppContext().getString(R.string.work_environment_status), percentDone);
				publishProgress(true, str, null);

				// Checked only when progress arrives. After five minutes a timeout message is
				// broadcast, but setup is not stopped, so later callbacks can still broadcast
				// progress or success.
				if ((System.currentTimeMillis() - updateStartTime) > 300000 /* 5 minutes */) {
					mLogger.info("Aborting init of work environment -- timed out");
					publishProgress(false, RenvoroAgent.getAppContext().getString(R.string.work_environment_timeout), null);
				}
			}

			@Override
			public void onFailure(Error errorCode, Throwable throwable) {
				mLogger.error(throwable.toString());
				// Delegates to the one-argument overload so that both failure paths send the same
				// broadcast.
				onFailure(errorCode);
			}

			@Override
			public void onFailure(Error errorCode) {
				mLogger.error(String.format("Unable to initialize work environment: %s", errorCode));
				// The setup error is mapped to an enrollment error code for the error extra.
				publishProgress(false, RenvoroAgent.getAppContext().getString(R.string.work_environment_failed), EnrollmentTask.androidForWorkEnvironmentErrorToEnrollmentError(errorCode));
			}
		});

		return Boolean.TRUE;
	}

	/**
	 * A three-argument overload, separate from AsyncTask's publishProgress(Integer...). It
	 * broadcasts directly on the calling thread instead of going through onProgressUpdate.
	 */
	private void publishProgress(boolean showProgressBar, String message, Integer errorCode) {
		if (mShowProgress) {
			// Construct a status broadcast
			Intent myIntent = new Intent(SyncIntentService.UPDATE_STATUS);
			myIntent.putExtra(SyncIntentService.UPDATE_STATUS_SHOW_PROGRESS, showProgressBar);
			myIntent.putExtra(SyncIntentService.UPDATE_STATUS_MESSAGE, message);
			// Null on progress, success and timeout messages; set only on failure.
			myIntent.putExtra(SyncIntentService.UPDATE_STATUS_ERROR_CODE, errorCode);

			// Send it via the local broadcast manager
			mLogger.info(String.format(Locale.US, "Broadcasting work environment status: %s, %s, %d", showProgressBar, message, errorCode));
			LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(myIntent);
		}
	}
}
