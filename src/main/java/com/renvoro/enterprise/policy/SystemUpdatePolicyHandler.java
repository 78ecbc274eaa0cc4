/*
 * Applies the system update policy assigned by the server to the device through
 * DevicePolicyManager, and records the outcome of each property. enforceAssignedPolicies reads the
 * first assigned and first enforced system-update policy from the property store. It builds an
 * automatic, postponed or windowed SystemUpdatePolicy, or none, and adds freeze periods on P and
 * above. It then sets that policy and saves the enforced record with a status for each property.
 * removePolicies clears the device policy and deletes both stored lists, and getStatus combines
 * the stored record and the policy the device holds into one line. The admin component and manager
 * are resolved once in the constructor and shared by every method.
 */
package com.renvoro.enterprise.policy;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.sql.Timestamp;
import java.time.MonthDay;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handler for the system-update policy type; every method reaches the property store through
 * APIFactory, and the device through the DevicePolicyManager held here.
 */
public class SystemUpdatePolicyHandler implements IPolicyHandler {
    private static Logger mLogger = Logger.getLogger(SystemUpdatePolicyHandler.class);

    private static final String VALUE_POLICY_TYPE_NONE = "none";
    private static final String VALUE_POLICY_TYPE_POSTPONED = "postponed";
    private static final String VALUE_POLICY_TYPE_WINDOWED = "windowed";
    private static final String VALUE_POLICY_TYPE_AUTOMATIC = "automatic";

    /**
     * Property names read from the assigned policy and written back, with a status, into the
     * enforced policy.
     */
    private static final String KEY_POLICY_TYPE = "policy.sup.policy.type";
    private static final String KEY_TIME_WINDOW_START_HHMM = "policy.sup.time.window.start.hhmm";
    private static final String KEY_TIME_WINDOW_END_HHMM = "policy.sup.time.window.end.hhmm";
    private static final String KEY_FREEZE_WINDOW_COUNT = "policy.sup.freeze.window.count";

    private ComponentName mAdminComponentName;
    private DevicePolicyManager mDevicePolicyManager;

    /**
     * %d takes the zero-based window index, so window 0 uses
     * "policy.sup.freeze.window.0.start.mmdd"; the same formatted keys are later written and
     * reverted.
     */
    private static final String KEY_FREEZE_WINDOW_N_START_MMDD = "policy.sup.freeze.window.%d.start.mmdd";
    private static final String KEY_FREEZE_WINDOW_N_END_MMDD = "policy.sup.freeze.window.%d.end.mmdd";

    // Status
    private static final String STATUS_FORMAT = "now=%d,set=%d,policy=%s";
    /**
     * Appended by getStatus only when the device reports a policy; the values are the install
     * window start and end that SystemUpdatePolicy returns.
     */
    private static final String STATUS_WINDOW_FORMAT = ",uw.start=%d,uw.end=%d";
    /**
     * %02d pads month and day, so a period starting on month 3, day 7 prints as "0307".
     */
    private static final String STATUS_FREEZE_FORMAT = ",fw.%d.start=%02d%02d,fw.%d.end=%02d%02d";

    /**
     * Needs the agent's application context to be available when the handler is created.
     */
    public SystemUpdatePolicyHandler() {
        mAdminComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());

        mDevicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

    }

    @Override
    public boolean enforceAssignedPolicies() {
        // Without an active admin nothing is read, changed or saved.
        if (!mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
            return false;
        }
        AssignedPolicy assignedPolicy = null;
        EnforcedPolicy enforcedPolicy = null;
        // Only the first entry of each list is used; any others are ignored.
        ArrayList<AssignedPolicy> assignedPolicies = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_SYSTEM_UPDATE);
        ArrayList<EnforcedPolicy> oldPolicy = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_SYSTEM_UPDATE);
        if (assignedPolicies != null && assignedPolicies.size() > 0) {
            assignedPolicy = assignedPolicies.get(0);
        }
        if (oldPolicy != null && oldPolicy.size() > 0) {
            enforcedPolicy = oldPolicy.get(0);
        }

        // A missing or disabled assignment goes to removePolicies, which also deletes the stored
        // assigned records and returns true.
        if (assignedPolicy == null || !assignedPolicy.isEnabled()) {
            // if an enforced policy existed, and now one is not assigned. this means remove this policy
            return removePolicies();
        } else {
            // An existing enforced record is reused so its property map is updated in place; the
            // description is set only on a new record.
            if (enforcedPolicy == null) {
                enforcedPolicy = new EnforcedPolicy();
                enforcedPolicy.setDescription(assignedPolicy.getDescription());
            }

            enforcedPolicy.setGuid(assignedPolicy.getGuid());
            enforcedPolicy.setName(assignedPolicy.getName());
            enforcedPolicy.setRevision(assignedPolicy.getRevision());
            // This timestamp is what getStatus reports as "set".
            enforcedPolicy.setTimestamp(new Timestamp(System.currentTimeMillis()));

            // enforce policy if possible
            if (APIFactory.getDeviceAPI().isDeviceOwner()) {
                // SystemUpdatePolicy and setSystemUpdatePolicy exist only from Android M.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String windowStart = assignedPolicy.getPropertyValue(KEY_TIME_WINDOW_START_HHMM, "");
                    String windowEnd = assignedPolicy.getPropertyValue(KEY_TIME_WINDOW_END_HHMM, "");
                    // An absent type falls back to "none", which clears any policy on the device.
                    String policyType = assignedPolicy.getPropertyValue(KEY_POLICY_TYPE, VALUE_POLICY_TYPE_NONE);

                    // we need to persist this value in the enforced property list
                    enforcedPolicy.addOrUpdate(KEY_POLICY_TYPE, policyType, EnforcedPolicy.STATUS_SUCCESS);

                    SystemUpdatePolicy supToSet = null;
                    try {
                        // A type string that matches no case leaves supToSet null, and the check
                        // below treats it as invalid.
                        switch (policyType) {
                            case VALUE_POLICY_TYPE_NONE:
                                supToSet = null;
                                break;
                            case VALUE_POLICY_TYPE_AUTOMATIC:
                                supToSet = SystemUpdatePolicy.createAutomaticInstallPolicy();
                                break;
                            case VALUE_POLICY_TYPE_POSTPONED:
                                supToSet = SystemUpdatePolicy.createPostponeInstallPolicy();
                                break;
                            case VALUE_POLICY_TYPE_WINDOWED:
                                // Both times are parsed and recorded before either is checked, so
                                // each key gets its own status; "0200" and "0430" give 120 and
                                // 270.
                                int uwStart = parseWindowTime(windowStart);
                                int uwEnd = parseWindowTime(windowEnd);
                                enforcedPolicy.addOrUpdate(KEY_TIME_WINDOW_START_HHMM, windowStart, (uwStart < 0 ? EnforcedPolicy.STATUS_FAILED_INVALID_VALUE : EnforcedPolicy.STATUS_SUCCESS));
                                enforcedPolicy.addOrUpdate(KEY_TIME_WINDOW_END_HHMM, windowEnd, (uwEnd < 0 ? EnforcedPolicy.STATUS_FAILED_INVALID_VALUE : EnforcedPolicy.STATUS_SUCCESS));
                                if (uwEnd < 0 || uwStart < 0) {
                                    supToSet = null;
                                } else {
                                    // The platform rejects times outside 0 to 1439 with an
                                    // exception, caught below; "2530" parses to 1530 and ends
                                    // there.
                                    supToSet = SystemUpdatePolicy.createWindowedInstallPolicy(uwStart, uwEnd);
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        mLogger.error("Failure creating base SUP");
                        mLogger.error(ex.getMessage());
                        supToSet = null;
                    }

                    boolean hasFailures = false;
                    int freezeCount = 0;
                    // Null with a type other than "none" means an unknown type, bad window times
                    // or a creation failure, and the device policy is left unchanged.
                    if (supToSet == null && !policyType.equals(VALUE_POLICY_TYPE_NONE)) {
                        mLogger.error("Unable to enforce the SystemUpdatePolicy - invalid data received from the MDM server");
                        enforcedPolicy.revertSuccess(KEY_POLICY_TYPE, EnforcedPolicy.STATUS_FAILED_INVALID_VALUE);
                        hasFailures = true;
                    } else {
                        // if none, they gave us an empty policy, which indicates remove old policies
                        if (supToSet != null) {
                            // let's add the Freeze Window information
                            // first get the count of freeze windows, if there are any
                            freezeCount = assignedPolicy.getPropertyIntValue(KEY_FREEZE_WINDOW_COUNT, -1);
                            // The count defaults to -1 when absent; it is then marked invalid, but
                            // the policy is still set without freeze periods and hasFailures stays
                            // false.
                            enforcedPolicy.addOrUpdate(KEY_FREEZE_WINDOW_COUNT, String.valueOf(freezeCount), freezeCount < 0 ? EnforcedPolicy.STATUS_FAILED_INVALID_VALUE : EnforcedPolicy.STATUS_SUCCESS);
                            if (freezeCount > -1) {
                                // Below P the count keeps its success status, while the per-window
                                // keys are never written and end up unmanaged in the loop further
                                // down.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    List<FreezePeriod> freezePeriods = new ArrayList<>();

                                    // A count of 0 gives an empty list, which is passed to
                                    // setFreezePeriods as is.
                                    for (int fw = 0; fw < freezeCount; fw++) {
                                        String startKey = String.format(Locale.US, KEY_FREEZE_WINDOW_N_START_MMDD, fw);
                                        String startValue = assignedPolicy.getPropertyValue(startKey, "");
                                        String endKey = String.format(Locale.US, KEY_FREEZE_WINDOW_N_END_MMDD, fw);
                                        String endValue = assignedPolicy.getPropertyValue(endKey, "");
                                        // "1224" becomes December 24; "1301" or "12" give null and
                                        // are stored as invalid values.
                                        MonthDay start = parseFreezeDay(startValue);
                                        enforcedPolicy.addOrUpdate(startKey, startValue, start == null ? EnforcedPolicy.STATUS_FAILED_INVALID_VALUE : EnforcedPolicy.STATUS_SUCCESS);
                                        MonthDay end = parseFreezeDay(endValue);
                                        enforcedPolicy.addOrUpdate(endKey, endValue, end == null ? EnforcedPolicy.STATUS_FAILED_INVALID_VALUE : EnforcedPolicy.STATUS_SUCCESS);
                                        // A window with an invalid day is left out; its status says so.
                                        if (start == null || end == null) {
                                            // Any bad window also sets hasFailures, so every
                                            // status is downgraded below, yet the policy still
                                            // goes to the device with the valid windows.
                                            hasFailures = true;
                                            continue;
                                        }
                                        FreezePeriod freezePeriod = new FreezePeriod(start, end);
                                        freezePeriods.add(freezePeriod);
                                    }
                                    try {
                                        // The platform validates the periods and throws when it
                                        // rejects them; the policy is then set without any freeze
                                        // periods.
                                        supToSet.setFreezePeriods(freezePeriods);
                                    } catch (Exception ex) {
                                        mLogger.error("Unable to set Freeze Windows", ex);
                                        // Only the freeze keys are marked failed here; hasFailures
                                        // is not set, so the base policy keeps its success status.
                                        enforcedPolicy.addOrUpdate(KEY_FREEZE_WINDOW_COUNT, String.valueOf(freezeCount), EnforcedPolicy.STATUS_FAILED_GENERAL);
                                        for (int fw = 0; fw < freezeCount; fw++) {
                                            enforcedPolicy.revertSuccess(String.format(Locale.US, KEY_FREEZE_WINDOW_N_START_MMDD, fw), EnforcedPolicy.STATUS_FAILED_GENERAL);
                                            enforcedPolicy.revertSuccess(String.format(Locale.US, KEY_FREEZE_WINDOW_N_END_MMDD, fw), EnforcedPolicy.STATUS_FAILED_GENERAL);
                                        }
                                    }
                                } else {
                                    mLogger.info("Unable to enforce freeze periods, only allowed on P+");
                                }
                            }
                        }

                        try {
                            // A null policy, the "none" case, clears whatever policy the device
                            // had.
                            mDevicePolicyManager.setSystemUpdatePolicy(mAdminComponentName, supToSet);
                        } catch (Exception ex) {
                            mLogger.error("Failure setting SUP", ex);
                            hasFailures = true;
                        }
                    }

                    // One failure anywhere downgrades every key this method may have written;
                    // freezeCount is 0 unless the freeze branch ran, and a count of -1 skips the
                    // loop.
                    if (hasFailures) {
                        enforcedPolicy.revertSuccess(KEY_POLICY_TYPE, EnforcedPolicy.STATUS_FAILED_GENERAL);
                        enforcedPolicy.revertSuccess(KEY_TIME_WINDOW_START_HHMM, EnforcedPolicy.STATUS_FAILED_GENERAL);
                        enforcedPolicy.revertSuccess(KEY_TIME_WINDOW_END_HHMM, EnforcedPolicy.STATUS_FAILED_GENERAL);
                        enforcedPolicy.revertSuccess(KEY_FREEZE_WINDOW_COUNT, EnforcedPolicy.STATUS_FAILED_GENERAL);
                        for (int fw = 0; fw < freezeCount; fw++) {
                            enforcedPolicy.revertSuccess(String.format(Locale.US, KEY_FREEZE_WINDOW_N_START_MMDD, fw), EnforcedPolicy.STATUS_FAILED_GENERAL);
                            enforcedPolicy.revertSuccess(String.format(Locale.US, KEY_FREEZE_WINDOW_N_END_MMDD, fw), EnforcedPolicy.STATUS_FAILED_GENERAL);
                        }
                    }
                } else {
                    mLogger.info(String.format(Locale.US, "Unable to enforce SystemUpdatePolicy, device OS level doesn't support it: %d", Build.VERSION.SDK_INT));
                }
            } else {
                mLogger.error("Unable to enforce the SystemUpdatePolicy - not device-owner");
            }

            // mark the properties that we can't set, as UNMANAGED
            // this would be on lower SDK versions, or not device-owner
            for (AssignedPolicyProperty prop : assignedPolicy.getProperties()) {
                if (!enforcedPolicy.getProperties().containsKey(prop.mName)) {
                    enforcedPolicy.getProperties().put(prop.mName, new EnforcedPolicyProperty(null, assignedPolicy.getId(), prop.mName, prop.mValue, EnforcedPolicy.STATUS_FAILED_UNMANAGED));
                }
            }

            // Saved on every path through this branch, failures included, and the method still
            // returns true.
            APIFactory.getPropertyStore().saveEnforcedPolicy(enforcedPolicy);
        }

        return true;
    }

    @Override
    public boolean removePolicies() {
        // The device policy is cleared only as device owner on M or later, but both stored lists
        // are deleted in all cases.
        if (APIFactory.getDeviceAPI().isDeviceOwner()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mDevicePolicyManager.setSystemUpdatePolicy(mAdminComponentName, null);
            }
        }

        APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_SYSTEM_UPDATE);
        APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_SYSTEM_UPDATE);
        return true;
    }

    @Override
    public boolean enforceDefaultPolicies() {
        // No default policy is applied; the method only reports whether the agent is device owner.
        if (!APIFactory.getDeviceAPI().isDeviceOwner()) {
            mLogger.debug("Unable to enforce default policies - not device-owner");
            return false;
        }

        return true;
    }

    /**
     * Converts "HHMM" into minutes after midnight, so "0230" gives 2 * 60 + 30 = 150; it returns
     * -1 for null, empty, a length other than 4 or a part that isn't a number.
     */
    private int parseWindowTime(String time) {
        if (Utilities.isNullOrEmpty(time)) {
            return -1;
        }

        if (time.length() != 4) {
            return -1;
        }

        // -1 stays as the marker when parseInt fails, and the check below turns it into the -1
        // result.
        int hours = -1;
        try {
            hours = Integer.parseInt(time.substring(0, 2));
        } catch (NumberFormatException e) {
        }

        int minutes = -1;
        try {
            minutes = Integer.parseInt(time.substring(2));
        } catch (NumberFormatException e) {
        }

        if (hours < 0 || minutes < 0) {
            return -1;
        }
        return (hours * 60) + minutes;
    }

    /**
     * Parses "MMDD" into a MonthDay by building the ISO "--MM-DD" form, e.g. "1225" becomes
     * "--12-25". Returns null for null, empty, a length other than 4 or a day that is no date.
     */
    private MonthDay parseFreezeDay(String day) {
        if (Utilities.isNullOrEmpty(day)) {
            return null;
        }

        if (day.length() != 4) {
            return null;
        }

        String month = day.substring(0, 2);
        String dayNumber = day.substring(2);
        try {
            // MonthDay accepts "--02-29", so "0229" is a valid freeze day, while "0230" fails the
            // parse and gives null.
            return MonthDay.parse(String.format(Locale.US, "--%s-%s", month, dayNumber));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Builds a line such as
     * "now=<secs>,set=<secs>,policy=windowed,uw.start=120,uw.end=270,fw.0.start=1224,fw.0.end=0102",
     * or an empty string when nothing is stored.
     */
    public String getStatus() {
        String status = "";
        EnforcedPolicy enforcedPolicy = null;
        ArrayList<EnforcedPolicy> oldPolicy = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_SYSTEM_UPDATE);
        if (oldPolicy != null && oldPolicy.size() > 0) {
            enforcedPolicy = oldPolicy.get(0);
        }
        if (enforcedPolicy != null) {
            // Both times are in whole seconds since the epoch; the policy type comes from the
            // stored record, not from the device.
            StringBuilder statusBuilder = new StringBuilder(String.format(Locale.US, STATUS_FORMAT,
                    (System.currentTimeMillis() / 1000L),
                    (enforcedPolicy.getTimestamp().getTime() / 1000L),
                    enforcedPolicy.getPropertyValue(KEY_POLICY_TYPE, VALUE_POLICY_TYPE_NONE)));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Reads back the policy the device actually holds, so the window and freeze parts
                // reflect what was set rather than what was assigned.
                SystemUpdatePolicy supToSet = mDevicePolicyManager.getSystemUpdatePolicy();
                if (supToSet != null) {
                    statusBuilder.append(String.format(Locale.US, STATUS_WINDOW_FORMAT, supToSet.getInstallWindowStart(), supToSet.getInstallWindowEnd()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        List<FreezePeriod> freezePeriods = supToSet.getFreezePeriods();
                        if (freezePeriods != null && !freezePeriods.isEmpty()) {
                            for (int i = 0; i < freezePeriods.size(); i++) {
                                FreezePeriod period = freezePeriods.get(i);
                                statusBuilder.append(String.format(Locale.US, STATUS_FREEZE_FORMAT, i, period.getStart().getMonthValue(), period.getStart().getDayOfMonth(), i, period.getEnd().getMonthValue(), period.getEnd().getDayOfMonth()));
                                // The length is checked after each append, so the result can pass
                                // 992 by up to one entry, about 30 characters per single-digit
                                // index.
                                if (statusBuilder.length() > 992) {
                                    // the freeze period can be quite long. lets not cause any errors
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            status = statusBuilder.toString();
        }

        return status;
    }
}
