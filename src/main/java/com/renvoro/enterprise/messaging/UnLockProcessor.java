/*
 * Handles an unlock message on API 26 and later by resetting the device password to empty with a
 * reset-password token. processMessage checks that the DeviceOwnerReceiver component is an active
 * admin and reads a Base64 token from the configuration store. It then confirms that the platform
 * reports a token as active before it relaxes the password constraints and resets the password. A
 * partial wake lock follows. Every path returns null, so no follow-up Intent is produced.
 */
package com.renvoro.enterprise.messaging;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/*
* Performs device UNLOCK command if received from MDM Server
*/
public class UnLockProcessor extends AbstractMessageProcessor {
    private static Logger mLogger = Logger.getLogger(UnLockProcessor.class);

    @Override
    Intent processMessage(MdmServerMessage message) {
        // isResetPasswordTokenActive and resetPasswordWithToken exist only from API 26 (O), so
        // older devices only log a warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceManagerComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
            // The policy calls below need this admin component to be active, so without it the
            // method only logs.
            if(!devicePolicyManager.isAdminActive(deviceManagerComponentName)) {
                mLogger.error("No active admin!");
            } else if (devicePolicyManager!=null) {
                String resetPasswordTokenBase64Encoded = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_DEVICE_UNLOCK_TOKEN);
                if (Utilities.isNullOrEmpty(resetPasswordTokenBase64Encoded)) {
                    mLogger.error("Performing device UNLOCK with password token: No reset password token stored on the SDS server!");
                } else {
                    // Decode Token back to bytes
                    if (!devicePolicyManager.isResetPasswordTokenActive(deviceManagerComponentName)) {
                        mLogger.info(String.format("Performing device UNLOCK with password token failed: No reset password token has been set!"));
                    } else {
                        // The stored value is Base64 text, so its UTF-8 bytes are decoded into the
                        // raw token bytes that resetPasswordWithToken expects; malformed Base64
                        // makes decode throw IllegalArgumentException, which this method does not
                        // catch.
                        byte[] token = Base64.getDecoder().decode(resetPasswordTokenBase64Encoded.getBytes(StandardCharsets.UTF_8));
                        // A minimum length of 0 and an unspecified quality are set first so that
                        // the empty password below can satisfy this admin's own constraints.
                        devicePolicyManager.setPasswordMinimumLength(deviceManagerComponentName, 0);
                        devicePolicyManager.setPasswordQuality(deviceManagerComponentName,
                                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                        try {
                            // A false result means the empty password was rejected, and that path
                            // returns before the wake lock; a token mismatch throws
                            // IllegalStateException, which is handled below.
                            if (!devicePolicyManager.resetPasswordWithToken(deviceManagerComponentName, "", token, 0)) {
                                mLogger.error("Performing device UNLOCK with password token failed: Password not acceptable for the current constraints.");
                                return null;
                            } else {
                                mLogger.info("Performing device UNLOCK with password token successful: password for the work profile has been reset!");
                            }
                        } catch (IllegalStateException ise) {
                            mLogger.error("Performing device UNLOCK with password token failed: Token does not match! ");
                        }
                        // Reached after success or after the exception is logged.
                        // PARTIAL_WAKE_LOCK keeps the CPU on, not the screen, and is released by
                        // its timeout.
                        PowerManager pm = (PowerManager) RenvoroAgent.getAppContext().getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bright_wake_lock");
                        // The timeout is 10 * 1000 = 10 000 ms.
                        wl.acquire(10 * 1000L);
                    }
                }
            } else {
                mLogger.error("No active device policy manager!");
            }
        } else {
            mLogger.warn("Performing device UNLOCK with password token not supported device API level < 26!");
        }
        return null;
    }
}
