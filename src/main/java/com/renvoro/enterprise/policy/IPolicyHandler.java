/*
 * Defines the three policy operations a handler performs and shares default helpers for them. The
 * helpers pair an assigned policy with an enforced one when both hold an equal, non-empty value
 * for one named property. They then copy property values and a status from the assigned policy to
 * the enforced one, editing the enforced policy's property map in place and leaving the save to
 * the caller. markUnmanagedProperties fills any remaining gaps afterwards.
 */
package com.renvoro.enterprise.policy;

import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.ArrayList;
import java.util.Locale;

public interface IPolicyHandler
{
    /**
     * Interface fields are implicitly public static final, so every implementation shares both.
     * 24*60*60 is 86400 as an int, and multiplying by 1000L gives the long 86,400,000.
     */
    long _oneDayInMilliseconds = (24 * 60 * 60 * 1000L);
    Logger _logger = Logger.getLogger(IPolicyHandler.class);

    boolean enforceAssignedPolicies() ;
    boolean removePolicies() ;
    boolean enforceDefaultPolicies() ;

    /**
     * Returns the first assigned policy whose searchPropertyName value exactly equals the enforced
     * policy's value, comparing case-sensitively. Null inputs, an empty list, or a missing or
     * empty enforced value give null, and an empty assigned value never counts as a match.
     */
    default AssignedPolicy getMatchingAssignedPolicy(EnforcedPolicy ep, ArrayList<AssignedPolicy> availablePolicies, String searchPropertyName)
    {
        if (ep == null || availablePolicies == null || availablePolicies.isEmpty())
        {
            return null;
        }

        EnforcedPolicyProperty epProp = ep.getProperty(searchPropertyName);
        if (epProp == null || Utilities.isNullOrEmpty(epProp.mValue))
        {
            return null;
        }

        for (AssignedPolicy ap : availablePolicies)
        {
            AssignedPolicyProperty apProp = ap.getProperty(searchPropertyName);
            if (apProp != null && !Utilities.isNullOrEmpty(apProp.mValue) && apProp.mValue.equals(epProp.mValue))
            {
                return ap;
            }
        }

        return null;
    }

    /**
     * Does the same search in the other direction: the assigned value is looked up among the
     * enforced policies, and the first exact, non-empty match wins.
     */
    default EnforcedPolicy getMatchingEnforcedPolicy(AssignedPolicy ap, ArrayList<EnforcedPolicy> enforcedPolicies, String searchPropertyName)
    {
        if (ap == null || enforcedPolicies == null || enforcedPolicies.isEmpty())
        {
            return null;
        }

        AssignedPolicyProperty apProp = ap.getProperty(searchPropertyName);
        if (apProp == null || Utilities.isNullOrEmpty(apProp.mValue))
        {
            return null;
        }

        for (EnforcedPolicy ep : enforcedPolicies)
        {
            EnforcedPolicyProperty epProp = ep.getProperty(searchPropertyName);
            if (epProp != null && !Utilities.isNullOrEmpty(epProp.mValue) && epProp.mValue.equals(apProp.mValue))
            {
                return ep;
            }
        }

        return null;
    }

    /**
     * Copies the assigned value and sets STATUS_SUCCESS, adding the enforced property if it does
     * not exist yet. If the assigned policy lacks propName, the enforced property is removed
     * instead, so a property dropped from an assignment disappears from the enforced record too.
     */
    default void setEnforcedPolicyProperty(AssignedPolicy ap, EnforcedPolicy ep, String propName)
    {
        if (ap == null || ep == null || Utilities.isNullOrEmpty(propName))
        {
            _logger.debug("setEnforcedPolicyProperty1() - missing param");
            return;
        }

        AssignedPolicyProperty apProp = ap.getProperty(propName);
        EnforcedPolicyProperty epProp = ep.getProperty(propName);

        if (apProp == null)
        {
            _logger.info(String.format(Locale.US, "setEnforcedPolicyProperty1( %s ) - no matching property in assigned policy", propName));

            // remove prop in enforced policy
            if (epProp != null )
            {
                ep.getProperties().remove(propName);
            }
            return;
        }

        if (epProp == null)
        {
            // A null assigned value becomes "" only when a new property is built; the update
            // branch below copies null as it is.
            String propValue = (apProp.mValue == null) ? "" : apProp.mValue;
            epProp = new EnforcedPolicyProperty(null, ep.getId(), propName, propValue, EnforcedPolicy.STATUS_SUCCESS);
            ep.getProperties().put(propName, epProp);
        }
        else
        {
            epProp.mValue = apProp.mValue;
            epProp.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }
    }

    /**
     * Works like the three-argument form but stamps the caller's status. When the assigned
     * property is absent, it keeps any existing enforced property rather than removing it.
     */
    default void setEnforcedPolicyProperty(AssignedPolicy ap, EnforcedPolicy ep, String propName, Integer status)
    {
        if (ap == null || ep == null || Utilities.isNullOrEmpty(propName))
        {
            _logger.debug("setEnforcedPolicyProperty2() - missing param");
            return;
        }

        AssignedPolicyProperty apProp = ap.getProperty(propName);
        EnforcedPolicyProperty epProp = ep.getProperty(propName);

        if (apProp == null)
        {
            _logger.info(String.format(Locale.US, "setEnforcedPolicyProperty2( %s ) - no matching property in assigned policy", propName));
            return;
        }

        if (epProp == null)
        {
            String propValue = (apProp.mValue == null) ? "" : apProp.mValue;
            epProp = new EnforcedPolicyProperty(null, ep.getId(), propName, propValue, status);
            ep.getProperties().put(propName, epProp);
        }
        else
        {
            epProp.mValue = apProp.mValue;
            epProp.mStatus = status;
        }
    }

    /**
     * Adds a STATUS_FAILED_UNMANAGED entry, carrying the assigned value, for each assigned
     * property whose name is not yet a key in the enforced map. Existing keys are left alone, so
     * calling this after the setters keeps the statuses they wrote.
     */
    default void markUnmanagedProperties(AssignedPolicy ap, EnforcedPolicy ep)
    {
        if (ap == null || ap.getProperties() == null || ep == null)
        {
            _logger.error("markUnmanagedProperties failed, missing parameter");
            return;
        }

        for (AssignedPolicyProperty apProp : ap.getProperties())
        {
            if (!ep.getProperties().containsKey(apProp.mName))
            {
                ep.getProperties().put(apProp.mName, new EnforcedPolicyProperty(null, ep.getId(), apProp.mName, apProp.mValue, EnforcedPolicy.STATUS_FAILED_UNMANAGED));
            }
        }
    }
}
