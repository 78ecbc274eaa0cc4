package com.renvoro.enterprise.metrics.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.renvoro.enterprise.metrics.MetricsBroadcaster;
import com.renvoro.enterprise.utils.Logger;

/**
 * Job 104: starts the metrics broadcaster. Its thread can start once per process, so later runs of
 * the job leave it as it is.
 */
public class MetricsJobService extends JobService {
	private static Logger mLogger = Logger.getLogger(MetricsJobService.class);

	@Override
	public boolean onStartJob(final JobParameters params) {
		mLogger.info("onStartJob");
		MetricsBroadcaster broadcaster = MetricsBroadcaster.getInstance();
		if (broadcaster.getState() == Thread.State.NEW) {
			broadcaster.initialize();
		}
		return false;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {
		mLogger.info("onStopJob");
		return false;
	}
}
