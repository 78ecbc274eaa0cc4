/*
 * Acts as the agent's device admin receiver: it reacts to the admin being enabled or disabled, to
 * provisioning completion, to password changes, to boot and to a custom password-requirements
 * broadcast, and it suspends or hides launchable apps while the device is out of compliance. On
 * provisioning completion it copies the enrollment extras into the property store, enables the
 * managed profile when applicable, grants the agent its own dangerous permissions and launches the
 * entry activity. Password events lead to a background thread that checks admin and enrollment
 * state, calls toggleWorkProfileApps, and opens the system password screen when the password
 * itself fails. Disabled apps are tracked in the APPS_DISABLED_PREFS preferences file, so
 * re-enabling only touches packages this class recorded.
 */
package com.renvoro.enterprise.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.UserHandle;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.ComplianceAPI;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.messaging.NotificationDirector;
import com.renvoro.enterprise.policy.SoftwarePolicyHandler;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.ProvisioningState;
import com.renvoro.enterprise.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device admin receiver handles events related to enterprise management. To take advantage of a
 * particular event simply override a method from the {@link android.app.admin.DeviceAdminReceiver}
 * class.
 */
public final class DeviceOwnerReceiver extends DeviceAdminReceiver {
	/**
	 * Keys read from the admin extras bundle when provisioning completes; each value is a string
	 * and is copied to the configuration only when present.
	 */
	public static final String EXTRA_PROVISIONING_ENROLLMENT_ID = "com.renvoro.enterprise.extra.ENROLLMENT_ID";
	public static final String EXTRA_PROVISIONING_ENROLLMENT_PWD = "com.renvoro.enterprise.extra.ENROLLMENT_PWD";
	public static final String EXTRA_PROVISIONING_ENROLLMENT_SERVER = "com.renvoro.enterprise.extra.ENROLLMENT_SERVER";
	/**
	 * Stored as a string under the automatic-enrollment configuration name and not parsed as a
	 * boolean here.
	 */
	public static final String EXTRA_PROVISIONING_ENROLLMENT_AUTO_ENROLL = "com.renvoro.enterprise.extra.ENROLLMENT_AUTO_ENROLL";

	/**
	 * Retrieve the device admin component name
	 * @param context runtime context
	 * @return {@link ComponentName} of the device admin aka this class
	 */
	public static ComponentName getComponentName(Context context) {
        // Uses the application context, so the component name does not depend on which context a
        // caller passes.
        return new ComponentName(context.getApplicationContext(), DeviceOwnerReceiver.class);
    }

 	@Override
 	public void onDisabled(Context context, Intent intent) {
 		//notify we are no longer device admin
 		mLogger.debug("onDisabled");
		// Uses the app-wide context rather than the context delivered with the broadcast.
		NotificationDirector.disableAdminAndCloseApp(RenvoroAgent.getAppContext(), false);
  	}

 	@Override
 	public void onEnabled(Context context, Intent intent) {
 		// Runs when the system activates this admin; default policies are applied at once, with no
 		// enrollment check.
 		mLogger.debug("onEnabled");

 		//enable the default policies
 		APIFactory.getPolicyAPI().enforceDefaultPolicies();
 	}

	@Override
	public void onProfileProvisioningComplete(Context context, Intent intent) {
		mLogger.info(String.format("onProfileProvisioningComplete() %s - %s", context.toString(), intent.toString()));

		// Extras given to the provisioning flow come back in this bundle; when it is absent
		// nothing is written and previously stored configuration stays as it was.
		PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
		if (extras != null) {
			// Each key is copied only when non-null, so a partial bundle updates just the values
			// it carries; for example, a bundle with only a server leaves the stored ID and
			// password untouched.
			String value = extras.getString(EXTRA_PROVISIONING_ENROLLMENT_ID);
			if (value != null) {
				APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_ID, value);
			}

			value = extras.getString(EXTRA_PROVISIONING_ENROLLMENT_PWD);
			if (value != null) {
				APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_PWD, value);
			}

