/*
 * Applies the app-restriction policy to an Android device through DevicePolicyManager, and answers
 * lock-task and admin-override queries from the stored result. enforceAssignedPolicies takes the
 * first assigned policy of this type from the property store and copies its values into an
 * enforced record, with a status for each key. It saves that record, and enforceUserRestrictions
 * then reads it back to apply user restrictions and correct those statuses. Lock task is set up
 * from numbered whitelist keys and is started on a background thread only after the record is
 * saved. getLockTaskSettings, isAdminOverrideEnabled and authenticateAdminOverridePassword read
 * only the saved enforced record, never the assigned one.
 */
package com.renvoro.enterprise.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.beans.LockTaskSettings;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * All platform calls go through one shared DevicePolicyManager and admin component held in static
 * fields. Instances keep no state of their own, so every call works from what the property store
 * holds at that moment.
 */
public class RestrictionsPolicyHandler implements IPolicyHandler {
	/**
	 * Chooses the branch in enforceAssignedPolicies. Only the none and lock-task values are acted
	 * on. Any other value, including the empty default, is recorded as failed-unmanaged and stops
	 * lock task.
	 */
	private static final String				KEY_RESTRICTIONS_TYPE									= "policy.app.restriction.type";

	public static final String				KEY_KIOSK_PACKAGE										= "policy.app.kioskpackagename";
	public static final String				KEY_KIOSK_MODE											= "policy.app.kioskmode";
	public static final String				KEY_KIOSK_WHITELIST_COUNT								= "policy.app.kioskmode.whitelist.count";
	/**
	 * These format keys take a zero-based index: with a count of 2, the keys read are
	 * ...whitelist.0.* and ...whitelist.1.*. They are formatted with Locale.US so the digits stay
	 * ASCII.
	 */
	private static final String				KEY_KIOSK_WHITELIST_APP_NAME							= "policy.app.kioskmode.whitelist.%d.name";
	public static final String				KEY_KIOSK_WHITELIST_APP_PACKAGE							= "policy.app.kioskmode.whitelist.%d.package";
	private static final String				KEY_KIOSK_ENABLE_SYSTEM_INFO							= "policy.app.kiosk.enableSystemInfo";

	/**
	 * Both override keys are later read back from the saved enforced record, not from the assigned
	 * policy, by isAdminOverrideEnabled and authenticateAdminOverridePassword.
	 */
	private static final String				KEY_ENABLE_ADMIN_OVERRIDE								= "policy.app.restriction.enableAdminOverride";
	private static final String				KEY_ADMIN_OVERRIDE_PASSWORD								= "policy.app.restriction.adminOverride.password";

	// UserManager restrictions policy values
	private static final String				KEY_DISABLE_FACTORY_RESET_SETTINGS						= "policy.app.restriction.disableFactoryResetSettings";
	/**
	 * This key is not a user restriction. Its value goes into the GMS application restrictions
	 * through setDisableFactoryResetProtection.
	 */
	private static final String				KEY_DISABLE_FACTORY_RESET_PROTECTION					= "policy.app.restriction.disableFactoryResetProtection";
	private static final String				KEY_DISABLE_MANAGED_APP_UNINSTALL						= "policy.app.restriction.disableManagedAppUninstall";
	private static final String				KEY_DISABLE_MODIFY_ACCOUNTS								= "policy.app.restriction.disableModifyAccounts";
	/**
	 * Safe boot and USB debugging are allow flags, so enforceUserRestrictions passes their
	 * negation to the matching DISALLOW restriction.
	 */
	private static final String				KEY_ALLOW_SAFE_BOOT										= "policy.app.restriction.allowSafeBoot";
	/**
	 * This value is passed through as is, so true adds DISALLOW_INSTALL_UNKNOWN_SOURCES. Neither
	 * this key nor safe boot is recorded by the device-owner branch of enforceAssignedPolicies.
	 * Both first enter the enforced record through the catch-all loop as failed-unmanaged, and
	 * enforceUserRestrictions then replaces that status with the platform result.
	 */
	private static final String				KEY_ALLOW_UNKNOWN_SOURCES								= "policy.app.restriction.disableUnknownSources";
	private static final String				KEY_ALLOW_USB_DEBUGGING									= "policy.app.restriction.allowUsbDebugging";

	/**
	 * These two keys map to keyguard feature bits, not user restrictions. updateKeyguardFeatures
	 * sets or clears one bit for each.
	 */
	private static final String				KEY_DISABLE_KEYGUARD_CAMERA								= "policy.app.restriction.disableKeyguardCamera";
	private static final String				KEY_DISABLE_SMART_LOCK									= "policy.app.restriction.disableSmartLock";

