/*
 * Reports whether the device has finished setup and whether this app owns a managed profile, and
 * enables that profile with a display name. Each method fetches the DevicePolicyManager through
 * getDevicePolicyManager on the given Context, and the class holds no state besides its logger,
 * since its constructor is private.
 */
package com.renvoro.enterprise.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.renvoro.enterprise.R;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

public class ProvisioningState {
    private static Logger mLogger = Logger.getLogger(ProvisioningState.class);

    private ProvisioningState(){}

    public static boolean isProvisioned(Context context){
        ContentResolver cr = context.getContentResolver();
        if(cr != null) {
            return isDeviceProvisioned(cr);
        }
        else {
            mLogger.error("could not get instance of ContentResolver");
            return false;
        }
    }

    private static boolean isDeviceProvisioned(final ContentResolver contentResolver){
        // A missing setting reads as the default 0, so an unknown state counts as not provisioned.
        return Settings.Global.getInt(contentResolver, Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    public static boolean isManagedProfileOwner(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);

        // If Android version is API 24 of above, the check isManagedProfile() should be made
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Asks about the receiver's admin component; any exception from the call is
                // reported as false rather than passed to the caller.
                return dpm.isManagedProfile(DeviceOwnerReceiver.getComponentName(context));
            } catch (Exception ex) {
                return false;
            }
        } else {
            // Before API 24 the check falls back to whether this package is the profile owner.
            return isProfileOwner(context);
        }
    }

    public static boolean isProfileOwner(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm.isProfileOwnerApp(context.getPackageName());
    }

    public static DevicePolicyManager getDevicePolicyManager(Context context){
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static void enableProfile(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        ComponentName adminName = DeviceOwnerReceiver.getComponentName(context);
        // The profile is named from a string resource first, then enabled, and both calls use the
        // same admin component.
        dpm.setProfileName(adminName, context.getString(R.string.work_profile_name));

        // This turns the profile on and launches the phone app to show the user a message
        // that work apps have appeared on their phone.
        dpm.setProfileEnabled(adminName);
    }
}
