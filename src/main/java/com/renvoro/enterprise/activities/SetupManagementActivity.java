/*
 * Runs the device setup flow in a single fragment container. On first creation, onCreate reads the
 * storage encryption status and a one-shot preference flag, then shows either the encryption
 * fragment or the profile setup fragment. Fragments ask for a server certificate install through
 * onFragmentInteraction, and an OK certificate result in onActivityResult resumes setup on the
 * cached profile fragment. Other OK results that carry no scan data disable this app's own package
 * and close the activity.
 */
package com.renvoro.enterprise.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.renvoro.enterprise.R;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.fragments.EncryptDeviceFragment;
import com.renvoro.enterprise.fragments.SetupProfileFragment;
import com.renvoro.enterprise.utils.CertificateHelper;
import com.renvoro.enterprise.utils.Logger;

import java.util.Locale;

public class SetupManagementActivity extends FragmentActivity implements AbstractFragment.OnFragmentInteractionListener {
    private static Logger mLogger = Logger.getLogger(SetupManagementActivity.class);

    /**
     * Both fragments are created lazily by the getters below and cached here, so repeated calls
     * reach the instance that was shown.
     */
    private EncryptDeviceFragment mEncryptDeviceFragment;
    private SetupProfileFragment mSetupProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLogger.debug("onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // Starts false, so a missing DevicePolicyManager sends the flow straight to profile setup.
        boolean needsEncryption = false;
        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // already in the container, so none is chosen again.
        if (savedInstanceState == null) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                // Only ENCRYPTION_STATUS_INACTIVE counts as needing encryption; active, activating
                // or unsupported statuses all go to profile setup.
                @SuppressLint("WrongConstant") int encryptionStatus = dpm.getStorageEncryptionStatus();
                mLogger.debug(String.format(Locale.US, "Determining device encryption state - OS=%d, Encryption=%d", Build.VERSION.SDK_INT, encryptionStatus));
                if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                    needsEncryption = true;
                }
            }

            // A stored one-time flag lets the encryption step be skipped.
            SharedPreferences provisioningPreferences = getSharedPreferences("provisioning", Context.MODE_PRIVATE);
            // The flag wins over the encryption status; a missing key reads as false.
            if (provisioningPreferences.contains("skipEncryption") && provisioningPreferences.getBoolean("skipEncryption", false)) {
                // bypass the encryption process by skipping over it completely
                needsEncryption = false;

                // reset the flag so it only applies once
                SharedPreferences.Editor editor = provisioningPreferences.edit();
                editor.putBoolean("skipEncryption", false);
                editor.apply();
            }

            if (needsEncryption) {
                showFragment(getEncryptDeviceFragment());
            } else {
                showFragment(getSetupProfileFragment());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug(
                String.format(Locale.US, "onActivityResult( %d, %d, %s )", requestCode, resultCode,
                        (data == null) ? "<null>" : data.toString()));

        super.onActivityResult(requestCode, resultCode, data);

        // Certificate install results resume profile setup, device-owner provisioning is only
        // logged, and every other code is handled as a provisioning or scan result.
        switch (requestCode) {
            case AbstractCoreActivity.ACTIVITY_RESULT_INSTALL_SERVER_CERTIFICATE:
                mLogger.info(
                        String.format(Locale.US, "Handling server certificate result in work-profile result: %d",
                                resultCode));
                // A cancelled or failed certificate install leaves the profile fragment where it
                // was; nothing retries it here.
                if (resultCode == Activity.RESULT_OK) {
                    getSetupProfileFragment().continueProfileSetup();
                }
                break;
            case AbstractCoreActivity.REQUEST_PROVISION_DEVICE_OWNER:
                mLogger.error(String.format(Locale.US, "Unexpected requestCode in work-profile mode: %d", requestCode));
                break;

            default:
                if (resultCode == Activity.RESULT_OK) {
                    // A result carrying SCAN_RESULT is a barcode scan; the activity takes no step
                    // for it beyond the super call above.
                    if (data != null && data.getStringExtra("SCAN_RESULT") != null) {
                        mLogger.info("ZXing scan, let fragment handle it.");
                    } else {
                        mLogger.info("Disabling the device enabler");
                        try {
                            // The OK result is set before disabling, so it is already in place if
                            // disabling fails and the activity stays open.
                            setResult(Activity.RESULT_OK);

                            if (disableDeviceApp()) {
                                finish();
                            }
                        } catch (Exception ex) {
                            // cant disable it.
                            mLogger.error(ex);
                        }
                    }
                } else {
                    // Every non-OK result outside the two named request codes lands here,
                    // including a cancelled scan.
                    mLogger.error("Work profile provisioning failed!");
                    Toast.makeText(this, "Provisioning failed.", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Returns true once the app's own package is set to disabled, and false after logging if the
     * call throws.
     */
    private boolean disableDeviceApp() {
        try {
            mLogger.debug("Attempting to disable the personal app");

            String appPackageName = getApplicationContext().getPackageName();

            // Flag 0 leaves DONT_KILL_APP unset, so the system may stop this app's process as part
            // of the change.
            getPackageManager().setApplicationEnabledSetting(appPackageName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

            mLogger.debug("Personal app disabled");

            return true;
        } catch (Exception e) {
            mLogger.error(e);
        }

        return false;
    }

    public void installServerCertificate(String certPem) {
        CertificateHelper.installServerCertificate(this, this, certPem);
    }

    @Override
    public void onBackPressed() {
        // showFragment records every replacement on the back stack, so the first fragment holds
        // one entry; backing out of it closes the activity rather than leaving an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void onStatusUpdate(boolean success, String msg, Integer iTextVisibility) {
        // unused by this activity
    }

    @Override
    public void onFragmentInteraction(String[] thingDetails) {
        // Index 0 holds the action name and, for a certificate install, index 1 holds the PEM
        // text; other actions are ignored.
        mLogger.debug(String.format("onFragmentInteraction() called: %s", thingDetails[0]));
        switch (thingDetails[0]) {
            case AbstractFragment.FRAGMENT_INTERACTION_INSTALL_SERVER_CERT:
                installServerCertificate(thingDetails[1]);
                break;
            default:
        }
    }

    private SetupProfileFragment getSetupProfileFragment() {
        if (mSetupProfileFragment == null) {
            // After a recreation the fragment manager holds the one on screen.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
            // A new fragment is made only when the container holds nothing or a different
            // fragment.
            mSetupProfileFragment = shown instanceof SetupProfileFragment ? (SetupProfileFragment) shown : new SetupProfileFragment();
        }
        return mSetupProfileFragment;
    }

    private EncryptDeviceFragment getEncryptDeviceFragment() {
        if (mEncryptDeviceFragment == null) {
            mEncryptDeviceFragment = new EncryptDeviceFragment();
        }
        return mEncryptDeviceFragment;
    }

    private void showFragment(Fragment fragmentToShow) {
        if (fragmentToShow != null) {
            try {
                // Popping can throw IllegalStateException after state is saved; the exception is
                // swallowed and the commit below still runs.
                getSupportFragmentManager().popBackStackImmediate(fragmentToShow.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                // Not much we can do here. Swallow the state loss.
            }

            if (fragmentToShow.isAdded()) {
                // A fragment that is already added is only made visible, with no new back stack
                // entry.
                getSupportFragmentManager().beginTransaction().show(fragmentToShow).commitAllowingStateLoss();
            } else {
                // The back stack entry has no name; commitAllowingStateLoss lets this run after
                // state is saved, though such a change can be lost if the activity is later
                // restored.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentToShow, fragmentToShow.getTag()).addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }
}
