package com.renvoro.enterprise.messaging;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;

/**
 * This class contains the code for handling LOCK server message.
 * Also supports handling LOCK commands in profile owner mode through the parent profile instance
 *
 */
public class LockProcessor extends AbstractMessageProcessor {
    private static Logger mLogger = Logger.getLogger(LockProcessor.class);

    @Override
    Intent processMessage(MdmServerMessage serverMessage) {
        DevicePolicyManager manager =
                (DevicePolicyManager)RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without a DevicePolicyManager the request is only logged and nothing is locked.
        if (manager == null) {
            mLogger.error("Unable to acquire profile DPM");
        } else {
            // before API 24 the device admin APIs are used directly to perform the lock operation
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mLogger.info("Performing legacy LOCK command");
                // Below API 24, lockNow is called on the app's own manager, which requires the app
                // to be an active admin with the force-lock policy.
                manager.lockNow();
            } else {
                // The admin component identifies this app's receiver when asking for the parent
                // profile instance.
                ComponentName componentName =
                        DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
                DevicePolicyManager dpm = null;
                // a device owner can lock the device directly
                if (manager.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName())) {
                    dpm = manager;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // otherwise lock through the parent profile instance
                    dpm = manager.getParentProfileInstance(componentName);
                }

                // dpm stays null if neither route yielded a manager; then only an error is logged.
                if (dpm != null) {
                    mLogger.info("Performing device LOCK command");
                    dpm.lockNow();
                } else {
                    mLogger.error("Unable to acquire device DPM");
                }
            }
        }
        return null;
    }
}