	private static final String				RESTRICTIONS_TYPE_NONE									= "none";
	private static final String				RESTRICTIONS_TYPE_LOCKTASK								= "lock-task";

	/**
	 * Evaluated at class load, so RenvoroAgent.getAppContext() must already return a context before
	 * this class is first touched. The same holds for the admin component and the policy manager
	 * below.
	 */
	private static final String[]			_defaultLockTaskApps									= new String[] { RenvoroAgent.getAppContext().getPackageName(), "com.android.settings", "com.android.providers.settings",
			"com.google.android.gms.location.settings", "com.google.android.gms.location.settings.LocationAccuracyActivity" };
	/**
	 * Appended to the defaults only when the agent's package name ends in .debug; see
	 * getDefaultLockTaskApps.
	 */
	private static final String[]			_debugLockTaskApps										= new String[] { RenvoroAgent.getAppContext().getPackageName(), "com.android.systemui", "com.google.android.packageinstaller",
			"com.android.systemui.usb.UsbDebuggingActivity" };

	private static final Logger				mLogger													= Logger.getLogger(RestrictionsPolicyHandler.class);

	private static final ComponentName		mAdminComponentName										= DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
	private static final DevicePolicyManager	mDevicePolicyManager									= (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

	/**
	 * Returns the first stored enforced record of this type. It returns null when the store gives
	 * null or an empty list, and any further records are ignored.
	 */
	private static EnforcedPolicy getEnforcedPolicy() {
		EnforcedPolicy enforcedPolicy = null;
		ArrayList<EnforcedPolicy> enforcedPolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
		if ((enforcedPolicies != null) && !enforcedPolicies.isEmpty()) {
			enforcedPolicy = enforcedPolicies.get(0);
		}
		return enforcedPolicy;
	}

	/**
	 * Enforces the first assigned policy when it exists and is enabled, and undoes the settings
	 * otherwise. It returns true on both paths. A disabled policy is treated like no policy, and
	 * the stored enforced record is left in place. The enforced record is reused from the store
	 * when one exists, or created with the assigned description.
	 */
	@Override
	public boolean enforceAssignedPolicies() {
		boolean success;

		AssignedPolicy assignedPolicy = null;
		ArrayList<AssignedPolicy> assignedPolicies = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
		if ((assignedPolicies != null) && !assignedPolicies.isEmpty()) {
			assignedPolicy = assignedPolicies.get(0);
		}

		final EnforcedPolicy enforcedPolicy = getEnforcedPolicy();

		if ((assignedPolicy != null) && assignedPolicy.isEnabled()) {
			EnforcedPolicy newEnforcedPolicy = enforcedPolicy;
			if (newEnforcedPolicy == null) {
				newEnforcedPolicy = new EnforcedPolicy();
				newEnforcedPolicy.setDescription(assignedPolicy.getDescription());
			}
			// Identity and revision are copied from the assigned policy even into a reused record,
			// so the record matches the policy just applied. The timestamp marks this run.
			newEnforcedPolicy.setGuid(assignedPolicy.getGuid());
			newEnforcedPolicy.setName(assignedPolicy.getName());
			newEnforcedPolicy.setRevision(assignedPolicy.getRevision());
			newEnforcedPolicy.setTimestamp(new Timestamp(System.currentTimeMillis()));

			// Admin Override
			boolean enableAdminOverride = assignedPolicy.getPropertyBoolValue(KEY_ENABLE_ADMIN_OVERRIDE, false);
			setEnforcedPolicyProperty(assignedPolicy, newEnforcedPolicy, KEY_ENABLE_ADMIN_OVERRIDE, EnforcedPolicy.STATUS_SUCCESS);
			// When override is off, the password is still stored but marked failed-unmanaged, so
			// it is reported as not applied.
			setEnforcedPolicyProperty(assignedPolicy, newEnforcedPolicy, KEY_ADMIN_OVERRIDE_PASSWORD, enableAdminOverride ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_UNMANAGED);

			// Restrictions Type
			String restrictionsType = assignedPolicy.getPropertyValue(KEY_RESTRICTIONS_TYPE, "");

			// Only a device owner gets these settings. A profile owner just logs the type, and its
			// keys are then picked up by the catch-all loop below.
			if (APIFactory.getDeviceAPI().isDeviceOwner()) {
				switch (restrictionsType) {
				case RESTRICTIONS_TYPE_LOCKTASK:
					int status = enforceLockTaskMode(assignedPolicy, newEnforcedPolicy);
					newEnforcedPolicy.addOrUpdate(KEY_RESTRICTIONS_TYPE, restrictionsType, status);
					break;
				case RESTRICTIONS_TYPE_NONE:
					// Choosing none stops any running lock task before success is recorded.
					removeLockTaskSettings();
					newEnforcedPolicy.addOrUpdate(KEY_RESTRICTIONS_TYPE, restrictionsType, EnforcedPolicy.STATUS_SUCCESS);
					break;
				default:
					mLogger.info(String.format("DeviceOwner - Unimplemented restrictions type: %s", restrictionsType));
					newEnforcedPolicy.addOrUpdate(KEY_RESTRICTIONS_TYPE, restrictionsType, EnforcedPolicy.STATUS_FAILED_UNMANAGED);
					removeLockTaskSettings();
					break;
				}

				// This status and the next three user-restriction statuses are provisional.
				// enforceUserRestrictions runs after the save, re-reads these keys and replaces
				// each status with the result of its platform call.
				newEnforcedPolicy.addOrUpdate(KEY_DISABLE_FACTORY_RESET_SETTINGS, assignedPolicy.getPropertyValue(KEY_DISABLE_FACTORY_RESET_SETTINGS, "false"), EnforcedPolicy.STATUS_SUCCESS);

				String sDisableFactoryResetProtection = assignedPolicy.getPropertyValue(KEY_DISABLE_FACTORY_RESET_PROTECTION, "false");
				boolean disableFactoryResetProtection = sDisableFactoryResetProtection.equalsIgnoreCase("true");
				// The platform call runs before the value is recorded, and its outcome does not
				// affect the status written here.
				setDisableFactoryResetProtection(disableFactoryResetProtection);
				newEnforcedPolicy.addOrUpdate(KEY_DISABLE_FACTORY_RESET_PROTECTION, sDisableFactoryResetProtection, EnforcedPolicy.STATUS_SUCCESS);

				newEnforcedPolicy.addOrUpdate(KEY_DISABLE_MANAGED_APP_UNINSTALL, assignedPolicy.getPropertyValue(KEY_DISABLE_MANAGED_APP_UNINSTALL, "false"), EnforcedPolicy.STATUS_SUCCESS);

				newEnforcedPolicy.addOrUpdate(KEY_DISABLE_MODIFY_ACCOUNTS, assignedPolicy.getPropertyValue(KEY_DISABLE_MODIFY_ACCOUNTS, "false"), EnforcedPolicy.STATUS_SUCCESS);

				newEnforcedPolicy.addOrUpdate(KEY_ALLOW_USB_DEBUGGING, assignedPolicy.getPropertyValue(KEY_ALLOW_USB_DEBUGGING, "false"), EnforcedPolicy.STATUS_SUCCESS);

				String sDisableCamera = assignedPolicy.getPropertyValue(KEY_DISABLE_KEYGUARD_CAMERA, "false");
				// The status comes from whether the keyguard mask read back after the write
				// matches the requested one. Any value other than true (case-insensitive) clears
				// the bit.
				newEnforcedPolicy.addOrUpdate(KEY_DISABLE_KEYGUARD_CAMERA, sDisableCamera, updateKeyguardFeatures(DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA, sDisableCamera.equalsIgnoreCase("true")) ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);

				String sDisableSmartLock = assignedPolicy.getPropertyValue(KEY_DISABLE_SMART_LOCK, "false");
				newEnforcedPolicy.addOrUpdate(KEY_DISABLE_SMART_LOCK, sDisableSmartLock, updateKeyguardFeatures(DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS, sDisableSmartLock.equalsIgnoreCase("true")) ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);

			} else { // Profile Owner
				mLogger.info(String.format("ProfileOwner - Unsupported restrictions type: %s", restrictionsType));
			}

			// Handle any other AssignedPolicy properties not explicitly enforced
			for (AssignedPolicyProperty p : assignedPolicy.getProperties()) {
				// Any assigned key not yet recorded is stored as failed-unmanaged, so the record
				// lists every assigned key. Keys already present keep their value and status.
				if (!newEnforcedPolicy.getProperties().containsKey(p.mName)) {
					EnforcedPolicyProperty ep = new EnforcedPolicyProperty(null, assignedPolicy.getId(), p.mName, p.mValue, EnforcedPolicy.STATUS_FAILED_UNMANAGED);
					newEnforcedPolicy.getProperties().put(p.mName, ep);
				}
			}

			// The save must come before enforceUserRestrictions(true). That method loads the
			// enforced record from the store, and would otherwise see the previous record or none.
			APIFactory.getPropertyStore().saveEnforcedPolicy(newEnforcedPolicy);
			success = true;
			enforceUserRestrictions(true);
		} else {
			// device-owner restriction removals
			if (APIFactory.getDeviceAPI().isDeviceOwner()) {
				removeDeviceOwnerSettings();
				// Only the device-owner path turns factory reset protection back off; the
				// profile-owner path makes no such call.
				setDisableFactoryResetProtection(false);
			} else {
				removeProfileOwnerSettings();
			}

			// both device & profile owner need to clear any user restrictions
			// profile-owner would be prior settings
			enforceUserRestrictions(false);

			success = true;
		}

		return success;
	}

	/**
	 * Uses the same first-record lookup as getEnforcedPolicy. Returns false when nothing is
	 * enforced or the key is absent.
	 */
	public static boolean isAdminOverrideEnabled() {
		boolean enabled;

		EnforcedPolicy enforcedPolicy = null;
		ArrayList<EnforcedPolicy> enforcedPolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
		if ((enforcedPolicies != null) && !enforcedPolicies.isEmpty()) {
			enforcedPolicy = enforcedPolicies.get(0);
		}

		if (enforcedPolicy == null) {
			enabled = false;
			mLogger.debug("isAdminOverrideEnabled() = false, no enforced policy");
		} else {
			enabled = enforcedPolicy.getPropertyBoolValue(KEY_ENABLE_ADMIN_OVERRIDE, false);
		}

		return enabled;
	}

	/**
	 * Returns true only when all of these hold: a non-empty password is supplied, an enforced
	 * record exists, override is enabled in it, and its stored password is non-empty and equal.
	 * The comparison uses equals, so a stored "Abc" rejects "abc".
	 */
	public static boolean authenticateAdminOverridePassword(String adminOverridePassword) {
		boolean authenticated = false;

		if (Utilities.isNullOrEmpty(adminOverridePassword)) {
			authenticated = false;
			mLogger.debug("authenticateAdminOverridePassword() = false, no password supplied");
		} else {

			EnforcedPolicy enforcedPolicy = null;
			ArrayList<EnforcedPolicy> enforcedPolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
			if ((enforcedPolicies != null) && !enforcedPolicies.isEmpty()) {
				enforcedPolicy = enforcedPolicies.get(0);
			}

			if (enforcedPolicy == null) {
				authenticated = false;
				mLogger.debug("authenticateAdminOverridePassword() = false, no enforced policy");
			} else {
				boolean enabled = enforcedPolicy.getPropertyBoolValue(KEY_ENABLE_ADMIN_OVERRIDE, false);

				if (!enabled) {
					authenticated = false;
					mLogger.debug("authenticateAdminOverridePassword() = false, override not enabled");
				} else {
					String password = enforcedPolicy.getPropertyValue(KEY_ADMIN_OVERRIDE_PASSWORD, "");

					if (Utilities.isNullOrEmpty(password)) {
						authenticated = false;
						mLogger.debug("authenticateAdminOverridePassword() = false, no password enforced");
					} else {
						authenticated = adminOverridePassword.equals(password);
					}

				}// end-else-else
			}// end-else
		}//end-else
		
		return authenticated;
	}

	/**
	 * Builds a new array on each call from the defaults, plus the debug entries for a .debug
	 * package. Callers can extend the list they build from it without touching the static arrays.
	 */
	private static String[] getDefaultLockTaskApps() {
		String[] apps;

		ArrayList<String> appList = new ArrayList<String>(Arrays.asList(_defaultLockTaskApps));

		String packageName = RenvoroAgent.getAppContext().getPackageName();
		if (!Utilities.isNullOrEmpty(packageName)) {
			if (packageName.endsWith(".debug")) {
				appList.addAll(Arrays.asList(_debugLockTaskApps));
			}
		}

		apps = appList.toArray(new String[0]);

		return apps;
	}

	/**
	 * No default restrictions exist for this type, so it reports success without any platform
	 * call.
	 */
	@Override
	public boolean enforceDefaultPolicies() {
		boolean success;

		success = true;

		return success;
	}

	/**
	 * Undoes the platform settings first, then deletes both the assigned and enforced records of
	 * this type. Afterwards getLockTaskSettings finds no record and falls back to the defaults.
	 */
	@Override
	public boolean removePolicies() {
		boolean success;

		// device-owner restriction removals
		if (APIFactory.getDeviceAPI().isDeviceOwner()) {
			removeDeviceOwnerSettings();
		} else {
			removeProfileOwnerSettings();
		}

		APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
		APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);

		success = true;

		return success;
	}

