/*
 * Queues telemetry items from any thread and sends them to Application Insights from one
 * background worker. initialize picks the instrumentation key, turns on the shared volatile
 * enabled flag and starts the worker. track only queues while that flag is on, so calls made
 * before initialize are dropped with false. The worker builds the telemetry client, queues a first
 * batch of app, device and server data, then takes items one at a time and routes each by its
 * type. Clearing the flag or queuing an Integer ends the worker when it takes its next item.
 */
package com.renvoro.enterprise.metrics;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.utils.Logger;
import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.core.dependencies.apachecommons.lang3.StringUtils;
import com.microsoft.applicationinsights.telemetry.EventTelemetry;
import com.microsoft.applicationinsights.telemetry.MetricTelemetry;
import com.microsoft.applicationinsights.telemetry.PageViewTelemetry;
import com.microsoft.applicationinsights.telemetry.TraceTelemetry;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends telemetry data to Microsoft
 */

public class MetricsBroadcaster extends Thread {

    private static final Logger mLogger = Logger.getLogger(MetricsBroadcaster.class);

    /**
     * Created lazily by getInstance, whose synchronized accessor keeps two threads from each
     * building one.
     */
    private static MetricsBroadcaster m_singleton = null;

    public static synchronized MetricsBroadcaster getInstance()
    {
        if (m_singleton == null)
        {
            m_singleton = new MetricsBroadcaster();
        }

        return m_singleton;
    }


    /**
     * The queue is unbounded, so offer in enqueue never waits, and the worker blocks on it in
     * take. It holds telemetry objects plus any Integer used as a stop marker.
     */
    private LinkedBlockingQueue<Object> m_eventQueue = new LinkedBlockingQueue<>();

    private String m_instrumentationKey = null;
    /**
     * Stays null unless DataSovereignty reports Europe. run uses it instead of
     * m_instrumentationKey whenever it is non-null.
     */
    private String m_instrumentationKeyForEurope = null;
    /**
     * Volatile because the worker reads it while other threads may change it through
     * setMetricsEnabled.
     */
    private volatile boolean m_metricsEnabled = false;

    private TelemetryClient m_telemetryClient;
    private TelemetryConfiguration m_telemetryConfiguration;

    /**
     * Call this only once. It starts this Thread, and Thread.start on a thread that has already
     * started throws IllegalThreadStateException. It returns true only when the worker was
     * actually started.
     */
    public boolean initialize() {
        mLogger.info("Metrics Broadcast initialize starting!");

        m_instrumentationKey = "<instrumentation-key>";
        m_instrumentationKey = (m_instrumentationKey == null) ? "":m_instrumentationKey;

        // Check to see if we are in Europe and should use the Europe instrumentation key.
        if(DataSovereignty.getInstance().areWeInEurope()) {
            if (!StringUtils.isEmpty("key")) {
                m_instrumentationKeyForEurope = "key";
            } else {
                m_instrumentationKeyForEurope = m_instrumentationKey; // Give the non-europe key when no europe specific one is provided.
            }
        }

        m_metricsEnabled = true;


        // With an empty default key the flag goes back to false, so the worker never starts and
        // track keeps returning false.
        if (areMetricsEnabled()) {
            if (m_instrumentationKey.isEmpty()) {
                mLogger.warn("No instrumentation key configured. Metrics collection disabled");
                m_metricsEnabled = false;
            }
        }

        if (areMetricsEnabled()) {
            this.setName("MetricsBroadcaster Thread.");
            this.start();

            return true;
        }

        return false;
    }

