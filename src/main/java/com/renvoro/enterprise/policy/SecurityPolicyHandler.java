/*
 * Applies passcode requirements from stored assigned policies to Android's DevicePolicyManager and
 * records what it applied as an enforced policy. enforceAssignedPolicies reads the first assigned
 * and the first enforced passcode policy from the property store. It then routes either to the
 * legacy pair of helpers or to the newer device and profile helpers. Each helper reads figures
 * from the assigned policy, pushes them to a DevicePolicyManager, and writes a matching SUCCESS
 * entry into the enforced policy's property map. Afterwards, assigned properties that no helper
 * handled are marked FAILED_UNMANAGED, the record is saved and password sufficiency is logged;
 * with no enabled assignment, removePolicies resets the same settings to zero and deletes both
 * passcode policy types from the store.
 */
package com.renvoro.enterprise.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.ComplianceAPI;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.ProvisioningState;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Helper class for handling security policy data
 */
public class SecurityPolicyHandler implements IPolicyHandler {

    private static final Logger mLogger = Logger.getLogger(SecurityPolicyHandler.class);

    /**
     * Admin component passed as the first argument of every DevicePolicyManager getter and setter
     * in this class, and checked with isAdminActive before enforcing or resetting. It is resolved
     * once in the constructor and never reassigned afterwards.
     */
    private final ComponentName mAdminComponentName;
    /**
     * Manager for the user or profile this app runs in. Profile-level settings go straight to it.
     * Device-level settings go to the parent instance derived from it when the app is a profile
     * owner on Android N or later.
     */
    private final DevicePolicyManager mDevicePolicyManager;

    /**
     * Keys read from the assigned policy for device-level figures. The newer device and profile
     * helpers both read and record under these same keys, and the legacy device helper records its
     * merged figures under them as well.
     */
    private static final String PASSCODE_MIN_LENGTH = "policy.passcode.minlength";
    private static final String PASSCODE_MIN_LETTERS = "policy.passcode.minchars";
    private static final String PASSCODE_MIN_LOWERCASE_LETTERS = "policy.passcode.minlowercasechars";
    private static final String PASSCODE_MIN_UPPERCASE_LETTERS = "policy.passcode.minuppercasechars";
    private static final String PASSCODE_MIN_SYMBOL = "policy.passcode.minsymbol";
    private static final String PASSCODE_MIN_NUMERIC = "policy.passcode.minnumeric";
    private static final String PASSCODE_PIN_HISTORY = "policy.passcode.pinhistory";
    private static final String PASSCODE_MAX_INACTIVITY = "policy.passcode.maxinactivity";
    private static final String PASSCODE_REQUIRE_ALPHA = "policy.passcode.requirealphanumeric";
    private static final String PASSCODE_MAX_PIN_AGE_IN_DAYS = "policy.passcode.maxpinageindays";
    private static final String PASSCODE_MAX_FAILED_ATTEMPTS = "policy.passcode.maxfailedattempts";
    /**
     * Never read from the assignment, only written: every helper records the password quality it
     * derived under this one key. When two helpers run in one pass, the figure from the helper
     * that ran last is what stays recorded.
     */
    private static final String PASSCODE_QUALITY = "policy.passcode.quality";

    /**
     * Keys for the separate work profile figures, read only on the legacy route. The legacy
     * profile helper applies and records them, and the legacy device helper folds them into the
     * device figures when the unified lock is in use. The newer route never reads them, so if they
     * arrive there the unmanaged pass gives them FAILED_UNMANAGED entries, unless the key already
     * exists in a reused enforced record.
     */
    private static final String PASSCODES_PROFILE_MIN_LENGTH = "policy.passcode.profile.minlength";
    private static final String PASSCODES_PROFILE_MIN_LETTERS = "policy.passcode.profile.minchars";
    private static final String PASSCODES_PROFILE_MIN_LOWERCASE_LETTERS = "policy.passcode.profile.minlowercasechars";
    private static final String PASSCODES_PROFILE_MIN_UPPERCASE_LETTERS = "policy.passcode.profile.minuppercasechars";
    private static final String PASSCODES_PROFILE_MIN_SYMBOL = "policy.passcode.profile.minsymbol";
    private static final String PASSCODES_PROFILE_MIN_NUMERIC = "policy.passcode.profile.minnumeric";
    private static final String PASSCODES_PROFILE_PIN_HISTORY = "policy.passcode.profile.pinhistory";
    private static final String PASSCODES_PROFILE_MAX_INACTIVITY = "policy.passcode.profile.maxinactivity";
    private static final String PASSCODES_PROFILE_REQUIRE_ALPHA = "policy.passcode.profile.requirealphanumeric";
    private static final String PASSCODES_PROFILE_MAX_PIN_AGE_IN_DAYS = "policy.passcode.profile.maxpinageindays";
    private static final String PASSCODES_PROFILE_MAX_FAILED_ATTEMPTS = "policy.passcode.profile.maxfailedattempts";

