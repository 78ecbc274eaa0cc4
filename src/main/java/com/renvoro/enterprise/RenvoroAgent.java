/*
 * Boots the device-management agent when the process starts. It records itself as a static
 * singleton, registers broadcast receivers at run time and sets the ANS socket executor's SSL
 * mode. Once the device is enrolled, it starts Firebase, managed configurations and the periodic
 * ANS and metrics jobs, then enforces policies. The static accessors getInstance, getAppContext
 * and getSharedPreferences read mInstance, so they work only after onCreate has run. Activity
 * routing and lock task entry and exit read owner and COSU state from DeviceAPI and lock task
 * settings from RestrictionsPolicyHandler, while a process-lifecycle observer keeps the foreground
 * flag current.
 */
package com.renvoro.enterprise;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.renvoro.enterprise.activities.CosuActivity;
import com.renvoro.enterprise.ans.ANSNetworkConnectivityReceiver;
import com.renvoro.enterprise.ans.ANSScreenChangeReceiver;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.LockTaskSettings;
import com.renvoro.enterprise.google.FirebaseUtilities;
import com.renvoro.enterprise.metrics.service.jobs.MetricsJobService;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.receivers.PackageMonitorReceiver;
import com.renvoro.enterprise.receivers.StartJobServiceReceiver;
import com.renvoro.enterprise.service.ANSJobService;
import com.renvoro.enterprise.tasks.UpdateWorkEnvironmentTask;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.ProvisioningState;
import com.renvoro.enterprise.utils.Utilities;

import java.io.File;
import java.util.Locale;

/**
 * Implementing LifecycleObserver lets the ON_START and ON_STOP annotated methods below be called
 * once onCreate registers this object with the process lifecycle.
 */
public class RenvoroAgent extends Application implements LifecycleObserver {
    private static final Logger mLogger = Logger.getLogger(RenvoroAgent.class);
    public static final String KEY_MESSAGE_LIST = "key.message.list";
    public static final String KEY_LAST_LOCATION_CHECK = "key.last.location.check";
    /**
     * Expressed in milliseconds, so 5 * 60 * 1000 = 300000; it is passed as the last argument when
     * scheduling both the ANS and metrics jobs.
     */
    public static final long FIVE_MINUTES = 5 * 60 * 1000;
    public static final String KEY_LAST_SYNC_STATUS = "key.last.sync.status";
    /**
     * The permission request codes have distinct values, so a permission result can be matched to
     * its request by code alone.
     */
    public static final int PERMISSIONS_REQUEST_ALL_REQUIRED = 1001;
    public static final int PERMISSIONS_REQUEST_ALL_OPTIONAL = 1002;
    public static final int PERMISSIONS_REQUEST_LOCATION = 1003;
    public static final int PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 1004;
    private static final String APP_SHARED_PREFERENCES = "app_preferences.xml";
    /**
     * Null until onCreate assigns it, so any static accessor that goes through getAppContext
     * throws a NullPointerException if used earlier.
     */
    private static RenvoroAgent mInstance;
    private DevicePolicyManager mDevicePolicyManager;
    private ActivityManager mActivityManager;
    /**
     * Reset to false on every process start; while true, launchEntryActivity skips the
     * CosuActivity route.
     */
    private boolean mLockTaskTemporarilyDisabled;
    /**
     * Nothing in this class reads this flag; it is only exposed through its getter and setter.
     */
    private boolean mLockTaskNeedsEnabled;
    /**
     * Starts true, so the app counts as foreground until the first lifecycle event arrives.
     */
    private boolean mAppIsForeground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that getAppContext, used a few lines below and by the
        // APIFactory calls, already has an instance to read.
        mInstance = this;

        // Observes the process lifecycle to track whether the app is in the foreground
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mActivityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        mLockTaskTemporarilyDisabled = false;

        // The provisioning state is only logged here; the enrollment check below decides what gets
        // started.
        if (!ProvisioningState.isProvisioned(this)) {
            mLogger.info("device is not provisioned.");
        } else {
            mLogger.info("device is already provisioned.");
        }

