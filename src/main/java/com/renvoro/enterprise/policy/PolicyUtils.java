/*
 * Builds and combines maps from task id to status for policies. One map is seeded from a policy's
 * task id list, and others are then folded into it so that a failure always wins.
 */
package com.renvoro.enterprise.policy;

import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class PolicyUtils
{
    private static Logger mLogger = Logger.getLogger(PolicyUtils.class);

    /**
     * Never returns null: a null policy or a missing or empty task id property gives an empty map.
     * For example, "3,7,3" yields {3=SUCCESS, 7=SUCCESS}. A token that parseInt rejects, such as "
     * 7" with a leading space, is logged and skipped while the rest are still parsed.
     */
    public static HashMap<Integer, Integer> initializeTaskStatusMap(AssignedPolicy ap)
    {
        HashMap<Integer, Integer> taskStatusMap = new HashMap<>();

        if (ap != null)
        {
            AssignedPolicyProperty apProp = ap.getProperty(IPolicy.KEY_TASK_IDS);
            if (apProp != null && !Utilities.isNullOrEmpty(apProp.mValue))
            {
                String[] taskIdArray = apProp.mValue.split(",");
                for (String taskIdString : taskIdArray)
                {
                    try
                    {
                        Integer taskId = Integer.parseInt(taskIdString);
                        if (!taskStatusMap.containsKey(taskId))
                        {
                            taskStatusMap.put(taskId, IPolicy.TASK_STATUS_SUCCESS);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        mLogger.error(String.format("initializeTaskStatusMap() - Unexpected exception parsing TaskIdList: %s", apProp.mValue));
                    }
                }
            }
        }

        return taskStatusMap;
    }

    /**
     * Copies an entry when its id is new or its status is FAILED, so FAILED overwrites anything
     * and other statuses never overwrite. For example, merging {1=FAILED, 2=SUCCESS} into
     * {1=SUCCESS, 2=FAILED} gives {1=FAILED, 2=FAILED}. taskStatuses is changed in place.
     */
    public static void mergeTaskStatuses(HashMap<Integer, Integer> taskStatuses, HashMap<Integer, Integer> taskStatusesToMerge)
    {
        if (taskStatusesToMerge == null || taskStatusesToMerge.isEmpty())
        {
            return;
        }

        for (Map.Entry<Integer, Integer> mergeEntry : taskStatusesToMerge.entrySet())
        {
            if (mergeEntry.getValue().equals(IPolicy.TASK_STATUS_FAILED) || !taskStatuses.containsKey(mergeEntry.getKey()))
            {
                taskStatuses.put(mergeEntry.getKey(), mergeEntry.getValue());
            }
        }
    }
}
