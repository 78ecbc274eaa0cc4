/*
 * Front end for policy work that fans each request out to seven per-category handlers. Enforce and
 * remove calls run every handler and combine their results with non-short-circuit &, so one
 * failure never stops the rest. updateAssignedPolicies first trims the incoming list to one
 * payload per single-instance type and drops entries with blank guids, then stores it.
 * getTaskStatus compares each assigned policy against its enforced record from the property store
 * and reports the policy's tasks as failed on any mismatch.
 */
package com.renvoro.enterprise.api;

import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.policy.CustomizationPolicyHandler;
import com.renvoro.enterprise.policy.FilePolicyHandler;
import com.renvoro.enterprise.policy.PolicyUtils;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.policy.SecurityPolicyHandler;
import com.renvoro.enterprise.policy.SoftwarePolicyHandler;
import com.renvoro.enterprise.policy.SystemUpdatePolicyHandler;
import com.renvoro.enterprise.policy.WifiPolicyHandler;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class PolicyAPI
{
    private static Logger mLogger = Logger.getLogger(PolicyAPI.class);

    /**
     * Each handler is created on first use by its getter and kept for the life of this PolicyAPI.
     */
    private SecurityPolicyHandler mSecurityPolicyHandler;
    private RestrictionsPolicyHandler mRestrictionsPolicyHandler;
    private WifiPolicyHandler mWifiPolicyHandler;
    private FilePolicyHandler mFilePolicyHandler;
    private SoftwarePolicyHandler mSoftwarePolicyHandler;
    private SystemUpdatePolicyHandler mSystemUpdatePolicyHandler;
    private CustomizationPolicyHandler mCustomizationPolicyHandler;

    public PolicyAPI()
    {
    }

    /**
     * The non-short-circuit & runs every handler even after one returns false, and the result is
     * true only if all seven succeed. When the device is not enrolled, no handler runs and the
     * result is true.
     */
    public boolean enforceAssignedPolicies()
    {
        mLogger.info("enforceAssignedPolicies()");

        return DeviceAPI.isEnrolled()
                ?    getSecurityPolicyHandler().enforceAssignedPolicies() &
                     getRestrictionsPolicyHandler().enforceAssignedPolicies() &
                     getWifiPolicyHandler().enforceAssignedPolicies() &
                     getFilePolicyHandler().enforceAssignedPolicies() &
                     getSoftwarePolicyHandler().enforceAssignedPolicies() &
                     getSystemUpdatePolicyHandler().enforceAssignedPolicies() &
                     getCustomizationPolicyHandler().enforceAssignedPolicies()

                : true;
    }

    /**
     * Unlike enforceAssignedPolicies, this runs whether or not the device is enrolled.
     */
    public boolean enforceDefaultPolicies()
    {
        mLogger.info("enforceDefaultPolicies()");

        return getSecurityPolicyHandler().enforceDefaultPolicies() &
               getRestrictionsPolicyHandler().enforceDefaultPolicies() &
               getWifiPolicyHandler().enforceDefaultPolicies() &
               getFilePolicyHandler().enforceDefaultPolicies() &
               getSoftwarePolicyHandler().enforceDefaultPolicies() &
               getSystemUpdatePolicyHandler().enforceDefaultPolicies() &
               getCustomizationPolicyHandler().enforceDefaultPolicies();
    }

    /**
     * Handlers run in a different order than in the enforce methods. The stored policy properties
     * are deleted even when a handler returns false.
     */
    public boolean removeAllPolicies()
    {
        mLogger.info("removeAllPolicies()");

        boolean returnValue =  getWifiPolicyHandler().removePolicies() &
                             getSoftwarePolicyHandler().removePolicies() &
                             getFilePolicyHandler().removePolicies() &
                             getSecurityPolicyHandler().removePolicies() &
                             getRestrictionsPolicyHandler().removePolicies() &
                             getSystemUpdatePolicyHandler().removePolicies() &
                             getCustomizationPolicyHandler().removePolicies();

        APIFactory.getPropertyStore().deleteAllPolicyProperties();

        return returnValue;
    }

    /**
     * The list is trimmed in place, so the caller's list loses the removed entries before it is
     * stored.
     */
    public boolean updateAssignedPolicies(List<AssignedPolicy> list)
    {
        scrubPolicies(list);

        return APIFactory.getPropertyStore().updateAssignedPolicies(list);
    }

    /**
     * Only the first payload of each restrictions, passcode, client-behavior, system-update and
     * customization type is kept, and legacy passcode shares the passcode slot. Other descriptions
     * are never limited. Example: [restrictions A, passcode B, legacy passcode C, restrictions D]
     * marks indices 2 and 3 for removal and leaves [A, B].
     */
    private static void scrubPolicies(List<AssignedPolicy> list)
    {
        if (list != null)
        {
            int clientBehaviorPayload = -1;
            int passcodePayload = -1;
            int restrictionPayload = -1;
            int systemUpdatePayload = -1;
            int customizationPayload = -1;

            // Indices are pushed in ascending order, so popping removes from the highest index
            // down and lower indices stay valid.
            Stack<Integer> toRemove = new Stack<>();
            for (int i = 0; i < list.size(); i++)
            {
                AssignedPolicy payload = list.get(i);
                // Blank-guid entries are skipped before the type check, so they never claim a
                // type's slot.
                if (payload.getGuid() == null || payload.getGuid().trim().isEmpty())
                {
                    toRemove.push(i);
                    continue;
                }

                switch (payload.getDescription())
                {
                    case IPolicy.TYPE_APP_RESTRICTIONS:
                        if (restrictionPayload == -1)
                        {
                            restrictionPayload = i;
                        }
                        else
                        {
                            mLogger.debug(String.format(
                                    "Removing excess '%s' payload [%s - %s]",
                                    payload.getDescription(),
                                    payload.getName(),
                                    payload.getGuid()));
                            toRemove.push(i);
                        }
                        break;
                    case IPolicy.TYPE_LEGACY_PASSCODE:
                    case IPolicy.TYPE_PASSCODE:
                        if (passcodePayload == -1)
                        {
                            passcodePayload = i;
                        }
                        else
                        {
                            mLogger.debug(String.format(
                                    "Removing excess '%s' payload [%s - %s]",
                                    payload.getDescription(),
                                    payload.getName(),
                                    payload.getGuid()));
                            toRemove.push(i);
                        }
                        break;
                    case IPolicy.TYPE_CLIENT_BEHAVIOR:
                        if (clientBehaviorPayload == -1)
                        {
                            clientBehaviorPayload = i;
                        }
                        else
                        {
                            mLogger.debug(String.format(
                                    "Removing excess '%s' payload [%s - %s]",
                                    payload.getDescription(),
                                    payload.getName(),
                                    payload.getGuid()));
                            toRemove.push(i);
                        }
                        break;
                    case IPolicy.TYPE_SYSTEM_UPDATE:
                        if (systemUpdatePayload == -1)
                        {
                            systemUpdatePayload = i;
                        }
                        else
                        {
                            mLogger.debug(String.format(
                                    "Removing excess '%s' payload [%s - %s]",
                                    payload.getDescription(),
                                    payload.getName(),
                                    payload.getGuid()));
                            toRemove.push(i);
                        }
                        break;
                    case IPolicy.TYPE_CUSTOMIZATION:
                        if (customizationPayload == -1)
                        {
                            customizationPayload = i;
                        }
                        else
                        {
                            mLogger.debug(String.format(
                                    "Removing excess '%s' payload [%s - %s]",
                                    payload.getDescription(),
                                    payload.getName(),
                                    payload.getGuid()));
                            toRemove.push(i);
                        }
                        break;
                    default:
                        break;
                }
            }

            while (!toRemove.isEmpty())
            {
                int index = toRemove.pop();
                // index is an unboxed int, which selects the remove-by-position overload rather
                // than remove(Object).
                list.remove(index);
            }
        }
    }

    /**
     * Starts from each policy's own task map built by PolicyUtils, decides pass or fail for the
     * whole policy, and merges the result into one combined map. A null or empty assigned list
     * returns an empty map.
     */
    public HashMap<Integer, Integer> getTaskStatus()
    {
        HashMap<Integer, Integer> statuses = new HashMap<>();

        ArrayList<AssignedPolicy> assignedPolicies = APIFactory.getPropertyStore().getAssignedPolicies();
        if (assignedPolicies != null && !assignedPolicies.isEmpty())
        {
            for (AssignedPolicy policy : assignedPolicies)
            {
                HashMap<Integer, Integer> taskStatuses = PolicyUtils.initializeTaskStatusMap(policy);

                // First verify that the policy was deployed at the assigned revision, and then
                // verify that every enforceable property matches what was assigned.
                boolean taskFailed = false;
                EnforcedPolicy enforced = APIFactory.getPropertyStore().getEnforcedPolicy(policy.getDescription(), policy.getGuid());
                if (enforced == null)
                {
                    taskFailed = true;
                }
                // The !taskFailed guard keeps this check from dereferencing enforced when it is
                // null.
                if (!taskFailed && !Utilities.nullSafeEquals(policy.getRevision(), enforced.getRevision()))
                {
                    taskFailed = true;
                }
                if (!taskFailed)
                {
                    for (AssignedPolicyProperty assigned : policy.getProperties())
                    {
                        // The task id list names the tasks; no handler enforces it.
                        if (IPolicy.KEY_TASK_IDS.equals(assigned.mName))
                        {
                            continue;
                        }
                        // A property fails when it is missing, when its value differs from the
                        // assigned one, or when its status is not success. The first failure stops
                        // the loop.
                        EnforcedPolicyProperty property = enforced.getProperty(assigned.mName);
                        if (property == null ||
                                !Utilities.nullSafeEquals(assigned.mValue, property.mValue) ||
                                !Utilities.nullSafeEquals(property.mStatus, EnforcedPolicy.STATUS_SUCCESS))

                        {
                            taskFailed = true;
                            break;
                        }
                    }
                }

                if (taskFailed)
                {
                    // Mark all tasks as a failure
                    for (Map.Entry<Integer, Integer> task : taskStatuses.entrySet())
                    {
                        // One failing check fails every task of the policy, not only the task tied
                        // to the mismatched property.
                        task.setValue(IPolicy.TASK_STATUS_FAILED);
                    }
                }
                // Each policy's map is folded into the combined result by
                // PolicyUtils.mergeTaskStatuses.
                PolicyUtils.mergeTaskStatuses(statuses, taskStatuses);
            }
        }
        return statuses;
    }

    private SecurityPolicyHandler getSecurityPolicyHandler()
    {
        if (mSecurityPolicyHandler == null)
        {
            mSecurityPolicyHandler = new SecurityPolicyHandler();
        }

        return mSecurityPolicyHandler;
    }

    private SoftwarePolicyHandler getSoftwarePolicyHandler()
    {
        if (mSoftwarePolicyHandler == null)
        {
            mSoftwarePolicyHandler = new SoftwarePolicyHandler();
        }

        return mSoftwarePolicyHandler;
    }

    /**
     * Public, unlike most of the getters, so outside callers share this PolicyAPI's single
     * restrictions handler.
     */
    public RestrictionsPolicyHandler getRestrictionsPolicyHandler()
    {
        if (mRestrictionsPolicyHandler == null)
        {
            mRestrictionsPolicyHandler = new RestrictionsPolicyHandler();
        }

        return mRestrictionsPolicyHandler;
    }

    private WifiPolicyHandler getWifiPolicyHandler()
    {
        if (mWifiPolicyHandler == null)
        {
            mWifiPolicyHandler = new WifiPolicyHandler();
        }

        return mWifiPolicyHandler;
    }

    private FilePolicyHandler getFilePolicyHandler()
    {
        if (mFilePolicyHandler == null)
        {
            mFilePolicyHandler = new FilePolicyHandler();
        }

        return mFilePolicyHandler;
    }
    /**
     * Public like getRestrictionsPolicyHandler, so callers reach the same lazily created instance.
     */
    public SystemUpdatePolicyHandler getSystemUpdatePolicyHandler()
    {
        if (mSystemUpdatePolicyHandler == null)
        {
            mSystemUpdatePolicyHandler = new SystemUpdatePolicyHandler();
        }

        return mSystemUpdatePolicyHandler;
    }

    private CustomizationPolicyHandler getCustomizationPolicyHandler()
    {
        if (mCustomizationPolicyHandler == null)
        {
            mCustomizationPolicyHandler = new CustomizationPolicyHandler();
        }

        return mCustomizationPolicyHandler;
    }
}
