/*
 * Handles a wipe message by clearing the agent's application data, turning the message's
 * "argument" bit mask into wipe flags, and then calling wipeData. Work accounts are removed
 * afterwards.
 */
package com.renvoro.enterprise.messaging;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.utils.ApplicationDataManager;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.Locale;

public class WipeProcessor extends AbstractMessageProcessor {
    private static final Logger mLogger = Logger.getLogger(WipeProcessor.class);

    @Override
    public Intent processMessage(MdmServerMessage message) {
        ApplicationDataManager.getInstance().cleanApplicationData(RenvoroAgent.getAppContext(), false);

        int flag = 0;

        // An argument that is missing or not a number leaves flag at 0, and the wipe still runs
        // with no extra options.
        String argument = message.messageData.getString("argument");
        DevicePolicyManager dpm = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            if (!Utilities.isNullOrEmpty(argument)) {
                try {
                    int flags = Integer.parseInt(argument);
                    // For example, argument "66" (2|64) sets both checks, so on a device owner at
                    // API 22 or later flag becomes
                    // WIPE_EXTERNAL_STORAGE|WIPE_RESET_PROTECTION_DATA. Argument "0" counts as
                    // wipe-all, so only reset protection can be added.
                    boolean doFactoryReset = (flags & 2) == 2;
                    flag = doFactoryReset ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0;
                    boolean wipeOrganizationDevice = APIFactory.getDeviceAPI().isDeviceOwner();
                    boolean wipeOrganizationData = (flags & 64) == 64;
                    boolean wipeAll = flags == 0;
                    wipeOrganizationData = wipeOrganizationData || wipeAll;
                    if (wipeOrganizationDevice && wipeOrganizationData && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        flag |= DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
                    }
                } catch (NumberFormatException e) {
                    mLogger.error("wipe level is not a number", e);
                } catch (Exception e) {
                    mLogger.error(e);
                }
            }
            mLogger.info(String.format(Locale.US, "Performing WIPE command: %d", flag));
            dpm.wipeData(flag);
        }

        // This runs even when no DevicePolicyManager was returned.
        GoogleUtilities.removeWorkAccounts();

        return null;
    }
}