			value = extras.getString(EXTRA_PROVISIONING_ENROLLMENT_SERVER);
			if (value != null) {
				APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_SERVER, value);
			}

			value = extras.getString(EXTRA_PROVISIONING_ENROLLMENT_AUTO_ENROLL);
			if (value != null) {
				APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_AUTOMATIC, value);
			}
		}

		mLogger.info("Checking profile state");
		// Only a managed-profile owner needs its profile enabled; a device owner skips this step.
		if (ProvisioningState.isManagedProfileOwner(context)) {
			ProvisioningState.enableProfile(context);
		}

		mLogger.info("Auto-granting permissions");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Runtime permissions exist from API 23, so older releases skip the grant.
			autoGrantRequestedPermissionsToSelf(ProvisioningState.getDevicePolicyManager(context));
		}

		//launch the agent
		RenvoroAgent.getInstance().launchEntryActivity(context);
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		// The older two-argument callback forwards to the user-aware variant with the calling
		// process's user, so both paths share one handler.
		this.onPasswordChanged(context, intent, android.os.Process.myUserHandle());
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
		// The helper does its work on its own thread, so this returns immediately.
		updatePasswordConstraintNotification(context);
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		mLogger.info(String.format(Locale.US, "onReceive( %s )", intent.getAction()));
		// Only the custom password action and boot are handled here; every other action goes to
		// the base class, which dispatches the standard admin callbacks such as onEnabled and
		// onPasswordChanged.
		switch(intent.getAction()) {
			case ACTION_PASSWORD_REQUIREMENTS_CHANGED:
				updatePasswordConstraintNotification(context);
				break;
			case Intent.ACTION_BOOT_COMPLETED:
				// After a reboot, compliance is evaluated again and apps flagged to start on
				// reboot are launched.
				updatePasswordConstraintNotification(context);
				//notify Software Policy handler that we have booted and need to do app start anything
				SoftwarePolicyHandler.launchAllStartOnRebootApps();
				break;
			default:
			super.onReceive(context, intent);
		}
	}

	/**
	 * Throttles broadcasts to one per 3000 ms window using the shared timestamp: a call at t=10000
	 * sends, one at t=12000 is dropped (2000 is not above 3000), and one at t=13500 sends. The
	 * first call always sends because the timestamp starts at zero.
	 */
	public static void sendPasswordRequirementsChanged(Context context) {
		if (System.currentTimeMillis() - _lastPasswordCheck > 3000) {
			Intent intent = new Intent(ACTION_PASSWORD_REQUIREMENTS_CHANGED);
			// The explicit component addresses the broadcast to this receiver only, where
			// onReceive picks it up.
			intent.setComponent(getComponentName(context));
			context.sendBroadcast(intent);
			_lastPasswordCheck = System.currentTimeMillis();
		}
	}

	/**
	 * Wall-clock time of the last sent broadcast, shared by all callers in the process.
	 */
	private static long _lastPasswordCheck = 0;

/**
 * Evaluates compliance on a new thread, so the receiver callback is not held up by the five-second
 * wait and the compliance queries. Apps are disabled whenever overall compliance fails, but the
 * password prompt appears only when the password check itself fails. A device whose password
 * complies but that fails another check therefore keeps its apps disabled and gets no prompt.
 */
