/*
 * Keeps a snapshot of device data plus cached enrollment settings for the agent. Each instance
 * owns two maps, one for properties and one for installed apps. query empties both maps and then
 * runs the shared static sensors in order, and update and updateSoftware are the write paths into
 * those maps. Static fields cache the device id, the enrolled flag and the notification-service
 * setting: each is read from the property store on first use and can be overwritten by its setter.
 * Device-owner and kiosk checks go through DevicePolicyManager and the enforced app-restrictions
 * policy. unenroll wipes the stored enrollment data and then resets accounts, work profile apps
 * and policies.
 */
package com.renvoro.enterprise.api;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.beans.Software;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.sensor.BatterySensor;
import com.renvoro.enterprise.sensor.BluetoothSensor;
import com.renvoro.enterprise.sensor.DeviceSensor;
import com.renvoro.enterprise.sensor.ISensor;
import com.renvoro.enterprise.sensor.NetworkSensor;
import com.renvoro.enterprise.sensor.SoftwareSensor;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class DeviceAPI
{
    private static Logger mLogger = Logger.getLogger(DeviceAPI.class);

    /**
     * Name/value pairs gathered during the latest query. The map is emptied at the start of every
     * query, so a reference obtained from getProperties is cleared and then refilled in place.
     */
    private HashMap<String, String> mProperties;
    /**
     * Installed-app records keyed by package name, with the same clear-then-refill lifecycle as
     * mProperties.
     */
    private HashMap<String, Software> mInstalledApps;

    /**
     * Static cache shared by all instances. It stays null until getDeviceId loads it from the
     * store or setDeviceId assigns it.
     */
    private static String mDeviceId;
    /**
     * Boxed so that null can mean not loaded yet. isEnrolled reads the store only while this is
     * null.
     */
    private static Boolean mEnrolled;
    private DevicePolicyManager mDevicePolicyManager;
    private ReplaySubject<Integer> mAnsStatus;

    /**
     * Cached value shared by useANS and useFirebase. Null makes the next check reload it from the
     * store, and clearEnrollmentData resets it to null for that reason.
     */
    private static String mNotificationService = null;

    /**
     * Held only in memory, so the sequence starts again at 0 each time this class is loaded.
     */
    private static long mSeqNum = 0;

    /**
     * Built once by the static block and shared by every DeviceAPI, so query runs the same sensor
     * objects each time, in insertion order.
     */
    private static final LinkedList<ISensor> sensors = new LinkedList<>();

    static
    {
        sensors.add(new DeviceSensor());
        sensors.add(new NetworkSensor());
        sensors.add(new SoftwareSensor());
        sensors.add(new BatterySensor());
        sensors.add(new BluetoothSensor());
    }

    public DeviceAPI()
    {
        // An RxJava ReplaySubject keeps every value passed to onNext and replays them all to any
        // later subscriber.
        mAnsStatus = ReplaySubject.create();

        mProperties = new HashMap<>();
        mInstalledApps = new HashMap<>();

        // getSystemService may return null, which is why isCosu and isDeviceOwner both test
        // mDevicePolicyManager before using it.
        mDevicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Returns the live map rather than a copy, so callers see later query and update changes.
     */
    public HashMap<String, String> getProperties()
    {
        return mProperties;
    }

    public HashMap<String, Software> getInstalledApps()
    {
        return mInstalledApps;
    }

    /**
     * True only when all three checks pass: a policy manager exists, this package is device owner,
     * and lock task is permitted for this package. Any other combination returns false. Each call
     * logs the outcome.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public final boolean isCosu()
    {
        if (mDevicePolicyManager != null &&
                mDevicePolicyManager.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName()) &&
                mDevicePolicyManager.isLockTaskPermitted(RenvoroAgent.getAppContext().getPackageName()))
        {
            mLogger.info("Device is in COSU mode");
            return true;
        }
        else
        {
            mLogger.info("Device is NOT in COSU mode");
            return false;
        }
    }

    /**
     * Same device-owner test as isCosu, but without the lock-task check and without logging.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public final boolean isDeviceOwner()
    {
        if (mDevicePolicyManager != null &&
                mDevicePolicyManager.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Looks only at the first enforced app-restrictions policy. Missing keys default to false and
     * "", so absent data yields false. Example: kiosk mode true with a kiosk package equal to this
     * app's package gives true; kiosk mode false gives false without comparing packages.
     */
    public final boolean isEnablerTheKioskApp()
    {
        boolean isKioskApp = false;

        ArrayList<EnforcedPolicy> enforced = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
        if (enforced != null && !enforced.isEmpty())
        {
            EnforcedPolicy ep = enforced.get(0);
            boolean kioskMode = ep.getPropertyBoolValue(RestrictionsPolicyHandler.KEY_KIOSK_MODE, false);
            String kioskPackageName = ep.getPropertyValue(RestrictionsPolicyHandler.KEY_KIOSK_PACKAGE, "");

            if (kioskMode)
            {
                isKioskApp = Utilities.nullSafeEquals(kioskPackageName, RenvoroAgent.getAppContext().getPackageName());
            }
        }
        return isKioskApp;
    }

    /**
     * Post-increment returns the current value and then advances it, so the first call returns 0
     * and the second returns 1.
     */
    public static long getNewSeqNum()
    {
        return mSeqNum++;
    }

    /**
     * Both maps are cleared before the sensors run so entries from an earlier query do not
     * survive. Always returns true.
     */
    public boolean query(Context context)
    {
        mLogger.info("Starting DeviceAPI query...");
        mProperties.clear();
        mInstalledApps.clear();

        for (ISensor sensor : sensors)
        {
            sensor.query(context);
        }

        mLogger.info("DeviceAPI query finished");
        return true;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void update(String key, String value)
    {
        mProperties.put(key, value);
    }
    /**
     * A repeated package name replaces the earlier record.
     */
    public void updateSoftware(String packageName, Software info)
    {
        mInstalledApps.put(packageName, info);
    }

    /**
     * synchronized so that concurrent callers push into the subject one at a time, as Rx requires
     * for onNext.
     */
    public synchronized void setAnsStatus(int status)
    {
        if (mAnsStatus != null)
        {
            mAnsStatus.onNext(status);
        }
    }

    /**
     * After the first load the cached string is reused until setNotificationService or
     * clearEnrollmentData changes it. The match ignores case, so "ANS" gives true, while null or
     * "" gives false.
     */
    public static boolean useANS()
    {
        if (mNotificationService == null)
        {
            mNotificationService = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_NOTIFICATION_SERVICE);
        }
        return
            mNotificationService != null &&
            !mNotificationService.isEmpty()&&
            mNotificationService.equalsIgnoreCase("ans");
    }

    /**
     * Shares the cache with useANS. True only for "fcm" ignoring case, so useANS and useFirebase
     * are never both true.
     */
    public static boolean useFirebase()
    {
        if (mNotificationService == null)
        {
            mNotificationService = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_NOTIFICATION_SERVICE);
        }
        return
            mNotificationService != null &&
            !mNotificationService.isEmpty()&&
            mNotificationService.equalsIgnoreCase("fcm");
    }

    /**
     * Changes only the in-memory cache; nothing is written to the property store.
     */
    public static void setNotificationService(String notificationService)
    {
        mNotificationService = notificationService;
    }

    /**
     * If the store returns null, the cache stays null and the next call queries the store again.
     */
    public static String getDeviceId()
    {
        if (mDeviceId == null)
        {
            mDeviceId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_DEVICE_ID);
        }
        return mDeviceId;
    }

    /**
     * Cache only, unlike setEnrolled, which also writes to the store.
     */
    public static void setDeviceId(String deviceId)
    {
        mDeviceId = deviceId;
    }

    public static boolean isEnrolled()
    {
        if (mEnrolled == null)
        {
            mEnrolled = APIFactory.getPropertyStore().getConfigurationValueBoolean(Configuration.NAME_ENROLLED);
        }
        return mEnrolled;
    }

    /**
     * Updates the cache and stores "true" or "false" so the two stay in step.
     */
    public static void setEnrolled(boolean isEnrolled)
    {
        mEnrolled = isEnrolled;
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLED, isEnrolled ? "true" : "false");
    }

    /**
     * Marks the device not enrolled in both cache and store, and blanks the stored EULA, server,
     * token, Firebase and default-permission settings with empty strings. mNotificationService is
     * then set to null, so the next useANS or useFirebase call reloads the now-empty setting and
     * returns false.
     */
    public static void clearEnrollmentData()
    {
        mEnrolled = false;
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLED, "false");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_EULA_ID, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_EULA_DATA, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_TYPE, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_ADDRESS, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_PORT_HTTP, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_PORT_HTTPS, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_TOKEN, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_GMS_TOKEN, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_NOTIFICATION_SERVICE, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_TOKEN, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_PROJECT_ID, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_PROJECT_NUMBER, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_APP_ID, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_API_KEY, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_CLIENT_ID, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_CLIENT_TYPE, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_DATABASE_URL, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_PACKAGE_NAME, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_STORAGE_BUCKET, "");
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_DEFAULT_RUNTIME_PERMISSION, "");
        mNotificationService = null;
        RenvoroAgent instance = RenvoroAgent.getInstance();
        instance.setLockTaskTemporarilyDisabled(false);
    }

    public static void unenroll()
    {
        // After this is called, we'll no longer be enrolled, and the
        // current EULA text can be overwritten.
        clearEnrollmentData();

        // On unenroll, remove all Google work accounts.
        GoogleUtilities.removeWorkAccounts();

        // On unenroll, re-enable Work Profile apps
        DeviceOwnerReceiver.toggleWorkProfileApps(false);

        // On unenroll, enforce the default policies
        APIFactory.getPolicyAPI().enforceDefaultPolicies();

        // Remove all assigned policies
        APIFactory.getPolicyAPI().removeAllPolicies();
    }

    /**
     * A null or empty stored value is replaced by Configuration.VALUE_AVALANCHE.
     */
    public static String getMDMServerType()
    {
        String setting = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_TYPE);
        if (Utilities.isNullOrEmpty(setting))
        {
            setting = Configuration.VALUE_AVALANCHE;
        }
        return setting;
    }
}