        // Screen, connectivity and package broadcasts reach only receivers registered at run time.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ANSScreenChangeReceiver(), screenFilter);
        registerReceiver(new ANSNetworkConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(new PackageMonitorReceiver(), packageFilter);

        // The SSL mode is set before initializeServices can start the ANS socket listener, so the
        // first connection already uses the chosen mode.
        boolean isInsecureSslMode = checkIfANSInsecureSSLMode();
        APIFactory.getANSSocketSerialExecutor().setSSLInsecureMode(isInsecureSslMode);

        APIFactory.initStore(this);
        // The returned instance is not kept; the call only ensures the device API exists before
        // the static isEnrolled check.
        APIFactory.getDeviceAPI();
        // Only enrolled devices start services, refresh the work environment and enforce policies,
        // with default policies applied before assigned ones.
        if (DeviceAPI.isEnrolled()) {
            initializeServices();
            new UpdateWorkEnvironmentTask().execute();
            APIFactory.getPolicyAPI().enforceDefaultPolicies();
			APIFactory.getPolicyAPI().enforceAssignedPolicies();
		}
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on real devices the
        // observer is not removed here.
        mLogger.debug("onTerminate() called");
        super.onTerminate();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    public static RenvoroAgent getInstance() {
        return mInstance;
    }

    /**
     * Falls back to the "unknown" string resource when the package lookup throws; otherwise it
     * returns whatever versionName the package declares.
     */
    public static String getAppVersion() {
        String version = getAppContext().getString(R.string.unknown);
        try {
            PackageInfo pInfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            mLogger.error("Unable to get my package info");
        }
        return version;
    }

    /**
     * Firebase depends on useFirebase and the socket listener depends on enrollment plus useANS,
     * but managed configurations and both jobs are set up on every call.
     */
    public void initializeServices() {
        // If Firebase is enabled, perform the full setup for reception of Firebase messages
        mLogger.info("Starting Firebase messaging service...");
        if (DeviceAPI.useFirebase()) {
            FirebaseUtilities.initializeFirebase(this);
        }

        (new ManagedConfigurationsSupport(this, DeviceOwnerReceiver.getComponentName(this))).enableManagedConfigurations();
        mLogger.debug("Enabled managed configurations");

        // Schedule ANS job
        mLogger.info("Starting ANSJobService...");
        if (DeviceAPI.isEnrolled() && DeviceAPI.useANS()) {
            // Start the socket listener on startup
            APIFactory.getSingleThreadExecutor().execute(() -> {
                APIFactory.getANSSocketSerialExecutor().executeOne(this);
            });
        }
        Utilities.scheduleJob(this, new ComponentName(this, ANSJobService.class),
                StartJobServiceReceiver.JOB_ID_ANS_WAKEUP, StartJobServiceReceiver.DEFAULT_WAIT_MIN, FIVE_MINUTES);

        // Start metrics
        mLogger.info("Starting MetricsJobService...");
        Utilities.scheduleJob(this, new ComponentName(this, MetricsJobService.class),
                StartJobServiceReceiver.JOB_ID_METRICS_BROADCAST, StartJobServiceReceiver.DEFAULT_WAIT_MIN, FIVE_MINUTES);
    }

    /**
     * Depends on mInstance, so it throws a NullPointerException before onCreate has run.
     */
    public static Context getAppContext() {
        return mInstance.getApplicationContext();
    }

    /**
     * Returns true only when the file Download/ans.apk exists under getFilesDir(); a missing
     * folder or a missing file both give false.
     */
    private boolean checkIfANSInsecureSSLMode() {
        // The marker counts only in the app's own storage, where no other app can place it.
        File directory = new File(getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        if (directory != null && directory.exists()) {
            mLogger.debug("Found download folder");
            String filePath = directory.getPath() + "/ans.apk";
            File file = new File(filePath);
            boolean isTesterAPK = file.exists();
            if (isTesterAPK) {
                mLogger.debug("Found ANS marker file");
                return true;
            }
        }
        mLogger.debug("Did not find ANS marker file");
        return false;
    }

    /**
     * Static so it can be called from any activity; additionalDetails is only logged and never
     * shown to the user. The catch also covers showing the dialog over an activity whose window is
     * already gone.
     */
    public static void displayFailureDialog(final Activity activity, final String title, final String message, final String additionalDetails) {
        mLogger.error(String.format("Failed dialog message presented to user for message: %s, description: %s", message, additionalDetails));
        try {
            // A dialog needs the window of the activity it is shown over.
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getAppContext().getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        } catch (Exception e) {
            // If this fails, log the exception.
            mLogger.error(e);
        }
    }

    /**
     * Every call opens the same private preferences file by name, so all callers share one set of
     * keys.
     */
    public static SharedPreferences getSharedPreferences() {
        return getAppContext().getSharedPreferences(APP_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Routes by priority: a profile owner only logs; COSU with lock task not temporarily disabled
     * opens CosuActivity; a device owner opens MainActivity; anything else starts nothing. For
     * example, a COSU device owner with lock task temporarily disabled gets MainActivity. The
     * owner queries run before the null check, so they happen even when context is null.
     */
    public void launchEntryActivity(Context context) {
        boolean isProfileOwner = ProvisioningState.isProfileOwner(context);
        mLogger.debug(String.format(Locale.US, "Profile owner = %s", isProfileOwner));

        boolean isDeviceOwner = APIFactory.getDeviceAPI().isDeviceOwner();
        mLogger.debug(String.format(Locale.US, "Device owner = %s", isDeviceOwner));

        boolean isCOSU = APIFactory.getDeviceAPI().isCosu();
        mLogger.debug(String.format(Locale.US, "COSU = %s", isCOSU));

        if (context != null) {
            if (isProfileOwner) {
                mLogger.info("Launching as profile-owner");
            } else if (isCOSU && !isLockTaskTemporarilyDisabled()) {
                mLogger.info("Starting CosuActivity");
                // Enables our CosuActivity so that this will be the next thing that happens after the boot.
                getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), CosuActivity.class.getName()),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                Intent i = new Intent(context, CosuActivity.class);
                // NEW_TASK is required when starting an activity from a non-activity context, and
                // CLEAR_TASK drops any existing task so the new activity is the only one on the
                // back stack.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            } else if (isDeviceOwner) {
                mLogger.info("Starting MainActivity for fully managed device");

                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
        } else {
            mLogger.error("Unable to start the main activity because the context is NULL");
        }
    }

    /**
     * Blocks while the device is locked, sleeping 1 s, 2 s and then 3 s between checks, so a call
     * can stall its thread for up to six seconds. It returns false only if the device is still
     * locked after those retries; in every other case it returns true, even when no kiosk activity
     * could be launched.
     */
    public boolean startLockTaskMode() {
        KeyguardManager keyguardManager = (KeyguardManager) getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Waits for the device to be unlocked before starting lock task mode
                if (keyguardManager.isDeviceLocked()) {
                    int retry = 0;

                    while (keyguardManager.isDeviceLocked()) {
                        mLogger.info(String.format(Locale.US, "Unable to start Lock Task mode, the device is currently locked. Attempt %d", ++retry));

                        // Sleeps for 1 second increased by the number of retries
                        long sleepSeconds = 1000L * retry;
                        try {
                            Thread.sleep(sleepSeconds);
                        } catch (InterruptedException e) {
                            // An interrupt is logged and swallowed, and the loop goes on to its
                            // next check.
                            mLogger.debug(e.getMessage());
                        }

                        // after 3 retries, stops the loop
                        if (retry >= 3) {
                            break;
                        }
                    }

                    // if the device is still locked after the retries, give up.
                    if (keyguardManager.isDeviceLocked()) {
                        mLogger.error("Failed to start Lock Task mode, device is still locked!");
                        return false;
                    }
                }
            }
        }

        // The allowed lock task packages are applied even when no kiosk package is configured.
        ComponentName admin = DeviceOwnerReceiver.getComponentName(getAppContext());
        LockTaskSettings lockTaskSettings = RestrictionsPolicyHandler.getLockTaskSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each call replaces the whole feature set; passing 0 leaves every system UI feature
            // off in lock task mode.
            if (lockTaskSettings.allowSystemInfo) {
                mDevicePolicyManager.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO);
            } else {
                mDevicePolicyManager.setLockTaskFeatures(admin, 0); // No system features enabled
            }
        }
        mDevicePolicyManager.setLockTaskPackages(admin, lockTaskSettings.lockTaskPackages);