private static void updatePasswordConstraintNotification(Context context) {
	new Thread(() -> {

		ComponentName adminComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		//verify we are the device admin, otherwise we can't enforce the password policies
		if (!dpm.isAdminActive(adminComponentName)) {
			mLogger.info("Unable to enforce password compliance because we are not the DeviceAdmin");
			return;
		}

		//verify we are enrolled, otherwise we are likely not provisioned
		if (!DeviceAPI.isEnrolled()) {
			mLogger.info("Unable to enforce password compliance because we are not enrolled");
			return;
		}

		try {
			// Waits five seconds before reading compliance; an interrupt only ends the wait early.
			Thread.sleep(5000);
		} catch (InterruptedException e) {}

		//determine if device is password compliant
		boolean compliant = ComplianceAPI.isDevicePasswordCompliant(context);
		// These are two separate checks: the password-only result decides the prompt, and the
		// overall result decides whether apps are suspended or restored.
		boolean complianceRestored = ComplianceAPI.isDeviceCompliant();

		//toggle the apps
		DeviceOwnerReceiver.toggleWorkProfileApps(!complianceRestored);

		//nothing more to do if the device is compliant
		if (complianceRestored) {
			mLogger.info("Device is compliant");
			return;
		}

		if (!compliant) {
			//send user to reset password activity
			if (APIFactory.getDeviceAPI().isDeviceOwner()) {
				mLogger.info("Prompting for new device password in device-owner");
				// For a device owner, the standard set-password screen covers the device lock.
				Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Make sure the activity is shown as a new task.
				context.startActivity(intent);
			} else {
				// A profile owner on API 24 and later is sent to the parent profile's password
				// screen; earlier releases fall back to the generic set-password action.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mLogger.info("Prompting for new device password in profile-owner N+");
					//API 24 has a way to send the use to the correct password change ui
					Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Make sure the activity is shown as a new task.
					context.startActivity(intent);
				} else {
					mLogger.info("Prompting for new password in profile-owner");
					//API pre-24 doesn't have a way to send the user to the work profile password ui
					Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Make sure the activity is shown as a new task.
					context.startActivity(intent);
				}
			}
		}
	}).start();
}

	/**
	 * Enables and disables all apps in the enterprise work profile
	 * @param toDisable flag indicating if apps should be enabled or disabled
	 */
	public static void toggleWorkProfileApps(boolean toDisable) {
		// On API 24 and later, packages are suspended in one batch call; older releases hide each
		// app one at a time through toggleWorkProfileApp. Both paths share one editor that is
		// applied once at the end, so all preference writes land together.
		DevicePolicyManager dpm = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());

		PackageManager packageManager = RenvoroAgent.getAppContext().getPackageManager();
		if (packageManager != null) {
			String packageName = RenvoroAgent.getAppContext().getPackageName();

			// Only apps with a launch intent are candidates, so packages without a launcher entry
			// are never disabled by this method.
			List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0);
			SharedPreferences prefs = RenvoroAgent.getAppContext().getSharedPreferences(APPS_DISABLED_PREFS, Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = prefs.edit();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (toDisable) {
					ArrayList<String> apps = new ArrayList<>();
					for (ApplicationInfo applicationInfo : packageList) {
						Intent launchIntent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName);
						if (launchIntent != null) {
							if (!applicationInfo.packageName.equals(packageName)) {
								if (!_protectedPackageNames.contains(applicationInfo.packageName)) {
									apps.add(applicationInfo.packageName);
									// Storing true under the package name marks it as disabled by
									// this class; the enable branch later unsuspends exactly these
									// keys.
									edit.putBoolean(applicationInfo.packageName, true);
									mLogger.debug("adding " + applicationInfo.packageName + " to the list of apps to disable");
								}
							}
						}
					}

					// Skips the suspend call when no candidate was found.
					if (!apps.isEmpty() && dpm != null) {
						String[] packages = new String[apps.size()];
						packages = apps.toArray(packages);
						mLogger.info(String.format("Disabling profile apps: %s", Arrays.toString(packages)));
						dpm.setPackagesSuspended(adminComponentName, packages, true);
					}
				}
				else {
					//enable apps

					ArrayList<String> apps = new ArrayList<>();
					// Every recorded key is unsuspended and removed; no check is made that the
					// package is still installed.
					Map<String, ?> prefsMap = prefs.getAll();
					for (String key : prefsMap.keySet()) {
						apps.add(key);
						edit.remove(key);
						mLogger.debug("adding " + key + " to the list of apps to enable");
					}

					if (!apps.isEmpty() && dpm != null) {
						String[] packages = new String[apps.size()];
						packages = apps.toArray(packages);
						mLogger.info(String.format("Enabling profile apps: %s", Arrays.toString(packages)));
						dpm.setPackagesSuspended(adminComponentName, packages, false);
					}
				}
			}
			else {
				if (toDisable) {
					// Already-hidden apps are skipped, so the preferences only collect apps that
					// this pass hides. The self check here and the protected-list check inside
					// toggleWorkProfileApp exclude the rest.
					for (ApplicationInfo applicationInfo : packageList) {
						//skip already hidden apps
						if (!dpm.isApplicationHidden(adminComponentName, applicationInfo.packageName)) {
							if (!applicationInfo.packageName.equals(packageName)) {
								// The leanback launcher intent is tried first, so TV apps without
								// a phone launcher entry still qualify.
								Intent launchIntent = packageManager.getLeanbackLaunchIntentForPackage(applicationInfo.packageName);
								if (launchIntent == null) {
									launchIntent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName);
								}
								if (launchIntent != null) {
									// apply is false because the shared editor is applied once
									// after the loop.
									toggleWorkProfileApp(prefs, edit, false, true, applicationInfo.packageName);
								}
							}
						}
					}
				}
				else {
					//enable apps
					Map<String, ?> prefsMap = prefs.getAll();
					for (String key : prefsMap.keySet()) {
						// Each recorded key is unhidden and removed by the per-app helper, which
						// still skips the agent itself and protected packages.
						toggleWorkProfileApp(prefs, edit, false, false, key);
					}
				}
			}

			// Commits all queued puts and removes in a single asynchronous write, even when
			// nothing was queued.
			edit.apply();
		}
	}

	/**
	 * Disables/Enables an app in the enterprise work profile
	 * @param prefs preferences tracking the disabled apps, loaded when null
	 * @param edit editor for the preferences, created when null
	 * @param apply flag indicating if the editor changes should be applied
	 * @param disable flag indicating if the app should be disabled or enabled
	 * @param packageName package of the app to toggle
	 */
	public static void toggleWorkProfileApp(SharedPreferences prefs, SharedPreferences.Editor edit, boolean apply, final boolean disable, final String packageName) {
		// Empty names, the agent's own package and protected packages are rejected before any
		// preference or policy work. Enabling only acts on packages present in the preferences, so
		// an app suspended or hidden by another source stays as it is; for example, enabling a
		// package with no key only logs and returns.
		DevicePolicyManager dpm = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());

		PackageManager packageManager = RenvoroAgent.getAppContext().getPackageManager();
		mLogger.info(String.format("Setting work profile app: %s to %s", packageName, disable?"disabled":"enabled"));

		if (Utilities.isNullOrEmpty(packageName)) {
			mLogger.error("Received toggleWorkProfileApp() request with missing packageName");
			return;
		}

		if (packageName.equalsIgnoreCase(RenvoroAgent.getAppContext().getPackageName())) {
			mLogger.info("Ignoring toggleWorkProfileApp() request for the DPC app");
			return;
		}

		if (_protectedPackageNames.contains(packageName)) {
			mLogger.info("Ignoring toggleWorkProfileApp() request for protected app");
			return;
		}

		// Callers that batch several toggles pass their own prefs and editor with apply false; a
		// single toggle passes nulls and apply true, so this method loads and commits by itself.
		SharedPreferences.Editor editor = edit;
		SharedPreferences preferences = prefs;
		if (preferences == null) {
			preferences = RenvoroAgent.getAppContext().getSharedPreferences(APPS_DISABLED_PREFS, Context.MODE_PRIVATE);
		}
		if (editor == null) {
			editor = preferences.edit();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (disable) {
				// Disabling requires a launch intent; packages without one are left untouched and
				// are not recorded.
				Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
				if (launchIntent != null) {
					mLogger.info(String.format("Disabling profile app: %s", packageName));
					dpm.setPackagesSuspended(adminComponentName, new String[] {packageName}, disable);
					editor.putBoolean(packageName, disable);
				}
			}
			else {
				//enable the app if we suspended it
				if (preferences.contains(packageName)) {
					mLogger.info(String.format("Enabling profile app: %s", packageName));
					dpm.setPackagesSuspended(adminComponentName, new String[] {packageName}, disable);
					editor.remove(packageName);
				}
				else {
					mLogger.info(String.format("Ignoring request to enable app that we didn't disable: %s", packageName));
				}
			}
		}
		else {
			mLogger.info(String.format("Toggling '%s' using legacy method", packageName));
			// Before API 24 the app is hidden instead; already-hidden apps are neither hidden
			// again nor recorded, which keeps the preferences limited to apps hidden here.
			if (disable) {
				//skip already hidden apps
				if (!dpm.isApplicationHidden(adminComponentName, packageName)) {
					Intent launchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
					if (launchIntent == null) {
						launchIntent = packageManager.getLaunchIntentForPackage(packageName);
					}

					if (launchIntent != null) {
						mLogger.info(String.format("Disabling profile app: %s", packageName));
						dpm.setApplicationHidden(adminComponentName, packageName, disable);
						editor.putBoolean(packageName, disable);
					}
				}
			}
			else {
				//enable the app if we hid it
				if (preferences.contains(packageName)) {
					mLogger.info(String.format("Enabling profile app: %s", packageName));
					dpm.setApplicationHidden(adminComponentName, packageName, disable);
					editor.remove(packageName);
				}
				else {
					mLogger.info(String.format("Ignoring request to enable app that we didn't disable: %s", packageName));
				}
			}
		}

		// When apply is false, committing the editor is left to the caller.
		if (apply) {
			editor.apply();
		}
	}

	/**
	 * Custom action sent only to this component by sendPasswordRequirementsChanged and handled in
	 * onReceive.
	 */
	public static final String ACTION_PASSWORD_REQUIREMENTS_CHANGED =
			"com.renvoro.enterprise.policy.PASSWORD_REQUIREMENTS_CHANGED";

	private static final Logger mLogger = Logger.getLogger(DeviceOwnerReceiver.class);

	/**
	 * Grants this package each dangerous permission it requests, through the admin grant-state
	 * API; a failed grant is logged and the loop continues with the next permission.
	 */
	private void autoGrantRequestedPermissionsToSelf(DevicePolicyManager devicePolicyManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = RenvoroAgent.getAppContext().getPackageName();
			ComponentName adminComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());

			List<String> runtimePermissions = getRuntimePermissions(RenvoroAgent.getAppContext().getPackageManager(), packageName);
			for (String permission : runtimePermissions) {
				boolean success = devicePolicyManager.setPermissionGrantState(adminComponentName,
						packageName, permission,
						DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
				mLogger.debug("Auto-granting " + permission + ", success: " + success);
				if (!success) {
					mLogger.error("Failed to auto grant permission to self: " + permission);
				}
			}
		} else {
			mLogger.error("Unable to auto-grant run-time permissions, the device OS level doesn't " +
					"support it.");
		}
	}

	/**
	 * Collects the requested permissions that isRuntimePermission accepts; an unknown package, or
	 * one that requests nothing, yields an empty list.
	 */
	private List<String> getRuntimePermissions(PackageManager packageManager, String packageName) {
		List<String> permissions = new ArrayList<>();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			mLogger.error("Could not retrieve info about the package: " + packageName, e);
		}

		if (packageInfo != null && packageInfo.requestedPermissions != null) {
			for (String requestedPermission : packageInfo.requestedPermissions) {
				if (isRuntimePermission(packageManager, requestedPermission)) {
					permissions.add(requestedPermission);
				}
			}
		}

		return permissions;
	}

	private boolean isRuntimePermission(PackageManager packageManager, String permission) {
		try {
			PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
			if (permissionInfo != null) {
				// Masking with the base mask drops the flag bits, so a dangerous permission that
				// also carries extra flags still counts; unknown permissions return false.
				if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
						PermissionInfo.PROTECTION_DANGEROUS) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			mLogger.info("Could not retrieve info about the permission: " + permission);
		}
		return false;
	}

	/* list of apps that we can't disabled, ignore */
	private static final List<String> _protectedPackageNames =
			Arrays.asList("com.android.settings", "com.android.vending", "com.google.android.gms", "com.google.android.contacts",
					"com.android.systemui", "com.android.documentsui", "com.android.providers.settings", "com.android.systemui.usb.UsbDebuggingActivity",
					"com.google.android.androidforwork", "com.google.android.apps.messaging");

	/**
	 * Preferences file keyed by package name for apps this class suspended or hid; its keys decide
	 * which apps are re-enabled.
	 */
	public static final String APPS_DISABLED_PREFS = "DisabledApps.xml";
}
