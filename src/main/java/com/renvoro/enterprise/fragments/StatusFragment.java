/*
 * Shows the device's compliance state, the configured server address and an attention banner on
 * the status screen. onCreate builds two local broadcast receivers. onResume registers them with
 * LocalBroadcastManager and refreshes both the compliance line and the banner, and onPause
 * unregisters them, so updates reach the view only while the fragment is resumed. Compliance text,
 * icons and dialog details are recomputed from ComplianceAPI on every call and are not cached. The
 * banner appears only when the DeviceOwnerReceiver admin is active but lacks the
 * disable-keyguard-features policy, and tapping it opens the system add-device-admin screen.
 */
package com.renvoro.enterprise.fragments;

import android.app.AlertDialog;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.ComplianceAPI;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.LocaleUtils;
import com.renvoro.enterprise.utils.Logger;

public class StatusFragment extends AbstractFragment {

    private static final Logger mLogger = Logger.getLogger(StatusFragment.class);
    /**
     * Built from the app context, so every instance holds the same component; it serves both the
     * policy checks in updateAttention and the add-admin intent.
     */
    private final ComponentName mDeviceAdminComponent = new ComponentName(RenvoroAgent.getAppContext(), DeviceOwnerReceiver.class);

    private DevicePolicyManager mDevicePolicyManager;
    private TextView mTextCompliance;
    private TextView mTextServerAddress;
    private TextView mTextAttention;
    private View mTextAttentionSpace;
    private BroadcastReceiver mPasswordChangedReceiver;
    private BroadcastReceiver mAttentionReceiver;

    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate because updateAttention, first called from onResume, depends on it.
        mDevicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Refreshes compliance for any broadcast it is registered for; onResume registers it for
        // both password-changed and sync status actions.
        mPasswordChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCompliance();
            }
        };
        mAttentionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With these defaults a null intent never triggers a refresh.
                boolean showProgress = false;
                int errorCode = 0;
                if (intent != null) {
                    showProgress = intent.getBooleanExtra(SyncIntentService.UPDATE_STATUS_SHOW_PROGRESS, false);
                    errorCode = intent.getIntExtra(SyncIntentService.UPDATE_STATUS_ERROR_CODE, 0);
                }

                // Only a status update with no progress and error code 0 refreshes the banner; an
                // update with showProgress true or an error code such as 5 is ignored.
                if (intent != null && !showProgress && errorCode == 0) {
                    updateAttention();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_status, container, false);

        mTextCompliance = mFragmentView.findViewById(R.id.txtComplianceStatus);

        // The dialog is rebuilt from the current compliance state on every tap.
        mTextCompliance.setOnClickListener(view -> {

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            dialog.setIcon(getComplianceAlertIcon());
            dialog.setTitle(getComplianceStatus());
            dialog.setMessage(getComplianceDetails());
            // The set-passcode button is added only when the device is not compliant; a compliant
            // device gets just the OK button.
            if (!ComplianceAPI.isDeviceCompliant()) {
                dialog.setPositiveButton(R.string.set_passcode, (dialog1, id) -> {
                    dialog1.dismiss();
                    DeviceOwnerReceiver.sendPasswordRequirementsChanged(RenvoroAgent.getAppContext());
                });
            }
            dialog.setNegativeButton(R.string.ok, (dialog12, id) -> dialog12.dismiss());

            dialog.show();
        });

        mTextServerAddress = mFragmentView.findViewById(R.id.txt_server_value);

        mTextAttention = mFragmentView.findViewById(R.id.txtAttention);
        mTextAttention.setOnClickListener(view -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setIcon(ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.ic_alert_error, null));
            dialog.setTitle(getString(R.string.permissions_updated));
            dialog.setMessage(getString(R.string.permissions_updated_desc));
            dialog.setPositiveButton(R.string.add_permission, (dialog1, which) -> {
                dialog1.dismiss();
                // Asks the system to activate this admin component, showing the explanation
                // string, so the user can grant the updated policies.
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        mDeviceAdminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.update_admin_policy));
                startActivity(intent);
            });
            dialog.setNegativeButton(R.string.cancel, (dialog12, which) -> dialog12.dismiss());
            dialog.show();
        });
        // Starts hidden; updateAttention in onResume decides whether to show it.
        mTextAttention.setVisibility(View.GONE);

        mTextAttentionSpace = mFragmentView.findViewById(R.id.txtAttentionSpace);
        mTextAttentionSpace.setVisibility(View.GONE);

        super.onCreateView(inflater, container, savedInstanceState);

        return mFragmentView;
    }

    @Override
    public void onPause() {
        // Mirrors the registrations made in onResume; one unregister call per receiver removes
        // every filter it was registered with.
        LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).unregisterReceiver(mPasswordChangedReceiver);
        LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).unregisterReceiver(mAttentionReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on each resume, so a server address changed while paused is shown.
        mTextServerAddress.setText(APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS));

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext());
        // The same receiver is registered under two filters, so either action refreshes
        // compliance.
        localBroadcastManager.registerReceiver(mPasswordChangedReceiver,
                new IntentFilter(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        localBroadcastManager.registerReceiver(mPasswordChangedReceiver,
                new IntentFilter(SyncIntentService.UPDATE_STATUS));

        updateCompliance();

        // UPDATE_STATUS also reaches mAttentionReceiver, so one status broadcast can refresh both
        // the compliance line and the banner.
        localBroadcastManager.registerReceiver(mAttentionReceiver, new IntentFilter(SyncIntentService.UPDATE_STATUS));
        updateAttention();
    }

    // Compliance
    private void updateCompliance() {
        // The left drawable reflects compliance; the right one is the alert icon, or null when
        // compliant, so nothing is drawn on the right.
        mTextCompliance.setText(getComplianceText());
        mTextCompliance.setCompoundDrawablesWithIntrinsicBounds(getComplianceIcon(), null, getComplianceAlertIcon(), null);
    }

    private String getComplianceText() {
        String retVal = getString(R.string.compliance_status);
        String compStatus = getComplianceStatus();
        // The compliance_status resource is a format pattern; the good or bad word is substituted
        // using the device locale.
        retVal = String.format(LocaleUtils.getDeviceLocale(), retVal, compStatus);
        return retVal;
    }

    private String getComplianceStatus() {
        if (ComplianceAPI.isDeviceCompliant()) {
            return getString(R.string.compliance_status_good);
        } else {
            return getString(R.string.compliance_status_bad);
        }
    }

    /**
     * Profile password is checked before device password, so when both fail only the profile
     * message is shown. If the device is non-compliant but both password checks pass, the empty
     * string becomes the dialog message.
     */
    private String getComplianceDetails() {
        if (ComplianceAPI.isDeviceCompliant()) {
            return getString(R.string.compliance_status_details_good);
        }
        else if (!ComplianceAPI.isProfilePasswordCompliant(requireActivity())) {
            return getString(R.string.compliance_status_bad_profile_password);
        }
        else if (!ComplianceAPI.isDevicePasswordCompliant(requireActivity())) {
            return getString(R.string.compliance_status_bad_device_password);
        }
        return "";
    }

    private Drawable getComplianceIcon() {
        if (ComplianceAPI.isDeviceCompliant()) {
            return ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.ic_phone, null);
        }
        else {
            return ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.ic_phone_x, null);
        }
    }

    /**
     * Null when compliant; it feeds both the line's right drawable and the dialog icon, where null
     * shows no icon.
     */
    private Drawable getComplianceAlertIcon() {
        if (!ComplianceAPI.isDeviceCompliant()) {
            return ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.ic_alert_error, null);
        }
        else {
            return null;
        }
    }   //  Compliance

    // Attention
    private void updateAttention() {
        // With these defaults the banner stays hidden unless the check below finds a missing
        // policy; an inactive admin also yields no banner.
        boolean attention = false;
        Drawable extraIcon = null;
        String text = "";

        // Check to see whether Enabler is still the admin and has permissions
        if (mDevicePolicyManager.isAdminActive(mDeviceAdminComponent)) {
            if (!mDevicePolicyManager.hasGrantedPolicy(mDeviceAdminComponent,
                    DeviceAdminInfo.USES_POLICY_DISABLE_KEYGUARD_FEATURES)) {
                mLogger.debug("Enabler is missing USES_POLICY_DISABLE_KEYGUARD_FEATURES permission");
                attention = true;
                extraIcon = ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.ic_alert_error, null);
                text = getString(R.string.alert_updated_permissions);
            } else {
                mLogger.debug("Enabler has USES_POLICY_DISABLE_KEYGUARD_FEATURES permission");
            }
        }

        if (attention) {
            mTextAttention.setVisibility(View.VISIBLE);
            mTextAttention.setText(text);
            mTextAttention.setCompoundDrawablesWithIntrinsicBounds(extraIcon, null, null, null);
            mTextAttentionSpace.setVisibility(View.VISIBLE);

        } else {
            mTextAttention.setVisibility(View.GONE);
            // Clearing the text on the hide path keeps a stale message from reappearing when the
            // view is shown again.
            mTextAttention.setText("");

            mTextAttentionSpace.setVisibility(View.GONE);
        }
    }
}
