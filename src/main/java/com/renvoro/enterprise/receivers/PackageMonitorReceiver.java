/*
 * Reacts to package install and removal broadcasts, but only on an enrolled device. On install it
 * applies the current profile-password compliance to the new app and grants the runtime
 * permissions listed in a matching software policy. It also refreshes an ID when either of two
 * specific packages is installed, and queues a launch action when the app's policy asks for launch
 * on install. Removal is only logged after the enrollment check, and no further work follows.
 */
package com.renvoro.enterprise.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.activities.AbstractCoreActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.ComplianceAPI;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.Action;
import com.renvoro.enterprise.beans.ActionProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.policy.SoftwarePolicyHandler;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;
import com.renvoro.enterprise.utils.VelocityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PackageMonitorReceiver extends BroadcastReceiver {

	private static Logger mLogger = Logger.getLogger(PackageMonitorReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if(Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

			String packageName = getPackageNameFromIntent(intent);
			if(Utilities.isNullOrEmpty(packageName)) {
				return;
			}

			mLogger.info(String.format(Locale.US, "Notified of '%s' for package: %s", action, packageName));

			// Unenrolled devices are ignored, so nothing is toggled or granted before
			// provisioning.
			if(!DeviceAPI.isEnrolled()) {
				mLogger.info("Not managing the action, because the user is not enrolled.");
				return;
			}

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

				// A non-compliant password disables the new app; a compliant one calls the enable
				// path, which only acts if the package was earlier recorded as disabled.
				DeviceOwnerReceiver.toggleWorkProfileApp(null, null, true, !ComplianceAPI.isProfilePasswordCompliant(context), packageName);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					//auto-grant the runtime perms when applicable
					ArrayList<EnforcedPolicy> policies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_SOFTWARE, IPolicy.TYPE_LEGACY_SOFTWARE);
					// Policies of both software types are searched for one whose package id equals
					// the package, with or without an app: prefix; for com.example.mail, either
					// app:com.example.mail or com.example.mail matches.
					if (policies != null && !policies.isEmpty()) {
						ComponentName adminComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
						DevicePolicyManager dpm = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

						HashMap<String, String> permissionsToGrantMap = new HashMap<>(policies.size());
						for (EnforcedPolicy policy : policies) {
							EnforcedPolicyProperty productIdProperty = policy.getProperty(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);
							if (productIdProperty != null && !Utilities.isNullOrEmpty(productIdProperty.mValue)) {
								//we have the product id, see if it matches the new installed package id
								if (productIdProperty.mValue.equals("app:"+ packageName) || productIdProperty.mValue.equals(packageName)) {
									//this permission list was downloaded for the installed package
									EnforcedPolicyProperty permissionsList = policy.getProperty(Configuration.NAME_POLICY_AFE_APP_RUNTIME_PERMISSIONS);
									if (permissionsList != null && !Utilities.isNullOrEmpty(permissionsList.mValue)) {
										//permission list exists, add it to our list to grant
										permissionsToGrantMap.put(packageName, permissionsList.mValue);
									}
									// The first matching policy ends the search even when it has
									// no permission list, so the map holds at most one entry.
									break;
								}
							}
						}

						if (!permissionsToGrantMap.isEmpty()) {
							SoftwarePolicyHandler.grantRuntimePermissions(permissionsToGrantMap, dpm, adminComponentName);
						}
					}
				}

				if(packageName.equals(AbstractCoreActivity.VELOCITY_PACKAGE_ID) || packageName.equals(AbstractCoreActivity.VELOCITY_DEBUG_PACKAGE_ID)) {
					VelocityUtils.updateVelocityId();
				}

				//see if this package was installed as a managed app, it will have launch post-install enabled on it
				EnforcedPolicy enforcedPolicy = SoftwarePolicyHandler.getEnforcedPolicyForPackage(packageName);
				// The app is not launched here: an action naming the package is saved to the
				// property store, and the app is launched when that action is processed.
				if (enforcedPolicy != null) {
					if (enforcedPolicy.getPropertyBoolValue(Configuration.NAME_POLICY_AFE_APP_LAUNCH_ON_INSTALL, false)) {
						mLogger.info(String.format(Locale.US, "Adding post-install launch action for app: %s", packageName));

						//build an action to enqueue, when it is processed it will launch the app
						Action action2 = new Action(null, packageName, 2, 0, null);
						ActionProperty property1 = new ActionProperty(null, Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID, packageName, null);
						action2.getProperties().put(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID, property1);
						APIFactory.getPropertyStore().save(action2);
					}
				}
			}
		}
	}

	/**
	 * Takes the scheme-specific part of the data URI, so package:com.example.app gives
	 * com.example.app; missing data gives null, which onReceive treats as nothing to do.
	 */
	private String getPackageNameFromIntent(Intent intent) {
		if (intent.getData() == null) {
			return null;
		} else {
			return intent.getData().getSchemeSpecificPart();
		}
	}
}
