/*
 * Reboots the device for a REBOOT request when this app is the device owner and the OS is API 24
 * (N) or later; otherwise it only logs why. It always returns null, so nothing is broadcast.
 */
package com.renvoro.enterprise.messaging;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;

import java.util.Locale;

/**
 * This class contains the methods to process the server requests to reboot the device.
 *
 */
class RebootProcessor extends AbstractMessageProcessor {
    private static final Logger mLogger = Logger.getLogger(RebootProcessor.class);

    @Override
    Intent processMessage(MdmServerMessage serverMessage) {
        DevicePolicyManager dpm =
                (DevicePolicyManager)RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (dpm == null) {
            mLogger.error("failed to obtain the PolicyManager");
        } else if (dpm.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName())) {
            // only do if running in device owner mode
            // check the version of OS
            int osVersion = Build.VERSION.SDK_INT;
            // DevicePolicyManager.reboot exists only from API 24. On API 23, for example, the log
            // reads "The device version code is 23. Version 24 or higher is required for reboot".
            if (osVersion >= Build.VERSION_CODES.N) {
                ComponentName componentName =
                        DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
                // Passes this app's admin component, which must be the device owner for the call
                // to be allowed.
                dpm.reboot(componentName);
            } else {
                mLogger.error(
                        String.format(
                                Locale.US,
                                "The device version code is %d. Version %d or higher is required for reboot",
                                osVersion, Build.VERSION_CODES.N));
            }
        } else {
            // Any app that is not the device owner ends up here, whatever mode it is actually in.
            mLogger.error("Unable to handle reboot command, device is in profile owner mode");
        }

        return null;
    }
}
