/*
 * Serves as the agent's regular, non-kiosk screen. On a fresh start it picks the first fragment
 * from the app's management role. As profile or device owner it shows status when enrolled and
 * enrollment otherwise; without work profile support it exits; if unprovisioned on Android 6.0 or
 * later it launches device owner provisioning; otherwise it sets up a profile. Fragment
 * interaction codes then move the enrollment and EULA flow between fragments. onRestart and
 * onResume watch the agent's temporary-disable and needs-enable flags and, when set, call
 * toggleCOSUMode(false) to return to lock task mode; otherwise onResume refreshes the drawer.
 */
package com.renvoro.enterprise.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.fragments.WebViewFragment;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.PermissionsHelper;
import com.renvoro.enterprise.utils.ProvisioningState;
import com.renvoro.enterprise.utils.Utilities;

public class MainActivity extends AbstractCoreActivity {

    private static final Logger mLogger = Logger.getLogger(MainActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogger.info("onCreate() called");
        mLogger.debug("checking permissions");

        PermissionsHelper.getRequiredPermissions(this);

        // This runs only on a fresh start; when the activity is recreated with saved state, the
        // fragment manager restores the previous fragment.
        if (savedInstanceState == null) {
            // The profile owner check runs first and wins over the device owner branch below.
            if ((mDevicePolicyManager != null) && mDevicePolicyManager.isProfileOwnerApp(getApplicationContext().getPackageName())) {
                // application is running as a profile owner
                mLogger.info("The app is the profile owner.");
                if (DeviceAPI.isEnrolled()) {
                    showFragment(getStatusFragment(), true);
                } else {
                    showFragment(getEnrollmentFragment(), true);
                }
            } else if ((mDevicePolicyManager != null) && mDevicePolicyManager.isDeviceOwnerApp(getApplicationContext().getPackageName())) {
                // application is running as a device owner
                mLogger.info("The app is the device owner.");

                if (DeviceAPI.isEnrolled()) {
                    mLogger.info("device is enrolled. Launching the Status screen");
                    showFragment(getStatusFragment(), true);
                } else {
                    mLogger.info("device is not enrolled. Launching the Enrollment screen");
                    showFragment(getEnrollmentFragment(), true);
                }
            } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
                mLogger.error("This device does not support work profiles!");
                Toast.makeText(this, R.string.error_failed_enabling_work_profile, Toast.LENGTH_LONG).show();
                finish();
            } else if (!ProvisioningState.isProvisioned(this)) {
                mLogger.info("This application is not the device owner and no work profile exists.");
                // enroll device and register as device owner
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // start setup of managed device as device owner
                    mLogger.info("device is not provisioned. Attempting Device Owner Provisioning");
                    // ACTION_PROVISION_MANAGED_DEVICE exists from API 23, which the M check
                    // guarantees; the extra names DeviceOwnerReceiver as the admin component that
                    // becomes device owner.
                    Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
                    intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                            new ComponentName(getApplicationContext(), DeviceOwnerReceiver.class));

                    // resolveActivity returns null when no installed app handles provisioning, and
                    // startActivityForResult would then throw ActivityNotFoundException, so that
                    // case only logs.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // REQUEST_PROVISION_DEVICE_OWNER is not matched in onActivityResult below, so its
                        // result is only seen by the base class.
                        startActivityForResult(intent, REQUEST_PROVISION_DEVICE_OWNER);
                    } else {
                        mLogger.error("device does not support provisioning");
                    }
                } else {
                    mLogger.error("device does not support provisioning (2)");
                }
            } else {
                // start provisioning the managed (to be) profile environment
                mLogger.info("Starting Profile Owner setup");
                // Reached when ProvisioningState reports provisioning done but the app is neither
                // profile nor device owner.
                showSetupProfile();
            }
        }
    }

    @Override
    public void onFragmentInteraction(String[] args) {
        String menuItem = "";
        if (args != null) {
            if (args.length >= 1) menuItem = args[0];
        }
        mLogger.debug(String.format("onFragmentInteraction() called: %s", menuItem));
        if (args != null && args.length > 0) {
            // Each case names the fragment to show next; the enrollment fragment is brought up
            // before cancel or continue is called on it.
            switch (args[0]) {
                case AbstractFragment.FRAGMENT_INTERACTION_ENROLLMENT_COMPLETED:
                    // The agent services and the status screen follow only when DeviceAPI confirms
                    // enrollment; otherwise the current fragment stays.
                    if (DeviceAPI.isEnrolled()) {
                        RenvoroAgent.getInstance().initializeServices();

                        showFragment(getStatusFragment(), true);
                    }
                    break;
                case AbstractFragment.FRAGMENT_INTERACTION_ENROLLMENT_FAILED:
                    // the enrollment failed, display the enrollment fragment
                    showFragment(getEnrollmentFragment(), true);
                    break;
                case AbstractFragment.FRAGMENT_INTERACTION_VALUE_USER_UNENROLLED:
                    // the device has been un-enrolled, display the enrollment fragment
                    showFragment(getEnrollmentFragment(), true);
                    getEnrollmentFragment().cancelEnrollment();
                    break;
                case AbstractFragment.FRAGMENT_INTERACTION_EULA_ACCEPTED:
                    // the user accepted the EULA presented from the EULAFragment, now complete the enrollment
                    showFragment(getEnrollmentFragment(), true);
                    getEnrollmentFragment().continueEnrollment();
                    break;
                case AbstractFragment.FRAGMENT_INTERACTION_EULA_DECLINED:
                    // the user declined the EULA, cancel the enrollment
                    showFragment(getEnrollmentFragment(), true);
                    getEnrollmentFragment().cancelEnrollment();
                    break;
                case AbstractFragment.FRAGMENT_INTERACTION_EULA_DOWNLOADED:
                    showFragment(getEulaFragment(), false);
                    break;
                case AbstractFragment.FRAGMENT_INTERACTION_SHOW_WEB_VIEW:
                    WebViewFragment webViewFragment = getWebViewFragment();
                    // args[1] must carry the URL to load.
                    webViewFragment.setURL(args[1]);
                    showFragment(webViewFragment, false);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the home button opens the navigation drawer
        int id = item.getItemId();
        // Refreshing the menu first makes the drawer reflect enrollment and sync state at the
        // moment it opens.
        if (id == android.R.id.home) {
            processMenuItems();
            hideKeyboard(this);
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds each drawer item from live state on every call and skips any item the menu lacks.
     * Launchpad and test are always hidden in this activity.
     */
    private void processMenuItems() {
        // enable/disable menu items based on state of the application lifecycle
        MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.nav_status);
        if (menuItem != null) {
            menuItem.setEnabled(DeviceAPI.isEnrolled());
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_launchpad);
        if (menuItem != null) {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_sync);
        if (menuItem != null) {
            menuItem.setEnabled(DeviceAPI.isEnrolled() && !SyncIntentService.isSyncInProgress());
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_unenroll);
        if (menuItem != null) {
            // The non-short-circuit & evaluates every getter; unenroll is enabled only when the
            // device is enrolled, no sync is running and admin override is on.
            menuItem.setEnabled(
                    (DeviceAPI.isEnrolled() & !SyncIntentService.isSyncInProgress())
                            & RestrictionsPolicyHandler.isAdminOverrideEnabled());
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_system_settings);
        if (menuItem != null) {
            // make System Settings available only to the agent running in debug mode
            menuItem.setVisible(false);

            String packageName = getApplicationContext().getPackageName();

            // For example, a device owner package ending in .debug shows System Settings only
            // before enrollment.
            if (!Utilities.isNullOrEmpty(packageName) && packageName.endsWith(".debug") &&
                (getDevicePolicyManager() != null) &&
                (getDevicePolicyManager().isDeviceOwnerApp(packageName)) &&
                !DeviceAPI.isEnrolled()) {
                menuItem.setVisible(true);
            }
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_toggle_cosu);
        if (menuItem != null) {
            // The toggle appears only while lock task is temporarily disabled, titled to turn it
            // back on. Unlike unenroll, it ignores admin override and needs only enrollment and no
            // running sync.
            menuItem.setVisible(RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled());
            menuItem.setTitle(RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled() ? R.string.action_toggle_cosu_on : R.string.action_toggle_cosu_off);
            boolean isEnrolled = DeviceAPI.isEnrolled();
            menuItem.setEnabled(isEnrolled & !SyncIntentService.isSyncInProgress());
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_test);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Returning from another screen while kiosk mode is temporarily off switches it back on;
        // onRestart runs on the main thread, so runOnUiThread executes the lambda at once.
        if (RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled()) {
            runOnUiThread(() -> {
                // re-enable the Kiosk mode
                mLogger.info("Re-enabling COSU after exiting screen lock");
                toggleCOSUMode(false);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Here re-enabling also needs the needs-enabled flag. When both flags are set,
        // toggleCOSUMode may finish this activity, so NFC and menu setup are skipped.
        if (RenvoroAgent.getInstance().isLockTaskNeedsEnabled()
            && RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled()) {
            // re-enable the Kiosk mode
            runOnUiThread(() -> {
                mLogger.info("Re-enabling COSU after exiting screen lock");
                toggleCOSUMode(false);
            });

        } else {
            // disable NFC beam push for this activity
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                if (nfcAdapter.isEnabled()) {
                    // A null callback stops this activity offering an NDEF push message over
                    // Android Beam; it is set only when an adapter exists and is turned on.
                    nfcAdapter.setNdefPushMessageCallback(null, this);
                }
            }

            // An unenrolled device is sent back to enrollment on every resume, whatever fragment
            // was showing.
            if (!DeviceAPI.isEnrolled()) {
                showFragment(getEnrollmentFragment(), false);
            }
            processMenuItems();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // see if this was a ZXing scan
        if (data != null && data.getStringExtra("SCAN_RESULT") != null) {
            mLogger.info("ZXing scan, let fragment handle it.");
        }
    }

    @Override
    void toggleCOSUMode(boolean disable) {
        // Only re-enabling is handled: disable=true, or a call while the temporary flag is clear,
        // does nothing. Both flags are cleared before startLockTaskMode, so if it returns false
        // they stay cleared, the activity stays open and onResume no longer re-triggers it.
        if (RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled() && !disable) {
            // Attempting to re-enable Lock Task mode
            mLogger.debug("Attempting to re-enable Lock Task mode");
            RenvoroAgent.getInstance().setLockTaskTemporarilyDisabled(false);
            RenvoroAgent.getInstance().setLockTaskNeedsEnabled(false);
            // close this activity once the Lock Task mode has been started
            if (RenvoroAgent.getInstance().startLockTaskMode()) {
                finish();
            }
        }
    }
}