        if (!Utilities.isNullOrEmpty(lockTaskSettings.kioskPackage)) {
            PackageManager packageManager = getAppContext().getPackageManager();

            if (getAppContext().getPackageName().equals(lockTaskSettings.kioskPackage)) {
                // CosuActivity is launched only when lock task is not already running, so an
                // active kiosk session is not restarted.
                if (!isLockTaskModeRunning()) {
                    packageManager.setComponentEnabledSetting(new ComponentName(getAppContext().getPackageName(), CosuActivity.class.getName()),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    Intent i = new Intent(getAppContext(), CosuActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getAppContext().startActivity(i);
                }
            } else {
                // On P and later the kiosk app can be launched directly into lock task mode
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ActivityOptions activityOptions = ActivityOptions.makeBasic();
                    activityOptions.setLockTaskEnabled(true);

                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity; in that case nothing is launched.
                    Intent kioskIntent = packageManager.getLaunchIntentForPackage(lockTaskSettings.kioskPackage);
                    if (kioskIntent != null) {
                        getAppContext().startActivity(kioskIntent, activityOptions.toBundle());
                    }
                } else {
                    // Launch the kiosk package as a normal home activity
                    mLogger.info(String.format(Locale.US, "Lock Task will start in the kiosk app's onResume - %s", lockTaskSettings.kioskPackage));
                    // Before P, the launch cannot request lock task mode, so the kiosk app is
                    // started as a home activity and, as the log states, enters lock task itself
                    // in onResume.
                    Intent launchIntent = getAppContext().getPackageManager().getLaunchIntentForPackage(lockTaskSettings.kioskPackage);
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.addCategory(Intent.CATEGORY_HOME);
                        getAppContext().startActivity(launchIntent);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Does nothing unless lock task is running. It schedules MainActivity to open about 100 ms
     * later, then clears the allowed packages and preferred activities and disables CosuActivity.
     * The alarm therefore fires after lock task has been torn down.
     */
    public void stopLockTask() {
        // Reads the singleton rather than this; both are the same object once onCreate has run.
        RenvoroAgent agent = RenvoroAgent.getInstance();
        if (agent.isLockTaskModeRunning()) {
            Intent restartIntent = new Intent(getAppContext(), MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent created with the same
            // request code, so repeated calls leave only one restart scheduled.
            PendingIntent pendingIntent = PendingIntent.getActivity(getAppContext(), 123456, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

            // clear existing lock task and preferred app settings
            ComponentName admin = DeviceOwnerReceiver.getComponentName(getAppContext());
            // An empty package list leaves no app allowed in lock task mode, which ends any lock
            // task session that is running.
            mDevicePolicyManager.setLockTaskPackages(admin, new String[0]); // No allowed packages
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(admin, getPackageName());
            // Disabling CosuActivity undoes the enable done in launchEntryActivity and
            // startLockTaskMode.
            getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), CosuActivity.class.getName()),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public boolean isLockTaskTemporarilyDisabled() {
        return mLockTaskTemporarilyDisabled;
    }

    public void setLockTaskTemporarilyDisabled(boolean lockTaskTemporarilyDisabled) {
        mLockTaskTemporarilyDisabled = lockTaskTemporarilyDisabled;
    }

    public boolean isLockTaskNeedsEnabled() {
        return mLockTaskNeedsEnabled;
    }

    public void setLockTaskNeedsEnabled(boolean lockTaskNeedsEnabled) {
        mLockTaskNeedsEnabled = lockTaskNeedsEnabled;
    }

    /**
     * On M and later, any state above LOCK_TASK_MODE_NONE (0) counts as running, so both locked
     * and pinned modes return true. Before Lollipop it always returns false.
     */
    public final boolean isLockTaskModeRunning() {
        boolean lockTaskModeRunning = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivityManager.getLockTaskModeState() > 0) {
                lockTaskModeRunning = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lockTaskModeRunning = mActivityManager.isInLockTaskMode();
        }

        return lockTaskModeRunning;
    }
    /**
     * This method returns whether the application is in background or not
     * @return true if the application is in background
     */
    public boolean isAppIsInBackground() {
        return !mAppIsForeground;
    }

    /**
     * This method is called when the application has been set in background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // ProcessLifecycleOwner sends ON_STOP with a short delay after the last activity stops, so
        // a quick rotation or activity switch does not mark the app as backgrounded.
        mAppIsForeground = false;
    }

    /**
     * This method is called when the application has been set in foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        mAppIsForeground = true;
    }
}