	/**
	 * enforceUserRestrictions(false) and clearUserRestrictions clear the same restriction set, the
	 * first through setUserRestriction and the second with direct calls. Lock task is stopped
	 * last.
	 */
	private void removeDeviceOwnerSettings() {
		enforceUserRestrictions(false);
		clearUserRestrictions();
		removeLockTaskSettings();
	}

	private void removeLockTaskSettings() {
		RenvoroAgent.getInstance().stopLockTask();
	}

	/**
	 * A profile owner only has its user restrictions cleared; lock task and factory reset
	 * protection are left alone.
	 */
	private void removeProfileOwnerSettings() {
		clearUserRestrictions();
	}

	/**
	 * Configures lock task from the kiosk keys and records a status for each key. It returns
	 * STATUS_FAILED_GENERAL only for a null policy and STATUS_SUCCESS otherwise, so per-key
	 * failures appear only in the record.
	 */
	private Integer enforceLockTaskMode(AssignedPolicy assignedPolicy, EnforcedPolicy enforcedPolicy) {
		int status;

		if (assignedPolicy == null) {
			mLogger.error("enforceLockTaskMode() called with NULL assignedPolicy");
			status = EnforcedPolicy.STATUS_FAILED_GENERAL;
		} else {
			String kioskPkgName = "";

			boolean isKioskModeEnabled = assignedPolicy.getPropertyBoolValue(KEY_KIOSK_MODE, false);
			kioskPkgName = assignedPolicy.getPropertyValue(KEY_KIOSK_PACKAGE, "");
			int whitelistAppsCount = assignedPolicy.getPropertyIntValue(KEY_KIOSK_WHITELIST_COUNT, 0);
			boolean enableSystemInfo = assignedPolicy.getPropertyBoolValue(KEY_KIOSK_ENABLE_SYSTEM_INFO, false);

			boolean isKioskSystemInfoSuccess = false;
			boolean isKioskModeSymSuccess = false;
			boolean isKioskPkgNameSuccess = false;
			boolean isWhiteListSuccess = false;

			if (isKioskModeEnabled) {
				// Lock task features exist only from Android P. Below P, the system-info status
				// stays failed even when kiosk mode is on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					if (enableSystemInfo) {
						mDevicePolicyManager.setLockTaskFeatures(mAdminComponentName, DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO);
					} else {
						mDevicePolicyManager.setLockTaskFeatures(mAdminComponentName, 0); //disable all features
					}
					isKioskSystemInfoSuccess = true;
				}

				ArrayList<String> appList = new ArrayList<String>(whitelistAppsCount);

				String nameKey;
				String appName;
				String packageKey;
				String packageName;

				for (int i = 0; i < whitelistAppsCount; i++) {
					nameKey = String.format(Locale.US, KEY_KIOSK_WHITELIST_APP_NAME, i);
					appName = assignedPolicy.getPropertyValue(nameKey, "");

					packageKey = String.format(Locale.US, KEY_KIOSK_WHITELIST_APP_PACKAGE, i);
					packageName = assignedPolicy.getPropertyValue(packageKey, "");

					// Entries with an empty package are left out of the allowed list, and both of
					// their keys are recorded as failed. Example: count 2, index 0 package
					// pkg.one, index 1 empty gives [pkg.one]; the agent and default packages are
					// then appended.
					if (!Utilities.isNullOrEmpty(packageName)) {
						appList.add(packageName.trim());

						enforcedPolicy.addOrUpdate(nameKey, appName, EnforcedPolicy.STATUS_SUCCESS);
						enforcedPolicy.addOrUpdate(packageKey, packageName, EnforcedPolicy.STATUS_SUCCESS);
					} else {
						enforcedPolicy.addOrUpdate(nameKey, appName, EnforcedPolicy.STATUS_FAILED_GENERAL);
						enforcedPolicy.addOrUpdate(packageKey, packageName, EnforcedPolicy.STATUS_FAILED_GENERAL);
					}
				}

				// The agent's own package must always be allowed in lock task mode
				boolean found = false;
				for (String item : appList) {
					if (item.equals(RenvoroAgent.getAppContext().getPackageName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					appList.add(RenvoroAgent.getAppContext().getPackageName());
				}

				// A default is added only when absent, so a whitelist entry that repeats a default
				// keeps its earlier position and appears once.
				for (String item : getDefaultLockTaskApps()) {
					if (!appList.contains(item)) {
						appList.add(item);
					}
				}

				String[] lockTaskApps = appList.toArray(new String[0]);
				mDevicePolicyManager.setLockTaskPackages(mAdminComponentName, lockTaskApps);
				isKioskModeSymSuccess = true;
				isWhiteListSuccess = true;

				isKioskPkgNameSuccess = true;
			} else {
				// Lock task mode disabled
				String[] lockTaskApps = getDefaultLockTaskApps();
				// With kiosk mode off, only the defaults are allowed and all four kiosk statuses
				// end up failed. Lock task is not started here.
				mDevicePolicyManager.setLockTaskPackages(mAdminComponentName, lockTaskApps);
			}
			// Update enforced policy values
			enforcedPolicy.addOrUpdate(KEY_KIOSK_MODE, Boolean.toString(isKioskModeEnabled), (isKioskModeSymSuccess ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL));
			// The kiosk package is only recorded here; this method neither checks nor launches it.
			enforcedPolicy.addOrUpdate(KEY_KIOSK_PACKAGE, kioskPkgName, (isKioskPkgNameSuccess ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL));
			enforcedPolicy.addOrUpdate(KEY_KIOSK_WHITELIST_COUNT, String.valueOf(whitelistAppsCount), (isWhiteListSuccess ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL));
			enforcedPolicy.addOrUpdate(KEY_KIOSK_ENABLE_SYSTEM_INFO, Boolean.toString(enableSystemInfo), (isKioskSystemInfoSuccess ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL));

			if (isKioskModeSymSuccess) {
				// The thread reads these settings back from the store, so they are stored first.
				APIFactory.getPropertyStore().saveEnforcedPolicy(enforcedPolicy);
				new Thread(() -> RenvoroAgent.getInstance().startLockTaskMode()).start();
			}
			status = EnforcedPolicy.STATUS_SUCCESS;
		}

		return status;
	}