    /**
     * Constructor
     */
    public SecurityPolicyHandler() {
        // Both fields depend on RenvoroAgent.getAppContext() being available when the handler is
        // constructed. The same context later supplies the package name for every device owner
        // check in this class.
        mAdminComponentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
        mDevicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Makes no DevicePolicyManager calls and always reports success. removePolicies calls it after
     * each reset, so any baseline behaviour added here would run after every removal as well as
     * when it is called directly.
     */
    @Override
    public boolean enforceDefaultPolicies() {
        return true;
    }

    @Override
    public boolean enforceAssignedPolicies() {
        // Without an active admin the setters below cannot act for this component, so enforcement
        // stops early with false. In that case nothing is read from or written to the property
        // store, and no removal runs either.
        if(!mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
            return false;
        }
        // Defaults to the app's own manager. For a device owner, or on any release below Android
        // N, device and profile settings therefore land on the same instance.
        DevicePolicyManager parentPolicyManager = mDevicePolicyManager;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if( ProvisioningState.isProfileOwner(RenvoroAgent.getAppContext())) {
                // For a profile owner, getParentProfileInstance yields a manager whose password
                // settings apply to the parent user rather than to the work profile. This is the
                // manager the device-level helpers and the first compliance check receive.
                parentPolicyManager = mDevicePolicyManager.getParentProfileInstance(mAdminComponentName);
            }
        }

        /*
         * Load assigned and enforced policies from the property store
         */
        ArrayList<AssignedPolicy> assignedPolicies = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_LEGACY_PASSCODE, IPolicy.TYPE_PASSCODE);
        // Both lookups ask for the legacy and the newer passcode types together. Only index 0 of
        // each list is used, so with several stored policies the first one returned wins and the
        // rest are ignored for this pass.
        ArrayList<EnforcedPolicy> enforcedPolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_LEGACY_PASSCODE, IPolicy.TYPE_PASSCODE);

        AssignedPolicy assigned = null;
        EnforcedPolicy enforced = null;
        // A null or empty list leaves the variable null. A null assigned policy sends control to
        // removePolicies, while a null enforced policy is replaced by a fresh record below.
        if ((assignedPolicies != null) && !assignedPolicies.isEmpty()) {
            assigned = assignedPolicies.get(0);
        }
        if ((enforcedPolicies != null) && !enforcedPolicies.isEmpty()) {
            enforced = enforcedPolicies.get(0);
        }

        /*
         * ** DEVICE OWNER / IT POLICY MODE **
         * Enforce passcode security policies to device. Also enforce policies to profile if it is currently enabled
         */
        if ((assigned != null) && assigned.isEnabled()) {
            // Reusing the stored enforced record keeps its id and all existing property entries. A
            // fresh EnforcedPolicy is created only when none was stored for either passcode type.
            if (enforced == null) {
                enforced = new EnforcedPolicy();
            }

            // Identity fields are copied from the assigned policy on every pass. The enforced
            // record therefore mirrors the current assignment's description, guid, name and
            // revision even when it was first created for an earlier assignment.
            enforced.setDescription(assigned.getDescription());
            enforced.setGuid(assigned.getGuid());
            enforced.setName(assigned.getName());
            enforced.setRevision(assigned.getRevision());
            // The timestamp marks this enforcement pass rather than the assignment. It is
            // refreshed on every call, even when no figure has changed since the last one.
            enforced.setTimestamp(new Timestamp(System.currentTimeMillis()));

            //for legacy policy type the older passcode enforcement method
            if (assigned.getDescription().equals(IPolicy.TYPE_LEGACY_PASSCODE)) {
                // The description field serves as the policy type: only an exact match with
                // TYPE_LEGACY_PASSCODE takes the legacy route, and any other description takes the
                // newer route. Because equals is called on the description, the assigned policy
                // must carry a non-null one.
                enforceLegacySettings(mDevicePolicyManager, parentPolicyManager, mAdminComponentName, assigned, enforced);
            }
            else {
                //for newer security policy type if app is currently set to be ProfileOwner we have to check and enforce the
                //password policy for the ProfileOwner's device as well
                boolean isDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName());
                // A missing discriminator defaults to VALUE_DEVICE_MODE_PROFILEOWNER. For an app
                // that is not device owner, that default limits enforcement to the work profile.
                String discriminator = assigned.getPropertyValue(IPolicy.KEY_DEVICE_MODE_DISCRIMINATOR, Configuration.VALUE_DEVICE_MODE_PROFILEOWNER);
                // The discriminator is recorded as a SUCCESS entry before either helper runs. It
                // is therefore never counted among the unmanaged properties in the loop below.
                EnforcedPolicyProperty policy = enforced.getProperty(IPolicy.KEY_DEVICE_MODE_DISCRIMINATOR);
                if(null == policy) {
                    policy = new EnforcedPolicyProperty(null, assigned.getId(), IPolicy.KEY_DEVICE_MODE_DISCRIMINATOR, discriminator, EnforcedPolicy.STATUS_SUCCESS);
                    enforced.getProperties().put(IPolicy.KEY_DEVICE_MODE_DISCRIMINATOR, policy);
                }else {
                    policy.mPolicyId = assigned.getId();
                    policy.mValue = discriminator;
                    policy.mStatus = EnforcedPolicy.STATUS_SUCCESS;
                }
                // Device-level settings go to parentPolicyManager. Worked cases: a device owner
                // runs only this call, whatever the discriminator. A non-device-owner with
                // VALUE_DEVICE_MODE_ALL runs this call and then the profile call. A
                // non-device-owner with the default discriminator runs only the profile call. The
                // test reads policy.mValue, which was just set to the discriminator.
                if( isDeviceOwner || (policy.mValue.equals(Configuration.VALUE_DEVICE_MODE_ALL)) ) {
                    enforceDeviceSettings(parentPolicyManager, mAdminComponentName, assigned, enforced);
                }
                // Profile settings go to the app's own manager. Both newer helpers record under
                // the same PASSCODE_* keys from the same assignment, so when both run, the profile
                // entries replace the device entries with identical figures, while each manager
                // keeps its own applied settings.
                if( !isDeviceOwner) {
                    enforceProfileSettings(mDevicePolicyManager, mAdminComponentName, assigned, enforced);
                }
            }
            /*
             * ** Enforcement status for unmanaged policy properties **
             * If an assigned policy property was not enforced,
             * its enforcement status is set to FAILED_UNMANAGED
             */
            for(AssignedPolicyProperty assignedProperty : assigned.getProperties()) {
                // Membership is tested by key only, so any entry already present counts as
                // handled, including one left from an earlier pass in a reused record. Example: on
                // the newer route, an assigned PASSCODES_PROFILE_MIN_LENGTH with no stored entry
                // is added here as FAILED_UNMANAGED.
                if(!enforced.getProperties().containsKey(assignedProperty.mName)) {
                    // The unmanaged entry keeps the assigned raw string value and takes its policy
                    // id from enforced.getId().
                    EnforcedPolicyProperty property = new EnforcedPolicyProperty(null, enforced.getId(), assignedProperty.mName, assignedProperty.mValue, EnforcedPolicy.STATUS_FAILED_UNMANAGED);
                    enforced.getProperties().put(assignedProperty.mName, property);
                }
            }
            // Saved only after the helpers and the unmanaged pass, so the stored record covers the
            // whole pass. Nothing is saved when the admin is inactive or when the removal branch
            // runs instead.
            APIFactory.getPropertyStore().saveEnforcedPolicy(enforced);

            /*
             * Evaluate passcode compliance on the device and the work profile
             * And print the result in the log
             */
            boolean isPasswordCompliant = parentPolicyManager.isActivePasswordSufficient();
            // Two checks: parentPolicyManager reports on the device or parent user, and
            // mDevicePolicyManager reports on the app's own scope. When both variables hold the
            // same instance, as for a device owner, both results come from the same manager, so
            // one shortfall logs both messages.
            boolean isProfilePasswordCompliant = mDevicePolicyManager.isActivePasswordSufficient();
            // Non-compliance is only logged. It changes neither the return value nor the stored
            // record, and it triggers no further action.
            if( !isPasswordCompliant ) {
                mLogger.info("Current device password is not compliant!");
            }
            if( !isProfilePasswordCompliant ) {
                mLogger.info("Current work profile password is not compliant!");
            }
        }
        else {
            /*
             * No enabled policy is assigned, so any enforced policies are removed
             */
            return removePolicies();
        }
        // True means an enabled policy was processed, whatever the compliance checks found. The
        // removal branch returns removePolicies' own result instead.
        return true;
    }

    /**
     * Helper function for enforcing security (passcode) policies to the Android Device
     * @param devicePolicyManager
     * @param adminComponentName
     * @param assigned
     * @param enforced
     */
    private void enforceDeviceSettings(DevicePolicyManager devicePolicyManager,
                                       ComponentName adminComponentName,
                                       AssignedPolicy assigned,
                                       EnforcedPolicy enforced) {
        // Called only from the newer route with parentPolicyManager, so for a profile owner on
        // Android N or later these figures apply to the parent user. Every step follows one
        // pattern: read a figure with a default of 0 or false, apply it, then create or update the
        // matching SUCCESS entry.
        mLogger.info("Enforcing passcode settings to the device");

        // Both guards return before any entry is written. An early return therefore leaves these
        // keys absent, and the caller's unmanaged pass marks any assigned ones FAILED_UNMANAGED.
        if (devicePolicyManager == null) {
            mLogger.error("Device enforcement not supported!");
            return;
        }
        if(assigned == null) {
            mLogger.error("enforceDeviceSettings() called with NULL assignedPolicy");
            return;
        }
        
        /*
         * ** PASSCODE POLICIES **
         *
         * Enforce passcode policies
         * 1. Minimum password length
         * 2. Maximum inactivity timeout
         * 3. Maximum failed password attempts
         * 4. Password history length
         * 5. Password expires in a number of days
         * 6. Minimum password alpha numeric
         * 7. Minimum number of numeric values
         * 8. Minimum number of alphabetic characters
         * 9. Minimum number of symbols
         * 10. Minimum number of lowercase letters
         * 11. Minimum number of uppercase letters
         *
         */

        /*
         * Minimum Password Length
         */
        int passcodeMinLength = assigned.getPropertyIntValue(PASSCODE_MIN_LENGTH, 0);
        // A negative figure is clamped to 0 for the manager, but the unclamped figure is what gets
        // recorded. For example, a stored -4 applies 0 and records "-4". The same clamp-and-record
        // rule holds for every integer minimum below.
        devicePolicyManager.setPasswordMinimumLength(adminComponentName, Math.max(passcodeMinLength, 0));
        // Create-or-update: a missing entry is built with a null id and added to the map. An
        // existing entry is mutated in place, so the same object already in the map carries the
        // new policy id, value and SUCCESS status.
        EnforcedPolicyProperty property = enforced.getProperties().get(PASSCODE_MIN_LENGTH);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LENGTH, String.valueOf(passcodeMinLength),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LENGTH, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLength);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Inactivity Timeout, in minutes. Value of 0 means no timeout
         * The API method accepts a timeout value in milliseconds, so the value
         * has to be converted first before applying
         */
        long passcodeMaxInactivity = assigned.getPropertyLongValue(PASSCODE_MAX_INACTIVITY, 0);
        // 5 minutes become 5 * 60 * 1000 = 300000 ms. Zero or negative minutes become 0, which sets
        // no lock timeout for this admin.
        long maxInactivityInMillis = (passcodeMaxInactivity > 0) ? passcodeMaxInactivity * 60 * 1000 : 0;
        // The enforced entry keeps the figure in minutes, not milliseconds. A negative figure is
        // recorded as given even though 0 is what the manager receives.
        devicePolicyManager.setMaximumTimeToLock(adminComponentName, maxInactivityInMillis);
        property = enforced.getProperties().get(PASSCODE_MAX_INACTIVITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MAX_INACTIVITY, String.valueOf(passcodeMaxInactivity), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_INACTIVITY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxInactivity);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Failed Password Attempts
         */
        int passcodeMaxFailedAttempts = assigned.getPropertyIntValue(PASSCODE_MAX_FAILED_ATTEMPTS, 0);
        // A figure of 0, which is also the default when the key is absent, clears this admin's
        // failed-attempt limit, so repeated wrong passwords no longer lead to a wipe on this
        // admin's account.
        devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponentName, Math.max(passcodeMaxFailedAttempts, 0));
        property = enforced.getProperties().get(PASSCODE_MAX_FAILED_ATTEMPTS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MAX_FAILED_ATTEMPTS, String.valueOf(passcodeMaxFailedAttempts),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_FAILED_ATTEMPTS, property);
        }else{
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxFailedAttempts);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password history length
         */
        int passcodeHistory = assigned.getPropertyIntValue(PASSCODE_PIN_HISTORY, 0);
        // A history length of 0 likewise leaves this admin with no password-reuse requirement.
        devicePolicyManager.setPasswordHistoryLength(adminComponentName, Math.max(passcodeHistory, 0));
        property = enforced.getProperties().get(PASSCODE_PIN_HISTORY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_PIN_HISTORY, String.valueOf(passcodeHistory),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_PIN_HISTORY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeHistory);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password expires in a number of days
         */
        long passcodeExpiration = assigned.getPropertyLongValue(PASSCODE_MAX_PIN_AGE_IN_DAYS, 0);
        // The current timeout is read first so that the setter runs only when the figure differs.
        // Repeating enforcement with the same number of days therefore makes no expiration call.
        long currentPasswordExpiration = devicePolicyManager.getPasswordExpirationTimeout(adminComponentName);
        // Days become milliseconds in long arithmetic. For example, 30 days gives 30 * 86,400,000
        // = 2,592,000,000 ms, which exceeds int range and fits only because passcodeExpiration is
        // a long. A zero or negative day count is forced to 0 just below.
        long passcodeExpirationInMillis = passcodeExpiration * 24 * 60 * 60 * 1000;
        if(passcodeExpiration <=0 ) {
            passcodeExpirationInMillis = 0;
        }
        if (currentPasswordExpiration != passcodeExpirationInMillis) {
            devicePolicyManager.setPasswordExpirationTimeout(adminComponentName, passcodeExpirationInMillis);
        }
        
        // The recorded entry holds days, not milliseconds, so 30 is stored while 2,592,000,000 ms
        // is applied.
        property = enforced.getProperties().get(PASSCODE_MAX_PIN_AGE_IN_DAYS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null, assigned.getId(), PASSCODE_MAX_PIN_AGE_IN_DAYS, String.valueOf(passcodeExpiration), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_PIN_AGE_IN_DAYS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeExpiration);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Require alpha numeric
         */
        boolean passcodeRequireAlpha = assigned.getPropertyBoolValue(PASSCODE_REQUIRE_ALPHA, false);
        // The alphanumeric flag is not passed to any setter. It is recorded here and only feeds
        // the quality decision at the end of the method.
        property = enforced.getProperties().get(PASSCODE_REQUIRE_ALPHA);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_REQUIRE_ALPHA, String.valueOf(passcodeRequireAlpha),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_REQUIRE_ALPHA, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeRequireAlpha);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of numeric values
         */
        int passcodeNumericValues = assigned.getPropertyIntValue(PASSCODE_MIN_NUMERIC, 0);
        devicePolicyManager.setPasswordMinimumNumeric(adminComponentName, Math.max(passcodeNumericValues, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_NUMERIC);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_NUMERIC, String.valueOf(passcodeNumericValues),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_NUMERIC, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeNumericValues);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of alphabetic characters
         */
        int passcodeMinLetters = assigned.getPropertyIntValue(PASSCODE_MIN_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumLetters(adminComponentName, Math.max(passcodeMinLetters, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LETTERS, String.valueOf(passcodeMinLetters),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetters);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of symbols
         */
        int passcodeMinSymbols = assigned.getPropertyIntValue(PASSCODE_MIN_SYMBOL, 0);
        devicePolicyManager.setPasswordMinimumSymbols(adminComponentName, Math.max(passcodeMinSymbols, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_SYMBOL);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_SYMBOL, String.valueOf(passcodeMinSymbols),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_SYMBOL, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinSymbols);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of lowercase letters
         */
        int passcodeMinLetterLowercase = assigned.getPropertyIntValue(PASSCODE_MIN_LOWERCASE_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumLowerCase(adminComponentName, Math.max(passcodeMinLetterLowercase, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_LOWERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LOWERCASE_LETTERS, String.valueOf(passcodeMinLetterLowercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LOWERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterLowercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of uppercase letters
         */
        int passcodeMinLetterUppercase = assigned.getPropertyIntValue(PASSCODE_MIN_UPPERCASE_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumUpperCase(adminComponentName, Math.max(passcodeMinLetterUppercase, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_UPPERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_UPPERCASE_LETTERS, String.valueOf(passcodeMinLetterUppercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_UPPERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterUppercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Set password quality requirements
         */
        int passwordQuality = 0;
        // Quality starts at 0, the value of PASSWORD_QUALITY_UNSPECIFIED, and each later test
        // overwrites the earlier one, so COMPLEX takes precedence over ALPHANUMERIC, which takes
        // precedence over NUMERIC. Example: min length 6 alone gives NUMERIC, adding require-alpha
        // gives ALPHANUMERIC, and adding min symbols 1 gives COMPLEX.
        if (passcodeMinLength > 0) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        }
        if (passcodeRequireAlpha) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        // Any positive per-character minimum forces COMPLEX, even when min length is 0 and
        // require-alpha is false. Negative minimums do not count here, matching the 0 the manager
        // received for them.
        if ((passcodeNumericValues > 0) || (passcodeMinLetters > 0) || (passcodeMinSymbols > 0) || (passcodeMinLetterLowercase > 0) || (passcodeMinLetterUppercase > 0)) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }
        mLogger.info(String.format(Locale.US, "Setting password quality requirement to: %d", passwordQuality));
        // Quality is applied after the individual minimums, through the same manager and admin.
        // The logged number is the raw platform constant, not a name.
        devicePolicyManager.setPasswordQuality(adminComponentName, passwordQuality);
        property = enforced.getProperties().get(PASSCODE_QUALITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_QUALITY, String.valueOf(passwordQuality),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_QUALITY, property);
        }else {
            property.mValue = String.valueOf(passwordQuality);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * ** PASSCODE POLICIES END **
         */
    }

    /**
     * Helper function for enforcing security (passcode) policies to the work profile
     * Only called if the app is not the Device Owner.
     * @param devicePolicyManager
     * @param adminComponentName
     * @param assigned
     * @param enforced
     */
    private void enforceProfileSettings(DevicePolicyManager devicePolicyManager,
                                    ComponentName adminComponentName,
                                    AssignedPolicy assigned,
                                    EnforcedPolicy enforced ) {
        // Receives mDevicePolicyManager, so these calls act on the app's own profile. It reads the
        // same PASSCODE_* keys as the device helper, not the PASSCODES_PROFILE_* ones, so on the
        // newer route the work profile gets the device figures whenever both helpers run.
        if (devicePolicyManager == null) {
            mLogger.error("Profile enforcement not supported!");
            return;
        }
        if(assigned == null) {
            mLogger.error("enforceProfileSettings() called with NULL assignedPolicy");
            return;
        }

        /*
         * ** PASSCODE POLICIES **
         *
         * Enforce passcode policies
         * 1. Minimum password length
         * 2. Maximum inactivity timeout
         * 3. Maximum failed password attempts
         * 4. Password history length
         * 5. Password expires in a number of days
         * 6. Minimum password alpha numeric
         * 7. Minimum number of numeric values
         * 8. Minimum number of alphabetic characters
         * 9. Minimum number of symbols
         * 10. Minimum number of lowercase letters
         * 11. Minimum number of uppercase letters
         *
         */

        /*
         * Minimum Password Length
         */
        int passcodeMinLength = assigned.getPropertyIntValue(PASSCODE_MIN_LENGTH, 0);
        // Recorded under PASSCODE_MIN_LENGTH, the same key the device helper uses. When this
        // helper runs after the device helper, it updates that existing entry rather than adding a
        // second one.
        devicePolicyManager.setPasswordMinimumLength(adminComponentName, Math.max(passcodeMinLength, 0));
        EnforcedPolicyProperty property = enforced.getProperties().get(PASSCODE_MIN_LENGTH);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LENGTH, String.valueOf(passcodeMinLength),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LENGTH, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLength);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Inactivity Timeout, in minutes. Value of 0 means no timeout
         * The API method accepts a timeout value in milliseconds, so the value
         * has to be converted first before applying
         */
        long passcodeMaxInactivity = assigned.getPropertyLongValue(PASSCODE_MAX_INACTIVITY, 0);
        // Uses the same minute-to-millisecond rule as the device helper: 15 minutes applies
        // 900,000 ms, while a figure of 0 or below applies 0.
        long maxInactivityInMillis = (passcodeMaxInactivity > 0) ? passcodeMaxInactivity * 60 * 1000 : 0;
        devicePolicyManager.setMaximumTimeToLock(adminComponentName, maxInactivityInMillis);
        property = enforced.getProperties().get(PASSCODE_MAX_INACTIVITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MAX_INACTIVITY, String.valueOf(passcodeMaxInactivity), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_INACTIVITY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxInactivity);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Failed Password Attempts
         */
        int passcodeMaxFailedAttempts = assigned.getPropertyIntValue(PASSCODE_MAX_FAILED_ATTEMPTS, 0);
        devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponentName, Math.max(passcodeMaxFailedAttempts, 0));
        property = enforced.getProperties().get(PASSCODE_MAX_FAILED_ATTEMPTS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null, assigned.getId(), PASSCODE_MAX_FAILED_ATTEMPTS, String.valueOf(passcodeMaxFailedAttempts), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_FAILED_ATTEMPTS, property);
        }else{
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxFailedAttempts);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password history length
         */
        int passcodeHistory = assigned.getPropertyIntValue(PASSCODE_PIN_HISTORY, 0);
        devicePolicyManager.setPasswordHistoryLength(adminComponentName, Math.max(passcodeHistory, 0));
        property = enforced.getProperties().get(PASSCODE_PIN_HISTORY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_PIN_HISTORY, String.valueOf(passcodeHistory),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_PIN_HISTORY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeHistory);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password expires in a number of days
         */
        long passcodeExpiration = assigned.getPropertyLongValue(PASSCODE_MAX_PIN_AGE_IN_DAYS, 0);
        // The comparison uses this manager's own current timeout, which can differ from the
        // parent's. The profile setter may therefore run even when the device helper skipped its
        // call.
        long currentPasswordExpiration = devicePolicyManager.getPasswordExpirationTimeout(adminComponentName);
        long passcodeExpirationInMillis = passcodeExpiration * 24 * 60 * 60 * 1000;
        if(passcodeExpiration <=0 ) {
            passcodeExpirationInMillis = 0;
        }
        if (currentPasswordExpiration != passcodeExpirationInMillis) {
            devicePolicyManager.setPasswordExpirationTimeout(adminComponentName, passcodeExpirationInMillis);
        }

        property = enforced.getProperties().get(PASSCODE_MAX_PIN_AGE_IN_DAYS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null, assigned.getId(), PASSCODE_MAX_PIN_AGE_IN_DAYS, String.valueOf(passcodeExpiration), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_PIN_AGE_IN_DAYS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeExpiration);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Require alpha numeric
         */
        boolean passcodeRequireAlpha = assigned.getPropertyBoolValue(PASSCODE_REQUIRE_ALPHA, false);
        // As in the device helper, the flag only drives the quality decision below; no setter
        // receives it directly.
        property = enforced.getProperties().get(PASSCODE_REQUIRE_ALPHA);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_REQUIRE_ALPHA, String.valueOf(passcodeRequireAlpha),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_REQUIRE_ALPHA, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeRequireAlpha);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of numeric values
         */
        int passcodeNumericValues = assigned.getPropertyIntValue(PASSCODE_MIN_NUMERIC, 0);
        devicePolicyManager.setPasswordMinimumNumeric(adminComponentName, Math.max(passcodeNumericValues, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_NUMERIC);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_NUMERIC, String.valueOf(passcodeNumericValues),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_NUMERIC, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeNumericValues);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of alphabetic characters
         */
        int passcodeMinLetters = assigned.getPropertyIntValue(PASSCODE_MIN_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumLetters(adminComponentName, Math.max(passcodeMinLetters, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LETTERS, String.valueOf(passcodeMinLetters),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetters);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of symbols
         */
        int passcodeMinSymbols = assigned.getPropertyIntValue(PASSCODE_MIN_SYMBOL, 0);
        devicePolicyManager.setPasswordMinimumSymbols(adminComponentName, Math.max(passcodeMinSymbols, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_SYMBOL);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_SYMBOL, String.valueOf(passcodeMinSymbols),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_SYMBOL, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinSymbols);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of lowercase letters
         */
        int passcodeMinLetterLowercase = assigned.getPropertyIntValue(PASSCODE_MIN_LOWERCASE_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumLowerCase(adminComponentName, Math.max(passcodeMinLetterLowercase, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_LOWERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LOWERCASE_LETTERS, String.valueOf(passcodeMinLetterLowercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LOWERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterLowercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of uppercase letters
         */
        int passcodeMinLetterUppercase = assigned.getPropertyIntValue(PASSCODE_MIN_UPPERCASE_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumUpperCase(adminComponentName, Math.max(passcodeMinLetterUppercase, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_UPPERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_UPPERCASE_LETTERS, String.valueOf(passcodeMinLetterUppercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_UPPERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterUppercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Set password quality requirements
         */
        int passwordQuality = 0;
        if (passcodeMinLength > 0) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        }
        if (passcodeRequireAlpha) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        // Uses the same precedence as the device helper and the same keys, so both newer helpers
        // derive the same quality for one assignment.
        if ((passcodeNumericValues > 0) || (passcodeMinLetters > 0) || (passcodeMinSymbols > 0) || (passcodeMinLetterLowercase > 0) || (passcodeMinLetterUppercase > 0)) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }
        mLogger.info(String.format(Locale.US, "Setting password quality requirement to: %d", passwordQuality));
        // Both newer helpers record quality under PASSCODE_QUALITY. The profile helper runs last,
        // so its entry is the one that gets saved.
        devicePolicyManager.setPasswordQuality(adminComponentName, passwordQuality);
        property = enforced.getProperties().get(PASSCODE_QUALITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_QUALITY, String.valueOf(passwordQuality),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_QUALITY, property);
        }else {
            property.mValue = String.valueOf(passwordQuality);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * ** PASSCODE POLICIES END **
         */
    }

    /**
     * Helper method to process assigned and enforced policies using the legacy Passcode Policy model
     * @param devicePolicyManager
     * @param parentPolicyManager
     * @param adminComponentName
     * @param assigned
     * @param enforced
     */
    private void enforceLegacySettings(DevicePolicyManager devicePolicyManager,
                                    DevicePolicyManager parentPolicyManager,
                                    ComponentName adminComponentName,
                                    AssignedPolicy assigned,
                                    EnforcedPolicy enforced )
    {
        // Device figures always go first, to parentPolicyManager, with the unified flag read from
        // ComplianceAPI at call time. They run whatever the device mode, because the legacy route
        // does not consult the discriminator that the newer route uses.
        enforceLegacyDeviceSettings(parentPolicyManager, adminComponentName, assigned, enforced, ComplianceAPI.isUsingUnifiedPassword());
        // Ownership is checked on the app's own manager. Only a non-device-owner also gets the
        // profile figures, and they are applied through that same own manager.
        boolean isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName());
        if( !isDeviceOwner) {
            // The profile helper records under the PASSCODES_PROFILE_* keys, so its entries sit
            // beside the device entries, except for quality, which both helpers record under the
            // same key.
            enforceLegacyProfileSettings(devicePolicyManager, adminComponentName, assigned, enforced);
        }
    }

    /**
     * Helper function for enforcing security (passcode) policies to the Android Device
     * @param devicePolicyManager
     * @param adminComponentName
     * @param assigned
     * @param enforced
     * @param isUnifiedLock whether the work profile settings are merged into the device settings
     */
    private void enforceLegacyDeviceSettings(DevicePolicyManager devicePolicyManager,
                                  ComponentName adminComponentName,
                                  AssignedPolicy assigned,
                                  EnforcedPolicy enforced,
                                  boolean isUnifiedLock) {
        // With isUnifiedLock true, each device figure is merged with its PASSCODES_PROFILE_*
        // counterpart before it is applied and recorded under the PASSCODE_* key. With
        // isUnifiedLock false, only the device figures are applied; the profile minimums are still
        // read but then ignored.
        mLogger.info("Enforcing legacy passcode settings to the device");

        // Both guards return before any entry is written, leaving the caller's unmanaged pass to
        // mark assigned device keys FAILED_UNMANAGED.
        if (devicePolicyManager == null) {
            mLogger.error("Device enforcement not supported!");
            return;
        }
        if(assigned == null) {
            mLogger.error("enforceLegacyDeviceSettings() called with NULL assignedPolicy");
            return;
        }
        
        /*
         * ** PASSCODE POLICIES **
         *
         * Enforce passcode policies
         * 1. Minimum password length
         * 2. Maximum inactivity timeout
         * 3. Maximum failed password attempts
         * 4. Password history length
         * 5. Password expires in a number of days
         * 6. Minimum password alpha numeric
         * 7. Minimum number of numeric values
         * 8. Minimum number of alphabetic characters
         * 9. Minimum number of symbols
         * 10. Minimum number of lowercase letters
         * 11. Minimum number of uppercase letters
         *
         */

        /*
         * Minimum Password Length
         */
        int passcodeMinLength = assigned.getPropertyIntValue(PASSCODE_MIN_LENGTH, 0);
        int passcodeProfileMinLength = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_LENGTH, 0);
        // Minimums take the larger of the two figures: device 6 with profile 8 gives 8, while
        // device 8 with profile 6 keeps 8. The profile figure is read on every call but is used
        // only when isUnifiedLock is true.
        if(isUnifiedLock && passcodeProfileMinLength > passcodeMinLength)
            passcodeMinLength = passcodeProfileMinLength;
        devicePolicyManager.setPasswordMinimumLength(adminComponentName, Math.max(passcodeMinLength, 0));
        EnforcedPolicyProperty property = enforced.getProperties().get(PASSCODE_MIN_LENGTH);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LENGTH, String.valueOf(passcodeMinLength),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LENGTH, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLength);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Inactivity Timeout, in minutes. Value of 0 means no timeout
         * The API method accepts a timeout value in milliseconds, so the value
         * has to be converted first before applying
         */
        long passcodeMaxInactivity = assigned.getPropertyLongValue(PASSCODE_MAX_INACTIVITY, 0);
        if(isUnifiedLock) {
            long passcodeProfileMaxInactivity = assigned.getPropertyLongValue(PASSCODES_PROFILE_MAX_INACTIVITY,0);
            // Timeouts keep the shorter positive figure, with 0 or below meaning unset. Device 10
            // with profile 5 gives 5, device 0 with profile 5 gives 5, and device 10 with profile
            // 0 keeps 10. When both are unset the device figure is kept, which then applies 0 ms.
            passcodeMaxInactivity = passcodeMaxInactivity <= 0 ? (passcodeProfileMaxInactivity > 0 ? passcodeProfileMaxInactivity : passcodeMaxInactivity) :
                                        passcodeProfileMaxInactivity <= 0 ? passcodeMaxInactivity :
                                        Math.min(passcodeMaxInactivity, passcodeProfileMaxInactivity);
        }
        long maxInactivityInMillis = (passcodeMaxInactivity > 0) ? passcodeMaxInactivity * 60 * 1000 : 0;
        devicePolicyManager.setMaximumTimeToLock(adminComponentName, maxInactivityInMillis);
        property = enforced.getProperties().get(PASSCODE_MAX_INACTIVITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MAX_INACTIVITY, String.valueOf(passcodeMaxInactivity), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_INACTIVITY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxInactivity);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Failed Password Attempts
         */
        int passcodeMaxFailedAttempts = assigned.getPropertyIntValue(PASSCODE_MAX_FAILED_ATTEMPTS, 0);
        if(isUnifiedLock) {
            int passcodeProfileMaxFailedAttempts = assigned.getPropertyIntValue(PASSCODES_PROFILE_MAX_FAILED_ATTEMPTS,0);
            // Failed attempts follow the timeout rule and keep the smaller positive count. Device
            // 10 with profile 6 gives 6, and device 0 with profile 6 also gives 6, so the merged
            // lock wipes after the lower threshold.
            passcodeMaxFailedAttempts = passcodeMaxFailedAttempts <= 0? (passcodeProfileMaxFailedAttempts > 0 ? passcodeProfileMaxFailedAttempts : passcodeMaxFailedAttempts) :
                                        passcodeProfileMaxFailedAttempts <= 0? passcodeMaxFailedAttempts :
                                        Math.min(passcodeMaxFailedAttempts, passcodeProfileMaxFailedAttempts);
        }
        devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponentName, Math.max(passcodeMaxFailedAttempts, 0));
        property = enforced.getProperties().get(PASSCODE_MAX_FAILED_ATTEMPTS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MAX_FAILED_ATTEMPTS, String.valueOf(passcodeMaxFailedAttempts),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_FAILED_ATTEMPTS, property);
        }else{
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxFailedAttempts);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password history length
         */
        int passcodeHistory = assigned.getPropertyIntValue(PASSCODE_PIN_HISTORY, 0);
        if(isUnifiedLock) {
            int passcodeProfileHistory = assigned.getPropertyIntValue(PASSCODES_PROFILE_PIN_HISTORY,0);
            // History keeps the stricter, longer figure of the positive ones. Device 5 and profile 3
            // give 5, and device 0 and profile 3 give 3. The merged figure is what gets applied and
            // recorded under PASSCODE_PIN_HISTORY.
            passcodeHistory = passcodeHistory <=0 ? (passcodeProfileHistory > 0 ? passcodeProfileHistory : passcodeHistory) :
                                passcodeProfileHistory <=0 ? passcodeHistory :
                                Math.max(passcodeHistory, passcodeProfileHistory);
        }
        devicePolicyManager.setPasswordHistoryLength(adminComponentName, Math.max(passcodeHistory, 0));
        property = enforced.getProperties().get(PASSCODE_PIN_HISTORY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_PIN_HISTORY, String.valueOf(passcodeHistory),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_PIN_HISTORY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeHistory);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password expires in a number of days
         */
        long passcodeExpiration = assigned.getPropertyLongValue(PASSCODE_MAX_PIN_AGE_IN_DAYS, 0);
        if(isUnifiedLock) {
            long passcodeProfileExpiration = assigned.getPropertyLongValue(PASSCODES_PROFILE_MAX_PIN_AGE_IN_DAYS,0);
            // Expiry also keeps the shorter positive age. Device 90 days with profile 30 gives 30,
            // which becomes 2,592,000,000 ms below, and device 0 with profile 30 also gives 30.
            passcodeExpiration = passcodeExpiration <=0 ? (passcodeProfileExpiration > 0 ? passcodeProfileExpiration : passcodeExpiration) :
                                    passcodeProfileExpiration <=0 ? passcodeExpiration :
                                    Math.min(passcodeExpiration,passcodeProfileExpiration);
        }
        long currentPasswordExpiration = devicePolicyManager.getPasswordExpirationTimeout(adminComponentName);
        long passcodeExpirationInMillis = passcodeExpiration * 24 * 60 * 60 * 1000;
        if(passcodeExpiration <=0 ) {
            passcodeExpirationInMillis = 0;
        }
        if (currentPasswordExpiration != passcodeExpirationInMillis) {
            devicePolicyManager.setPasswordExpirationTimeout(adminComponentName, passcodeExpirationInMillis);
        }

        property = enforced.getProperties().get(PASSCODE_MAX_PIN_AGE_IN_DAYS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null, assigned.getId(), PASSCODE_MAX_PIN_AGE_IN_DAYS, String.valueOf(passcodeExpiration), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MAX_PIN_AGE_IN_DAYS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeExpiration);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Require alpha numeric
         */
        boolean passcodeRequireAlpha = assigned.getPropertyBoolValue(PASSCODE_REQUIRE_ALPHA, false);
        if(isUnifiedLock) {
            boolean passcodeProfileRequireAlpha = assigned.getPropertyBoolValue(PASSCODES_PROFILE_REQUIRE_ALPHA,false);
            // A non-short-circuit OR, so require-alpha holds if either side sets it. The merged
            // flag then feeds the quality decision at the end of the method.
            passcodeRequireAlpha = passcodeRequireAlpha | passcodeProfileRequireAlpha;
        }
        property = enforced.getProperties().get(PASSCODE_REQUIRE_ALPHA);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_REQUIRE_ALPHA, String.valueOf(passcodeRequireAlpha),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_REQUIRE_ALPHA, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeRequireAlpha);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of numeric values
         */
        int passcodeNumericValues = assigned.getPropertyIntValue(PASSCODE_MIN_NUMERIC, 0);
        // Character minimums follow the larger-wins rule used for length. For example, device 1
        // with profile 2 numerics gives 2, and the same applies to letters, symbols, lowercase and
        // uppercase below.
        int passcodeProfileNumericValues = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_NUMERIC, 0);
        if(isUnifiedLock && passcodeProfileNumericValues > passcodeNumericValues)
            passcodeNumericValues = passcodeProfileNumericValues;
        devicePolicyManager.setPasswordMinimumNumeric(adminComponentName, Math.max(passcodeNumericValues, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_NUMERIC);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_NUMERIC, String.valueOf(passcodeNumericValues),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_NUMERIC, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeNumericValues);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of alphabetic characters
         */
        int passcodeMinLetters = assigned.getPropertyIntValue(PASSCODE_MIN_LETTERS, 0);
        int passcodeProfileMinLetters = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_LETTERS, 0);
        if(isUnifiedLock && passcodeProfileMinLetters > passcodeMinLetters)
            passcodeMinLetters = passcodeProfileMinLetters;
        devicePolicyManager.setPasswordMinimumLetters(adminComponentName, Math.max(passcodeMinLetters, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LETTERS, String.valueOf(passcodeMinLetters),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetters);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of symbols
         */
        int passcodeMinSymbols = assigned.getPropertyIntValue(PASSCODE_MIN_SYMBOL, 0);
        int passcodeProfileMinSymbols = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_SYMBOL, 0);
        if(isUnifiedLock && passcodeProfileMinSymbols > passcodeMinSymbols)
            passcodeMinSymbols = passcodeProfileMinSymbols;
        devicePolicyManager.setPasswordMinimumSymbols(adminComponentName, Math.max(passcodeMinSymbols, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_SYMBOL);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_SYMBOL, String.valueOf(passcodeMinSymbols),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_SYMBOL, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinSymbols);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of lowercase letters
         */
        int passcodeMinLetterLowercase = assigned.getPropertyIntValue(PASSCODE_MIN_LOWERCASE_LETTERS, 0);
        int passcodeProfileMinLetterLowercase = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_LOWERCASE_LETTERS, 0);
        if(isUnifiedLock && passcodeProfileMinLetterLowercase > passcodeMinLetterLowercase)
            passcodeMinLetterLowercase = passcodeProfileMinLetterLowercase;
        devicePolicyManager.setPasswordMinimumLowerCase(adminComponentName, Math.max(passcodeMinLetterLowercase, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_LOWERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_LOWERCASE_LETTERS, String.valueOf(passcodeMinLetterLowercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_LOWERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterLowercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of uppercase letters
         */
        int passcodeMinLetterUppercase = assigned.getPropertyIntValue(PASSCODE_MIN_UPPERCASE_LETTERS, 0);
        int passcodeProfileMinLetterUppercase = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_UPPERCASE_LETTERS, 0);
        if(isUnifiedLock && passcodeProfileMinLetterUppercase > passcodeMinLetterUppercase)
            passcodeMinLetterUppercase = passcodeProfileMinLetterUppercase;
        devicePolicyManager.setPasswordMinimumUpperCase(adminComponentName, Math.max(passcodeMinLetterUppercase, 0));
        property = enforced.getProperties().get(PASSCODE_MIN_UPPERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_MIN_UPPERCASE_LETTERS, String.valueOf(passcodeMinLetterUppercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_MIN_UPPERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterUppercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Set password quality requirements
         */
        int passwordQuality = 0;
        // Quality comes from the merged figures. With the unified lock, a profile-only requirement
        // such as profile min symbols 1 therefore raises the device quality to COMPLEX.
        if (passcodeMinLength > 0) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        }
        if (passcodeRequireAlpha) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        if ((passcodeNumericValues > 0) || (passcodeMinLetters > 0) || (passcodeMinSymbols > 0) || (passcodeMinLetterLowercase > 0) || (passcodeMinLetterUppercase > 0)) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }
        mLogger.info(String.format(Locale.US, "Setting password quality requirement to: %d", passwordQuality));
        devicePolicyManager.setPasswordQuality(adminComponentName, passwordQuality);
        property = enforced.getProperties().get(PASSCODE_QUALITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_QUALITY, String.valueOf(passwordQuality),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_QUALITY, property);
        }else {
            property.mValue = String.valueOf(passwordQuality);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * ** PASSCODE POLICIES END **
         */
    }
    /**
     * Helper function for enforcing security (passcode) policies to the work profile
     * Only called if the app is not the Device Owner.
     * @param devicePolicyManager
     * @param adminComponentName
     * @param assigned
     * @param enforced
     */
    private void enforceLegacyProfileSettings(DevicePolicyManager devicePolicyManager,
                                        ComponentName adminComponentName,
                                        AssignedPolicy assigned,
                                        EnforcedPolicy enforced) {
        // Reads only the PASSCODES_PROFILE_* keys and applies them through the app's own manager.
        // Unlike the legacy device helper, it never merges in device figures, whatever the unified
        // flag.
        mLogger.info("Enforcing legacy passcode settings to the work profile");

        if (devicePolicyManager == null) {
            mLogger.error("Profile enforcement not supported!");
            return;
        }
        if(assigned == null) {
            mLogger.error("enforceLegacyProfileSettings() called with NULL assignedPolicy");
            return;
        }

        /*
         * ** PASSCODE POLICIES **
         *
         * Enforce passcode policies
         * 1. Minimum password length
         * 2. Maximum inactivity timeout
         * 3. Maximum failed password attempts
         * 4. Password history length
         * 5. Password expires in a number of days
         * 6. Minimum password alpha numeric
         * 7. Minimum number of numeric values
         * 8. Minimum number of alphabetic characters
         * 9. Minimum number of symbols
         * 10. Minimum number of lowercase letters
         * 11. Minimum number of uppercase letters
         *
         */

        /*
         * Minimum Password Length
         */
        int passcodeMinLength = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_LENGTH, 0);
        devicePolicyManager.setPasswordMinimumLength(adminComponentName, Math.max(passcodeMinLength, 0));
        // Entries are keyed by the profile key names, so they sit beside the device helper's
        // PASSCODE_* entries instead of replacing them.
        EnforcedPolicyProperty property = enforced.getProperties().get(PASSCODES_PROFILE_MIN_LENGTH);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_MIN_LENGTH, String.valueOf(passcodeMinLength),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MIN_LENGTH, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLength);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Inactivity Timeout, in minutes. Value of 0 means no timeout
         * The API method accepts a timeout value in milliseconds, so the value
         * has to be converted first before applying
         */
        long passcodeMaxInactivity = assigned.getPropertyLongValue(PASSCODES_PROFILE_MAX_INACTIVITY, 0);
        // A profile timeout of 2 minutes applies 120,000 ms, while the enforced entry keeps 2.
        long maxInactivityInMillis = (passcodeMaxInactivity > 0) ? passcodeMaxInactivity * 60 * 1000 : 0;
        devicePolicyManager.setMaximumTimeToLock(adminComponentName, maxInactivityInMillis);
        property = enforced.getProperties().get(PASSCODES_PROFILE_MAX_INACTIVITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_MAX_INACTIVITY, String.valueOf(passcodeMaxInactivity), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MAX_INACTIVITY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxInactivity);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Maximum Failed Password Attempts
         */
        int passcodeMaxFailedAttempts = assigned.getPropertyIntValue(PASSCODES_PROFILE_MAX_FAILED_ATTEMPTS, 0);
        devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponentName, Math.max(passcodeMaxFailedAttempts, 0));
        property = enforced.getProperties().get(PASSCODES_PROFILE_MAX_FAILED_ATTEMPTS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null, assigned.getId(), PASSCODES_PROFILE_MAX_FAILED_ATTEMPTS, String.valueOf(passcodeMaxFailedAttempts), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MAX_FAILED_ATTEMPTS, property);
        }else{
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMaxFailedAttempts);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password history length
         */
        int passcodeHistory = assigned.getPropertyIntValue(PASSCODES_PROFILE_PIN_HISTORY, 0);
        devicePolicyManager.setPasswordHistoryLength(adminComponentName, Math.max(passcodeHistory, 0));
        property = enforced.getProperties().get(PASSCODES_PROFILE_PIN_HISTORY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_PIN_HISTORY, String.valueOf(passcodeHistory),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_PIN_HISTORY, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeHistory);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Password expires in a number of days
         */
        long passcodeExpiration = assigned.getPropertyLongValue(PASSCODES_PROFILE_MAX_PIN_AGE_IN_DAYS, 0);
        // Compared against this manager's own current timeout. For example, a profile figure of 7
        // days applies 604,800,000 ms, but only when that differs from the current value.
        long currentPasswordExpiration = devicePolicyManager.getPasswordExpirationTimeout(adminComponentName);
        long passcodeExpirationInMillis = passcodeExpiration * 24 * 60 * 60 * 1000;
        if(passcodeExpiration <=0 ) {
            passcodeExpirationInMillis = 0;
        }
        if (currentPasswordExpiration != passcodeExpirationInMillis) {
            devicePolicyManager.setPasswordExpirationTimeout(adminComponentName, passcodeExpirationInMillis);
        }

        property = enforced.getProperties().get(PASSCODES_PROFILE_MAX_PIN_AGE_IN_DAYS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null, assigned.getId(), PASSCODES_PROFILE_MAX_PIN_AGE_IN_DAYS, String.valueOf(passcodeExpiration), EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MAX_PIN_AGE_IN_DAYS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeExpiration);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Require alpha numeric
         */
        boolean passcodeRequireAlpha = assigned.getPropertyBoolValue(PASSCODES_PROFILE_REQUIRE_ALPHA, false);
        // The profile flag only feeds the profile quality decision below and is recorded under its
        // own profile key.
        property = enforced.getProperties().get(PASSCODES_PROFILE_REQUIRE_ALPHA);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_REQUIRE_ALPHA, String.valueOf(passcodeRequireAlpha),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_REQUIRE_ALPHA, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeRequireAlpha);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of numeric values
         */
        int passcodeNumericValues = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_NUMERIC, 0);
        devicePolicyManager.setPasswordMinimumNumeric(adminComponentName, Math.max(passcodeNumericValues, 0));
        property = enforced.getProperties().get(PASSCODES_PROFILE_MIN_NUMERIC);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_MIN_NUMERIC, String.valueOf(passcodeNumericValues),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MIN_NUMERIC, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeNumericValues);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of alphabetic characters
         */
        int passcodeMinLetters = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumLetters(adminComponentName, Math.max(passcodeMinLetters, 0));
        property = enforced.getProperties().get(PASSCODES_PROFILE_MIN_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_MIN_LETTERS, String.valueOf(passcodeMinLetters),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MIN_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetters);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of symbols
         */
        int passcodeMinSymbols = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_SYMBOL, 0);
        devicePolicyManager.setPasswordMinimumSymbols(adminComponentName, Math.max(passcodeMinSymbols, 0));
        property = enforced.getProperties().get(PASSCODES_PROFILE_MIN_SYMBOL);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_MIN_SYMBOL, String.valueOf(passcodeMinSymbols),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MIN_SYMBOL, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinSymbols);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of lowercase letters
         */
        int passcodeMinLetterLowercase = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_LOWERCASE_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumLowerCase(adminComponentName, Math.max(passcodeMinLetterLowercase, 0));
        property = enforced.getProperties().get(PASSCODES_PROFILE_MIN_LOWERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_MIN_LOWERCASE_LETTERS, String.valueOf(passcodeMinLetterLowercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MIN_LOWERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterLowercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Minimum number of uppercase letters
         */
        int passcodeMinLetterUppercase = assigned.getPropertyIntValue(PASSCODES_PROFILE_MIN_UPPERCASE_LETTERS, 0);
        devicePolicyManager.setPasswordMinimumUpperCase(adminComponentName, Math.max(passcodeMinLetterUppercase, 0));
        property = enforced.getProperties().get(PASSCODES_PROFILE_MIN_UPPERCASE_LETTERS);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODES_PROFILE_MIN_UPPERCASE_LETTERS, String.valueOf(passcodeMinLetterUppercase),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODES_PROFILE_MIN_UPPERCASE_LETTERS, property);
        }else {
            property.mPolicyId = assigned.getId();
            property.mValue = String.valueOf(passcodeMinLetterUppercase);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * Set password quality requirements
         */
        int passwordQuality = 0;
        if (passcodeMinLength > 0) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        }
        if (passcodeRequireAlpha) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        // Uses the same precedence as the other helpers, computed only from the profile figures. A
        // profile min uppercase of 1 alone gives COMPLEX for the profile, whatever the device
        // figures were.
        if ((passcodeNumericValues > 0) || (passcodeMinLetters > 0) || (passcodeMinSymbols > 0) || (passcodeMinLetterLowercase > 0) || (passcodeMinLetterUppercase > 0)) {
            passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }
        mLogger.info(String.format(Locale.US, "Setting password quality requirement to: %d", passwordQuality));
        devicePolicyManager.setPasswordQuality(adminComponentName, passwordQuality);
        // Recorded under PASSCODE_QUALITY rather than a profile key. On the legacy route this
        // entry therefore replaces the device helper's quality figure in the saved record, while
        // each manager keeps the quality it was given.
        property = enforced.getProperties().get(PASSCODE_QUALITY);
        if(null == property) {
            property = new EnforcedPolicyProperty(null,assigned.getId(), PASSCODE_QUALITY, String.valueOf(passwordQuality),  EnforcedPolicy.STATUS_SUCCESS);
            enforced.getProperties().put(PASSCODE_QUALITY, property);
        }else {
            property.mValue = String.valueOf(passwordQuality);
            property.mStatus = EnforcedPolicy.STATUS_SUCCESS;
        }

        /*
         * ** PASSCODE POLICIES END **
         */
    }
    @Override
    public boolean removePolicies() {
        // Picks where the second reset goes: the same manager for a device owner, and the parent
        // instance for a non-device-owner on Android N or later. Below N, a non-device-owner gets
        // null, which skips the second reset.
        DevicePolicyManager parentPolicyManager = null;
        if( mDevicePolicyManager.isDeviceOwnerApp(RenvoroAgent.getAppContext().getPackageName()) ) {
            parentPolicyManager = mDevicePolicyManager;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                parentPolicyManager = mDevicePolicyManager.getParentProfileInstance(mAdminComponentName);
            }catch(SecurityException e) {
                // getParentProfileInstance throws SecurityException when the admin is not a
                // profile owner. The fallback is the app's own manager, so the second reset then
                // repeats the first.
                parentPolicyManager = mDevicePolicyManager;
            }
        }

        // Resetting and store cleanup happen only with an active admin. With an inactive admin,
        // nothing is reset or deleted, and false is returned after enforceDefaultPolicies.
        if(mDevicePolicyManager.isAdminActive(mAdminComponentName) ) {
            // Zero clears each limit held by this admin. The resets cover every setter the enforce
            // helpers call, plus setPasswordMinimumNonLetter.
            mDevicePolicyManager.setMaximumTimeToLock(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordMinimumLength(mAdminComponentName,0);
            mDevicePolicyManager.setMaximumFailedPasswordsForWipe(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordHistoryLength(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordExpirationTimeout(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordMinimumLowerCase(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordMinimumUpperCase(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordMinimumNonLetter(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordMinimumNumeric(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordMinimumLetters(mAdminComponentName, 0);
            mDevicePolicyManager.setPasswordMinimumSymbols(mAdminComponentName, 0);
            // Quality goes back to PASSWORD_QUALITY_UNSPECIFIED, the same 0 that the helpers apply
            // when no requirement is set.
            mDevicePolicyManager.setPasswordQuality(mAdminComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            // Both passcode types are deleted from the assigned and enforced records. Until a new
            // assignment is stored, the next enforceAssignedPolicies finds nothing and runs
            // removal again.
            APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_PASSCODE);
            APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_LEGACY_PASSCODE);
            APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_PASSCODE);
            APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_LEGACY_PASSCODE);
            // For a device owner this is the same instance as mDevicePolicyManager, so the block
            // repeats the resets above with no further effect.
            if( null != parentPolicyManager ) {
                //also remove profile settings
                parentPolicyManager.setMaximumTimeToLock(mAdminComponentName, 0);
                parentPolicyManager.setPasswordMinimumLength(mAdminComponentName,0);
                parentPolicyManager.setMaximumFailedPasswordsForWipe(mAdminComponentName, 0);
                parentPolicyManager.setPasswordHistoryLength(mAdminComponentName, 0);
                parentPolicyManager.setPasswordExpirationTimeout(mAdminComponentName, 0);
                parentPolicyManager.setPasswordMinimumLowerCase(mAdminComponentName, 0);
                parentPolicyManager.setPasswordMinimumUpperCase(mAdminComponentName, 0);
                parentPolicyManager.setPasswordMinimumNonLetter(mAdminComponentName, 0);
                parentPolicyManager.setPasswordMinimumNumeric(mAdminComponentName, 0);
                parentPolicyManager.setPasswordMinimumLetters(mAdminComponentName, 0);
                parentPolicyManager.setPasswordMinimumSymbols(mAdminComponentName, 0);
                parentPolicyManager.setPasswordQuality(mAdminComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            }
            // enforceDefaultPolicies returns true and changes nothing on the device. Its result is
            // not used here; the return value of this method reports only whether the reset ran.
            enforceDefaultPolicies();
            return true;
        }else {
            enforceDefaultPolicies();
            return false;
        }
    }

}
