package com.renvoro.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The platform's device policy manager, which here also counts the reboots a device owner asks for. */
@Implements(DevicePolicyManager.class)
public class RebootingDevicePolicyManager extends ShadowDevicePolicyManager {
    static int sReboots;

    @Implementation
    protected void reboot(ComponentName admin) {
        sReboots++;
    }
}