	/**
	 * Rebuilds the allowed list from the saved record with the same ordering and default rules as
	 * enforceLockTaskMode, so the two must change together. With no record, or with kiosk mode
	 * off, it returns the defaults, no kiosk package and system info off.
	 */
	public static LockTaskSettings getLockTaskSettings() {
		LockTaskSettings lockTaskSettings = new LockTaskSettings();

		EnforcedPolicy enforcedPolicy = getEnforcedPolicy();

		if (enforcedPolicy == null) {
			lockTaskSettings.kioskPackage = null;
			// default to the minimum kiosk mode apps
			String[] lockTaskApps = getDefaultLockTaskApps();
			lockTaskSettings.lockTaskPackages = lockTaskApps;

			lockTaskSettings.allowSystemInfo = false;
		} else {
			String kioskPkgName = "";

			boolean enabled = enforcedPolicy.getPropertyBoolValue(KEY_KIOSK_MODE, false);
			int packagesCount = enforcedPolicy.getPropertyIntValue(KEY_KIOSK_WHITELIST_COUNT, 0);

			if (enabled) {
				ArrayList<String> appList = new ArrayList<String>(packagesCount);

				String name;
				String packageName;

				for (int i = 0; i < packagesCount; i++) {
					// Only package keys are read. Failed entries were stored with an empty
					// package, so they are skipped again here.
					name = String.format(Locale.US, KEY_KIOSK_WHITELIST_APP_PACKAGE, i);
					packageName = enforcedPolicy.getPropertyValue(name, "");

					if (!Utilities.isNullOrEmpty(packageName)) {
						appList.add(packageName.trim());
					}
				}

				// The agent's own package must always be allowed in lock task mode
				boolean found = false;
				for (String item : appList)
				{
					if (item.equals(RenvoroAgent.getAppContext().getPackageName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					appList.add(RenvoroAgent.getAppContext().getPackageName());
				}
				
				for (String item : getDefaultLockTaskApps()) {
					if (!appList.contains(item)) {
						appList.add(item);
					}
				}

				kioskPkgName = enforcedPolicy.getPropertyValue(KEY_KIOSK_PACKAGE, "");
				lockTaskSettings.kioskPackage = kioskPkgName;
				lockTaskSettings.lockTaskPackages = appList.toArray(new String[0]);

				lockTaskSettings.allowSystemInfo = enforcedPolicy.getPropertyBoolValue(KEY_KIOSK_ENABLE_SYSTEM_INFO, false);
			} else {
				lockTaskSettings.kioskPackage = null;
				// default to the minimum kiosk mode apps
				lockTaskSettings.lockTaskPackages = getDefaultLockTaskApps();

				lockTaskSettings.allowSystemInfo = false;
			}
		}

		return lockTaskSettings;
	}

	/**
	 * Reads the current GMS application-restrictions bundle, sets only this one flag and writes
	 * the bundle back, so its other keys are kept. A broadcast limited to the GMS package then
	 * announces the change.
	 */
	private void setDisableFactoryResetProtection(boolean disable) {
		// Set the FRP admin flag through the GMS application restrictions
		String packageName = "com.google.android.gms";
		Intent intent;
		Bundle bundle = mDevicePolicyManager.getApplicationRestrictions(mAdminComponentName, packageName);
		bundle.putBoolean("disableFactoryResetProtectionAdmin", disable);
		mDevicePolicyManager.setApplicationRestrictions(mAdminComponentName, packageName, bundle);

		// notify the gmsCore component of the configuration change
		intent = new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED");
		intent.setPackage("com.google.android.gms");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RenvoroAgent.getAppContext().sendBroadcast(intent);

	}
	
	/**
	 * Returns true when the platform call succeeds. It returns false for a null or empty key, or
	 * when the call throws; the exception is logged.
	 */
	private boolean setUserRestriction(String key, boolean restrict) {
		boolean success = false;
		if (!Utilities.isNullOrEmpty(key)) {
			if (restrict) {
				try {
				mDevicePolicyManager.addUserRestriction(mAdminComponentName, key);
				success = true;
				} catch (Exception ex) {
					mLogger.debug(String.format(Locale.US, "Failed to addUserRestriction for %s - %s", key, ex.getMessage()));
				}
			} else {
				try {
				mDevicePolicyManager.clearUserRestriction(mAdminComponentName, key);
				success = true;
				} catch (Exception ex) {
					mLogger.debug(String.format(Locale.US, "Failed to clearUserRestriction for %s - %s", key, ex.getMessage()));
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Each clear has its own try, so one failure does not stop the rest; failures are only logged.
	 * DISALLOW_SAFE_BOOT is cleared only from Android M.
	 */
	private void clearUserRestrictions() {
		try {
			mDevicePolicyManager.clearUserRestriction(mAdminComponentName, UserManager.DISALLOW_FACTORY_RESET);
		} catch (Exception ex) {
			mLogger.debug(String.format(Locale.US, "Failed to clearUserRestriction for %s - %s", UserManager.DISALLOW_FACTORY_RESET, ex.getMessage()));
		}
		
		try {
			mDevicePolicyManager.clearUserRestriction(mAdminComponentName, UserManager.DISALLOW_UNINSTALL_APPS);
		} catch (Exception ex) {
			mLogger.debug(String.format(Locale.US, "Failed to clearUserRestriction for %s - %s", UserManager.DISALLOW_UNINSTALL_APPS, ex.getMessage()));
		}
		
		try {
			mDevicePolicyManager.clearUserRestriction(mAdminComponentName, UserManager.DISALLOW_MODIFY_ACCOUNTS);
		} catch (Exception ex) {
			mLogger.debug(String.format(Locale.US, "Failed to clearUserRestriction for %s - %s", UserManager.DISALLOW_MODIFY_ACCOUNTS, ex.getMessage()));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				mDevicePolicyManager.clearUserRestriction(mAdminComponentName, UserManager.DISALLOW_SAFE_BOOT);
			} catch (Exception ex) {
				mLogger.debug(String.format(Locale.US, "Failed to clearUserRestriction for %s - %s", UserManager.DISALLOW_SAFE_BOOT, ex.getMessage()));
			}
		}
		
		try {
			mDevicePolicyManager.clearUserRestriction(mAdminComponentName, UserManager.DISALLOW_DEBUGGING_FEATURES);
		} catch (Exception ex) {
			mLogger.debug(String.format(Locale.US, "Failed to clearUserRestriction for %s - %s", UserManager.DISALLOW_DEBUGGING_FEATURES, ex.getMessage()));
		}
		
		try {
			mDevicePolicyManager.clearUserRestriction(mAdminComponentName, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
		} catch (Exception ex) {
			mLogger.debug(String.format(Locale.US, "Failed to clearUserRestriction for %s - %s", UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, ex.getMessage()));
		}
		
	}
	
	/**
	 * With enforce true and a stored record, each restriction is set from its key, and a missing
	 * key means false except for unknown sources. The status of each present key is replaced by
	 * the platform result, and the record is saved again. Otherwise every restriction is cleared
	 * and nothing is saved.
	 */
	private void enforceUserRestrictions(boolean enforce) {
		EnforcedPolicy enforcedPolicy = null;
		ArrayList<EnforcedPolicy> enforcedPolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_APP_RESTRICTIONS);
		if ((enforcedPolicies != null) && !enforcedPolicies.isEmpty()) {
			enforcedPolicy = enforcedPolicies.get(0);
		}

		if (enforce && (enforcedPolicy != null)) {
			boolean success;
			EnforcedPolicyProperty property;
			boolean value;

			// Factory reset
			property = enforcedPolicy.getProperty(KEY_DISABLE_FACTORY_RESET_SETTINGS);
			value = false;
			if (property != null) {
				 value = property.getBooleanValue();
			}

			success = setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, value);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_FACTORY_RESET to %s", value));
			}
			if (property != null) {
				enforcedPolicy.addOrUpdate(KEY_DISABLE_FACTORY_RESET_SETTINGS, property.mValue, success ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);
			}

			// Uninstall apps
			property = enforcedPolicy.getProperty(KEY_DISABLE_MANAGED_APP_UNINSTALL);
			value = false;
			if (property != null) {
				 value = property.getBooleanValue();
			}

			success = setUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS, value);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_UNINSTALL_APPS to %s", value));
			}
			if (property != null) {
				enforcedPolicy.addOrUpdate(KEY_DISABLE_MANAGED_APP_UNINSTALL, property.mValue, success ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);
			}

			// Modify accounts
			property = enforcedPolicy.getProperty(KEY_DISABLE_MODIFY_ACCOUNTS);
			value = false;
			if (property != null) {
				 value = property.getBooleanValue();
			}

			success = setUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS, value);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_MODIFY_ACCOUNTS to %s", value));
			}
			if (property != null) {
				enforcedPolicy.addOrUpdate(KEY_DISABLE_MODIFY_ACCOUNTS, property.mValue, success ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);
			}

			// USB Debugging
			property = enforcedPolicy.getProperty(KEY_ALLOW_USB_DEBUGGING);
			value = false;
			if (property != null) {
				 value = property.getBooleanValue();
			}

			// Inverted: allowing USB debugging (true) clears DISALLOW_DEBUGGING_FEATURES, and a
			// missing key leaves debugging disallowed.
			success = setUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, !value);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_DEBUGGING_FEATURES to %s", !value));
			}
			if (property != null) {
				enforcedPolicy.addOrUpdate(KEY_ALLOW_USB_DEBUGGING, property.mValue, success ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);
			}

			// Unknown sources
			property = enforcedPolicy.getProperty(KEY_ALLOW_UNKNOWN_SOURCES);
			// Without the key, unknown sources are restricted unless the package name ends in
			// .debug. When the key is present, its value is applied as is.
			value = !RenvoroAgent.getAppContext().getPackageName().endsWith(".debug");
			if (property != null) {
				value = property.getBooleanValue();
			}

			success = setUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, value);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_INSTALL_UNKNOWN_SOURCES to %s", value));
			}
			if (property != null) {
				enforcedPolicy.addOrUpdate(KEY_ALLOW_UNKNOWN_SOURCES, property.mValue, success ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);
			}

			// Safe Boot
			property = enforcedPolicy.getProperty(KEY_ALLOW_SAFE_BOOT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				value = false;
				if (property != null) {
					 value = property.getBooleanValue();
				}

				// Inverted like USB debugging: allowing safe boot clears DISALLOW_SAFE_BOOT.
				success = setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, !value);
				if (!success) {
					mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_SAFE_BOOT to %s", !value));
				}
			}
			if (property != null) {
				enforcedPolicy.addOrUpdate(KEY_ALLOW_SAFE_BOOT, property.mValue, success ? EnforcedPolicy.STATUS_SUCCESS : EnforcedPolicy.STATUS_FAILED_GENERAL);
			}
			// The statuses above are kept, so the server learns which restrictions were applied.
			APIFactory.getPropertyStore().saveEnforcedPolicy(enforcedPolicy);

		} else {
			boolean success;

			// Factory reset
			success = setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, false);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_FACTORY_RESET to %s", false));
			}

			// Uninstall apps
			success = setUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS, false);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_UNINSTALL_APPS to %s", false));
			}

			// Modify accounts
			success = setUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_MODIFY_ACCOUNTS to %s", false));
			}

			// USB Debugging
			success = setUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, false);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_DEBUGGING_FEATURES to %s", false));
			}

			// Unknown sources
			success = setUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, false);
			if (!success) {
				mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_INSTALL_UNKNOWN_SOURCES to %s", false));
			}

			// Safe Boot
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				success = setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, false);
				if (!success) {
					mLogger.debug(String.format(Locale.US, "Unable to set DISALLOW_SAFE_BOOT to %s", false));
					mLogger.debug("Unable to DISALLOW_SAFE_BOOT");
				}
			}

		}

	}

	/**
	 * Read-modify-write of the keyguard mask, so only the given bit changes. Example: with the
	 * trust-agents bit set, adding the camera bit sets both, and clearing the camera bit later
	 * leaves trust agents set. Success is judged by reading the mask back, so a logged exception
	 * gives false unless the mask already held the wanted value.
	 */
	private boolean updateKeyguardFeatures(int modifyFeature, boolean add) {
		int keyguardFeatures = mDevicePolicyManager.getKeyguardDisabledFeatures(mAdminComponentName);

		if (add) {
			keyguardFeatures |= modifyFeature;
		} else {
			keyguardFeatures &= ~modifyFeature;
		}
		
		try {
			mDevicePolicyManager.setKeyguardDisabledFeatures(mAdminComponentName, keyguardFeatures);
		} catch (Exception ex) {
			mLogger.error(ex.getMessage());
		}

		return (keyguardFeatures == mDevicePolicyManager.getKeyguardDisabledFeatures(mAdminComponentName));
	}

}
