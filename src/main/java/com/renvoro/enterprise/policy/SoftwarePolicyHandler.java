/*
 * Applies software policies through Android's DevicePolicyManager, keeping the stored enforced
 * records in step with the assigned ones and granting or resetting each app's runtime permissions.
 * Enforcement first sets the device-wide permission policy, then deletes enforced records with no
 * assigned counterpart and queues their permissions for reset. It then creates or updates one
 * enforced record per assigned policy and queues its permissions for granting. Records are matched
 * by the app package id property, and both grants and resets run on a background thread through
 * the same per-package routine, which parses the permission JSON.
 */
package com.renvoro.enterprise.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.Action;
import com.renvoro.enterprise.beans.ActionProperty;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.beans.SoftwareRuntimePermissionsProperty;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class SoftwarePolicyHandler implements IPolicyHandler
{
    private final static Logger _logger = Logger.getLogger(SoftwarePolicyHandler.class);

    public SoftwarePolicyHandler()
    {
    }

    /**
     * Returns false without touching the store when the agent is not an active admin. Otherwise it
     * returns true however the default policy and permission calls turn out.
     */
    @Override
    public boolean enforceAssignedPolicies()
    {
        ComponentName adminComponent = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager.isAdminActive(adminComponent))
        {
            HashMap<String, String> toReset;
            HashMap<String, String> toGrant;

            // set default runtime permissions if it exists
            enforceDefaultPolicies();

            // retrieve assigned policies
            ArrayList<AssignedPolicy> assignedAFE = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_SOFTWARE, IPolicy.TYPE_LEGACY_SOFTWARE);

            // retrieve enforced policies
            ArrayList<EnforcedPolicy> enforcedAFE = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_SOFTWARE, IPolicy.TYPE_LEGACY_SOFTWARE);

            // remove no longer assigned policies
            Iterator<EnforcedPolicy> it = enforcedAFE.iterator();
            toReset = new HashMap<>(assignedAFE.size());
            while (it.hasNext())
            {
                EnforcedPolicy ep = it.next();
                AssignedPolicy ap = getMatchingAssignedPolicy(ep, assignedAFE, Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);

                if (ap == null)
                {
                    _logger.info(String.format("Policy '%s' no longer assigned, removing...", ep.getName()));

                    // remove enforced policy until (unless) it is re-assigned
                    EnforcedPolicyProperty productID = ep.getProperty(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);
                    EnforcedPolicyProperty runTimePermissions = ep.getProperty(Configuration.NAME_POLICY_AFE_APP_RUNTIME_PERMISSIONS);

                    //Build listof apps to reset runtimepermissions
                    if ((productID != null) && !Utilities.isNullOrEmpty(productID.mValue) && (runTimePermissions != null) && !Utilities.isNullOrEmpty(runTimePermissions.mValue))
                    {
                        // The map is keyed by package id, so if two removed records share a
                        // package, only the last permission JSON seen is kept.
                        toReset.put(productID.mValue, runTimePermissions.mValue);
                    }

                    // The record is deleted before the reset runs, so the reset works only from
                    // the values already captured in toReset.
                    APIFactory.getPropertyStore().delete(ep);

                    it.remove();
                }
            }

            // resetRuntimePermissions logs an error for an empty map, so it is called only when
            // something was actually removed.
            if (!toReset.isEmpty())
            {
                resetRuntimePermissions(toReset, devicePolicyManager, adminComponent);
            }

            toGrant = new HashMap<>(assignedAFE.size());

            // iterate through assigned policies and update corresponding enforced property or create a new enforced property
            for (AssignedPolicy ap : assignedAFE)
            {
                AssignedPolicyProperty productID = ap.getProperty(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);

                EnforcedPolicy ep = getMatchingEnforcedPolicy(ap, enforcedAFE, Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);

                // No enforced record matched this package id, so a fresh record is filled in below
                // and saved at the end of the loop.
                if (ep == null)
                {
                    ep = new EnforcedPolicy();
                }

                // update policy meta-data
                ep.setDescription(ap.getDescription());
                // Together with the description above, these lines copy the assigned metadata on
                // every pass and stamp the time of this enforcement.
                ep.setGuid(ap.getGuid());
                ep.setName(ap.getName());
                ep.setRevision(ap.getRevision());
                ep.setTimestamp(new Timestamp(System.currentTimeMillis()));

                // update AFE policy properties
                setEnforcedPolicyProperty(ap, ep, Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);
                // Each setter copies the assigned value with STATUS_SUCCESS, or removes the
                // enforced property if the assignment no longer carries it.
                setEnforcedPolicyProperty(ap, ep, Configuration.NAME_POLICY_AFE_APP_RUNTIME_PERMISSIONS);

                // Launch settings are copied only when the assigned policy's description equals
                // TYPE_SOFTWARE. Otherwise, any assigned launch property with no enforced
                // counterpart is marked unmanaged below.
                if (ap.getDescription().equals(IPolicy.TYPE_SOFTWARE))
                {
                    setEnforcedPolicyProperty(ap, ep, Configuration.NAME_POLICY_AFE_APP_LAUNCH_ON_INSTALL);
                    setEnforcedPolicyProperty(ap, ep, Configuration.NAME_POLICY_AFE_APP_LAUNCH_ON_REBOOT);
                }

                // collect app run-time permissions to grant
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (productID != null)
                    {
                        AssignedPolicyProperty runTimePermissions = ap.getProperty(Configuration.NAME_POLICY_AFE_APP_RUNTIME_PERMISSIONS);

                        if (!Utilities.isNullOrEmpty(productID.mValue) && runTimePermissions != null && !Utilities.isNullOrEmpty(runTimePermissions.mValue))
                        {
                            // Keyed by package id, so when several assigned policies name the same
                            // package, the last one wins.
                            toGrant.put(productID.mValue, runTimePermissions.mValue);
                        }
                    }
                }

                // mark unmanaged properties
                for (AssignedPolicyProperty apProp : ap.getProperties())
                {
                    if (!ep.getProperties().containsKey(apProp.mName))
                    {
                        ep.getProperties().put(apProp.mName, new EnforcedPolicyProperty(null, ap.getId(), apProp.mName, apProp.mValue, EnforcedPolicy.STATUS_FAILED_UNMANAGED));
                    }
                }

                // save enforced policy
                APIFactory.getPropertyStore().saveEnforcedPolicy(ep);
            }

            // apply app run-time permissions
            if (!toGrant.isEmpty())
            {
                // The grants run on a separate thread, so this method returns true before they
                // finish.
                grantRuntimePermissions(toGrant, devicePolicyManager, adminComponent);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Resets permissions only when the agent is an active admin. It always deletes every assigned
     * and enforced record of both software types and returns true.
     */
    @Override
    public boolean removePolicies()
    {
        ComponentName adminComponent = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager.isAdminActive(adminComponent))
        {
            ArrayList<EnforcedPolicy> enforcedSoftware = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_SOFTWARE, IPolicy.TYPE_LEGACY_SOFTWARE);
            // The reset map is built from the enforced records before they are deleted below,
            // because the permission JSON is read from those records.
            HashMap<String, String >toReset = new HashMap<>(enforcedSoftware.size());

            for (EnforcedPolicy ep : enforcedSoftware)
            {
                EnforcedPolicyProperty productID = ep.getProperty(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);
                EnforcedPolicyProperty runTimePermissions = ep.getProperty(Configuration.NAME_POLICY_AFE_APP_RUNTIME_PERMISSIONS);

                //Build Set to reset runtimepermissions
                if ((productID != null) && !Utilities.isNullOrEmpty(productID.mValue) && (runTimePermissions != null) && !Utilities.isNullOrEmpty(runTimePermissions.mValue))
                {
                    toReset.put(productID.mValue, runTimePermissions.mValue);
                }
            }

            if (!toReset.isEmpty())
            {
                resetRuntimePermissions(toReset, devicePolicyManager, adminComponent);
            }
        }

        // Runs whether or not the admin check passed. The reset thread works from the strings
        // captured in toReset, not from the store.
        APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_SOFTWARE);
        APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_LEGACY_SOFTWARE);
        APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_SOFTWARE);
        APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_LEGACY_SOFTWARE);

        return true;
    }

    /**
     * Maps the stored default-permission value "prompt", "allow" or "deny" to the matching
     * device-wide permission policy. It returns false for a missing or unknown value or when the
     * agent is not an active admin. Below API 23 it only logs and returns true.
     */
    @Override
    public boolean enforceDefaultPolicies()
            throws SecurityException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ComponentName adminComponent = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager.isAdminActive(adminComponent))
            {
                String configurationValue = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_DEFAULT_RUNTIME_PERMISSION);
                if (configurationValue == null)
                {
                    _logger.info("No configuration value found in Avalanche.db!");
                    return false;
                }

                // Matching is exact and case-sensitive, so "Allow" falls to the default branch and
                // leaves the current policy unchanged. setPermissionPolicy can throw
                // SecurityException, which this method declares and does not catch.
                switch (configurationValue)
                {
                    case "prompt":
                        devicePolicyManager.setPermissionPolicy(adminComponent, DevicePolicyManager.PERMISSION_POLICY_PROMPT);
                        break;
                    case "allow":
                        devicePolicyManager.setPermissionPolicy(adminComponent, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
                        break;
                    case "deny":
                        devicePolicyManager.setPermissionPolicy(adminComponent, DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY);
                        break;
                    default:
                        return false;
                }
            }
            else
            {
                _logger.info("Current admin is not a device or profile owner!");
                return false;
            }
        }
        else
        {
            _logger.info("Current device API level does not support functionality (API level 23 and above)");
        }

        return true;
    }

    /**
     * Treats NameNotFoundException from getPackageInfo as not installed; any normal return counts
     * as installed.
     */
    public static boolean isAppInstalled(String app)
    {
        PackageManager pm = RenvoroAgent.getAppContext().getPackageManager();
        try
        {
            //noinspection ConstantConditions
            pm.getPackageInfo(app, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            _logger.info(String.format(Locale.US, "Unable to find app: %s", app));
            return false;
        }
        return true;
    }

    /**
     * Starts one background thread for the whole map and walks each package in turn. An exception
     * for one package is logged at debug level and the loop moves on, so callers get no result.
     */
    public static void grantRuntimePermissions(final HashMap<String, String> toGrant, final DevicePolicyManager devicePolicyManager, final ComponentName adminComponent)
    {
        if (toGrant == null || toGrant.isEmpty())
        {
            _logger.error("Unable to grantRuntimePermissions() - empty collection of permissions");
            return;
        }

        /*Set App's Runtime Permissions */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The thread reads toGrant after this method has returned, and the map is not copied
            // here, so it must not be changed while the loop runs.
            new Thread(() ->
            {
                for (String packageId : toGrant.keySet())
                {
                    try
                    {
                        grantRuntimePermissions(packageId, toGrant.get(packageId), devicePolicyManager, adminComponent);
                    }
                    catch (Exception e)
                    {
                        _logger.debug(e.getMessage());
                    }
                }
            }).start();
        }
        else
        {
            _logger.error(String.format(Locale.US, "Unable to set app run-time permissions, the device OS level doesn't support it: %d", Build.VERSION.SDK_INT));
        }
    }

    /**
     * Applies every permission state parsed from the JSON to one package and logs which ones
     * succeeded and which failed. The reset path reaches it with the states already rewritten to
     * "default".
     */
    private static void grantRuntimePermissions(String packageId, String propertiesArrayJson, DevicePolicyManager devicePolicyManager, ComponentName adminComponent)
    {
        if (Utilities.isNullOrEmpty(packageId))
        {
            _logger.error("Unable to grantRuntimePermissions() - package is empty");
            return;
        }
        else if (Utilities.isNullOrEmpty(propertiesArrayJson))
        {
            _logger.error("Unable to grantRuntimePermissions() - propertiesArrayJson is empty");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            _logger.error("Unable to set app run-time permissions, the device OS level doesn't support it.");
            return;
        }

        // Trim app name to avoid a PackageManager$NameNotFoundException
        if (packageId.contains(":"))
        {
            // Only the text after the first colon is kept, so "app:com.example.x" becomes
            // "com.example.x".
            packageId = packageId.substring(packageId.indexOf(":") + 1);
        }

        // Packages not on the device are skipped with no retry; they get their permissions only on
        // a later call.
        if (!isAppInstalled(packageId))
        {
            _logger.debug("Could not apply runtime permission to " + packageId + " because it is not installed");
            return;
        }

        // populatePermissionList parses the JSON held in the policy property into the list walked
        // below.
        SoftwareRuntimePermissionsProperty policyProps = new SoftwareRuntimePermissionsProperty();
        policyProps.populatePermissionList(propertiesArrayJson);

        HashSet<SoftwareRuntimePermissionsProperty.SoftwareRuntimePermission> goodApps = new HashSet<>();
        HashSet<SoftwareRuntimePermissionsProperty.SoftwareRuntimePermission> badApps = new HashSet<>();

        boolean granted = false;

        for (SoftwareRuntimePermissionsProperty.SoftwareRuntimePermission permission : policyProps.getPermissionList())
        {
            // granted is reset on each pass so that a caught exception counts the permission as
            // failed rather than reusing the previous result.
            granted = false;
            try
            {
                // setPermissionGrantState returns false when the state cannot be set. A
                // SecurityException, raised when the admin is not a device or profile owner, is
                // caught, and the permission counts as failed.
                granted = devicePolicyManager.setPermissionGrantState(adminComponent, packageId, permission.getPermissionId(), permission.getPermissionState());
            }
            catch (SecurityException e)
            {
                _logger.warn("Admin is not a device profile owner! Exception: " + e.getMessage());
            }
            catch (Exception e)
            {
                _logger.error(String.format(Locale.US, "Unexpected exception while setting app permission: %s - %s - %d", packageId, permission.getPermissionId(), permission.getPermissionState()));
            }

            if (!granted)
            {
                badApps.add(permission);
            }
            else
            {
                goodApps.add(permission);
            }
        }

        // The results go only to the debug log; nothing is returned or written back to the
        // enforced policy.
        if (!goodApps.isEmpty())
        {
            StringBuilder messageBuilder = new StringBuilder();

            for (SoftwareRuntimePermissionsProperty.SoftwareRuntimePermission runtimePermission : goodApps)
            {
                messageBuilder.append(runtimePermission.getPermissionId()).append(" - ").append(runtimePermission.getPermissionState()).append(", ");
            }

            _logger.debug(String.format(Locale.US, "Successfully granted app '%s' permissions: %s ", packageId, messageBuilder.toString()));
        }

        if (!badApps.isEmpty())
        {
            StringBuilder messageBuilder = new StringBuilder();

            for (SoftwareRuntimePermissionsProperty.SoftwareRuntimePermission runtimePermission : badApps)
            {
                messageBuilder.append(runtimePermission.getPermissionId()).append(" - ").append(runtimePermission.getPermissionState()).append(", ");
            }

            _logger.debug(String.format(Locale.US, "Failed granting app '%s' permissions: %s ", packageId, messageBuilder.toString()));
        }
    }

    /**
     * Rewrites each grant or deny state in the stored JSON to "default" and sends it through the
     * same per-package routine on a background thread. An empty map is logged and ignored.
     */
    private void resetRuntimePermissions(final HashMap<String, String> toReset, final DevicePolicyManager devicePolicyManager, final ComponentName adminComponent)
    {
        if (toReset == null || toReset.isEmpty())
        {
            _logger.error("Unable to resetRuntimePermissions() - empty collection of apps");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            new Thread(() ->
            {
                // The pattern allows spaces around the colon, so "st" : "deny" becomes
                // "st":"default". Any other state value passes through unchanged.
                for (String packageId : toReset.keySet())
                {
                    // Each permission the policy set goes back to its default state.
                    grantRuntimePermissions(packageId, toReset.get(packageId).replaceAll("\"st\"\\s*:\\s*\"(grant|deny)\"", "\"st\":\"default\""), devicePolicyManager, adminComponent);
                }
            }).start();
        }
        else
        {
            _logger.error(String.format(Locale.US, "Unable to reset app run-time permissions, the device OS level doesn't support it: %d", Build.VERSION.SDK_INT));
        }
    }

    /**
     * Returns the first enforced software or legacy record whose package id equals the name either
     * bare or with an "app:" prefix, so "com.example.x" matches "com.example.x" or
     * "app:com.example.x". Returns null for an empty name or when nothing matches.
     */
    public static EnforcedPolicy getEnforcedPolicyForPackage(String packageName)
    {
        if (Utilities.isNullOrEmpty(packageName))
        {
            return null;
        }

        ArrayList<EnforcedPolicy> policies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_SOFTWARE, IPolicy.TYPE_LEGACY_SOFTWARE);
        if (policies != null)
        {
            for (EnforcedPolicy policy : policies)
            {
                String productId = policy.getPropertyValue(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID, "");
                if (productId.equals(packageName) || productId.equals("app:" + packageName))
                {
                    return policy;
                }
            }
        }

        return null;
    }

    /**
     * Builds one action for each enforced software record (legacy records are not read) whose
     * launch-on-reboot property is true. The package id goes in both as the action's second
     * argument and as a property, and all actions are saved in one call; nothing is saved when no
     * record asks for a launch.
     */
    public static void launchAllStartOnRebootApps()
    {
        ArrayList<EnforcedPolicy> policies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_SOFTWARE);

        if (policies != null)
        {
            ArrayList<Action> actions = new ArrayList<>();

            for (EnforcedPolicy policy : policies)
            {
                if (policy.getPropertyBoolValue(Configuration.NAME_POLICY_AFE_APP_LAUNCH_ON_REBOOT, false))
                {
                    // A record with no package id still produces an action, using an empty id.
                    String packageId = policy.getPropertyValue(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID, "");
                    _logger.info(String.format(Locale.US, "Adding post-reboot launch action for app: %s", packageId));

                    Action a = new Action(null, packageId, Integer.valueOf(2), Integer.valueOf(0), null);
                    ActionProperty aProp = new ActionProperty(null, Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID, packageId, null);
                    a.getProperties().put(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID, aProp);
                    actions.add(a);
                }
            }

            if (!actions.isEmpty())
            {
                APIFactory.getPropertyStore().save(actions);
            }
        }
    }
}