    @Override
    public void run() {
        this.setName("MetricsBroadcaster Thread running!");

        try {
            // This takes the shared active configuration, so the key and tracking switch set next
            // apply to that configuration as a whole.
            m_telemetryConfiguration = TelemetryConfiguration.getActive();
            // In Europe the telemetry goes under the Europe key.
            m_telemetryConfiguration.setInstrumentationKey(m_instrumentationKeyForEurope != null ? m_instrumentationKeyForEurope : m_instrumentationKey);
            m_telemetryConfiguration.setTrackingIsDisabled(!areMetricsEnabled());

            m_telemetryClient = new TelemetryClient(m_telemetryConfiguration);

            // The user id is made once and then reused, so every run in the same process reports
            // the same user. The session id below is new on each run.
            if (MetricsSettingsHelper.getInstance().getRandomUuid() == null)
                MetricsSettingsHelper.getInstance().setRandomUuiD();

            m_telemetryClient.getContext().getUser().setId(MetricsSettingsHelper.getInstance().getRandomUuid());
            m_telemetryClient.getContext().getSession().setId(UUID.randomUUID().toString());
            m_telemetryClient.getContext().getDevice().setOperatingSystem("Android");
            m_telemetryClient.getContext().getDevice().setOperatingSystemVersion(Build.VERSION.SDK_INT + "");

            m_telemetryClient.flush();

        } catch (Exception e) {
            mLogger.error("Telemetry initialization failed!", e);
            // Any setup failure clears the flag, so later track calls return false and items
            // already queued are never sent.
            setMetricsEnabled(false);
            return;
        }

        // This runs on the worker thread and queues onto the same queue the loop drains, so these
        // items go out first unless other threads queued items earlier.
        collectMetricData();
        // Waits for each item that track queues, until metrics are turned off or a stop marker comes.
       while (areMetricsEnabled()){
            try {
                Object element = m_eventQueue.take();

                // A flag cleared while the worker was waiting is only noticed here, after take
                // returns, and the item just taken is dropped.
                if (element == null || element instanceof Integer || !areMetricsEnabled()) {
                    return;
                }

                if(element instanceof EventTelemetry) {
                    mLogger.debug("Track telemetry event!");
                    m_telemetryClient.trackEvent((EventTelemetry)element);
                }
                else if(element instanceof TraceTelemetry) {
                    m_telemetryClient.trackTrace((TraceTelemetry)element);
                }
                else if(element instanceof MetricTelemetry) {
                    mLogger.debug("Metric telemetry event!");
                    m_telemetryClient.trackMetric((MetricTelemetry) element);
                }
                else if(element instanceof PageViewTelemetry) {
                    m_telemetryClient.trackPageView((PageViewTelemetry)element);
                }
                else {
                    // Unsupported message type
                    mLogger.error("MetricsBroadcaster cannot handle " + element.getClass().getName());
                    continue;
                }

            } catch (InterruptedException interruptedException) {
                // An interrupt is only logged and the loop waits again, so interrupting the thread
                // does not stop it.
                mLogger.error("MetricsBroadcaster exception", interruptedException);
            } catch (Exception e) {
                // A failure while sending one item is logged, and the loop moves on to the next
                // item.
                mLogger.error("MetricsBroadcaster exception", e);
            }
        }

        mLogger.info("Metrics broadcast finished!");
    }

    public boolean  areMetricsEnabled() {
        return m_metricsEnabled;
    }

    public void setMetricsEnabled(boolean metricsEnabled) {
        m_metricsEnabled = metricsEnabled;
    }


    /**
     *Collect application, system, server information.
     */
    public void collectMetricData(){

        PackageInfo packageInfo = null;
        try {
            packageInfo = RenvoroAgent.getAppContext().getPackageManager().getPackageInfo(RenvoroAgent.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            mLogger.warn("No Application package name found!");
        }

        // This sends one event with the package name and version, then four metrics that each have
        // the value 1, where the metric name itself carries the data.
        track(new EventTelemetry(String.format("Renvoro Enterprise Agent version %s %s ", packageInfo.packageName, packageInfo.versionName)));
        track(new MetricTelemetry(String.format("Device: OS version %s", Build.VERSION.SDK_INT), 1));
        track(new MetricTelemetry(String.format("Device: Model %s %s", android.os.Build.MODEL, Build.MANUFACTURER), 1));
        track(new MetricTelemetry(String.format("Device: UUID %s", MetricsSettingsHelper.getInstance().getRandomUuid()), 1));

        // The server hash is computed on first use and then reused from the helper.
        if (MetricsSettingsHelper.getInstance().getSdsAddressHash() == null)
            MetricsSettingsHelper.getInstance().setSdsAddressHash();

        track(new MetricTelemetry(String.format("Server: SDS %s", MetricsSettingsHelper.getInstance().getSdsAddressHash()), 1));
    }

    /**
     *
     * Sends data to Microsoft
     */
    public <T> boolean track(T data)  {
        // Returns false when metrics are off or data is null. Otherwise the item is only queued,
        // and the send happens later on the worker thread.
        return enqueue(data);
    }

    private boolean enqueue(Object object) {
        if (!areMetricsEnabled()){
            return false;
        }

        if (object == null) {
            return false;
        }

        m_eventQueue.offer(object);
        return true;
    }
}
