/*
 * Answers password-compliance questions through Android's DevicePolicyManager, using the app
 * context. isDeviceCompliant requires enrollment plus both the device-level and the profile-level
 * password checks. Each check reports compliant when it cannot evaluate, for example when there is
 * no DevicePolicyManager or the app is not an active admin.
 */
package com.renvoro.enterprise.api;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;

/**
 * Compliance API
 */
public class ComplianceAPI
{
	private static Logger _logger = Logger.getLogger(ComplianceAPI.class);

	public static boolean isDeviceCompliant()
	{
		return DeviceAPI.isEnrolled() && isDevicePasswordCompliant(RenvoroAgent.getAppContext())
				&& isProfilePasswordCompliant(RenvoroAgent.getAppContext());
	}

	public static boolean isDevicePasswordCompliant(final Context context)
	{
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName compName = DeviceOwnerReceiver.getComponentName(context);

		// If the app is not the device owner, on Android N and later the check switches to the
		// parent profile instance. It then judges the device-wide password rather than the
		// profile's own password.
		if (!mDPM.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName()))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				mDPM = mDPM.getParentProfileInstance(compName);
		}

		if (mDPM == null)
		{
			_logger.info("Unable to enforce device password compliance - no DPM");
			return true;
		}
		return mDPM.isActivePasswordSufficient();
	}

	public static boolean isProfilePasswordCompliant(final Context context)
	{
		final DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (mDPM == null)
		{
			_logger.info("Unable to enforce profile password compliance - no DPM");
			return true;
		}
		ComponentName compName = DeviceOwnerReceiver.getComponentName(context);
		// The check applies only while this app's admin component is active; otherwise it reports
		// compliant.
		boolean isAdmin = mDPM.isAdminActive(compName);
		if (isAdmin)
		{
			return mDPM.isActivePasswordSufficient();
		}
		else
		{
			_logger.info("Unable to enforce profile password compliance because we are not the DeviceAdmin!");
			return true;
		}
	}

	public static Boolean isUsingUnifiedPassword()
	{
		DevicePolicyManager dpm = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The device owner always counts as using a unified password. Below Android P the
		// per-profile query is unavailable, so the result is false. Otherwise the
		// DevicePolicyManager answers for this app's admin component.
		if ((dpm != null) && dpm.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName())) {
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return false;
		} else {
			return (dpm != null) && dpm.isUsingUnifiedPassword(DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext()));
		}
	}

}
