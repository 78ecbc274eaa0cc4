/*
 * Runs the agent's kiosk screen in Android lock task mode. On creation it shows the status
 * fragment. On every resume it refreshes the navigation drawer's items and then either enters lock
 * task mode or tears it down, depending on whether the device API still reports this agent as the
 * kiosk app. Entering goes through startLockTaskMode, which waits for or skips a locked keyguard,
 * and then internalStartLockTask, which avoids restarting a running session. finishLockTask clears
 * the lock task packages and preferred activities, disables this activity component and hands over
 * to MainActivity; toggleCOSUMode reuses it after setting the temporary-disable flag.
 */
package com.renvoro.enterprise.activities;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.fragments.WebViewFragment;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.PermissionsHelper;
import com.renvoro.enterprise.utils.Utilities;

public class CosuActivity extends AbstractCoreActivity {

    private static Logger mLogger = Logger.getLogger(CosuActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLogger.info("onCreate() called");
        super.onCreate(savedInstanceState);
        mLogger.debug("checking permissions");

        PermissionsHelper.getRequiredPermissions(this);

        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores its fragments, so the status fragment is only added on a fresh start.
        if (savedInstanceState == null) {
            showFragment(getStatusFragment(), true);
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
            // For SHOW_WEB_VIEW the caller must pass the URL in args[1]; other interaction codes
            // are ignored here.
            switch (args[0]) {
                case AbstractFragment.FRAGMENT_INTERACTION_SHOW_WEB_VIEW:
                    WebViewFragment webViewFragment = getWebViewFragment();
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
        if (id == android.R.id.home) {
            // The menu is refreshed just before the drawer opens, so the enrollment and sync state
            // read at that moment decide what the user can tap.
            processMenuItems();
            hideKeyboard(this);
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes each drawer item from live state on every call, and skips any item the menu
     * lacks. Launchpad shows only when the device API reports COSU and the policy manager permits
     * lock task for this package.
     */
    private void processMenuItems() {
        // enable/disable menu items based on state of the application lifecycle
        MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.nav_status);
        if (menuItem != null) {
            menuItem.setEnabled(DeviceAPI.isEnrolled());
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_launchpad);
        if (menuItem != null) {
            menuItem.setEnabled(DeviceAPI.isEnrolled());
            menuItem.setVisible(APIFactory.getDeviceAPI().isCosu() && getDevicePolicyManager().isLockTaskPermitted(getPackageName()));
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_sync);
        if (menuItem != null) {
            menuItem.setEnabled(DeviceAPI.isEnrolled() && !SyncIntentService.isSyncInProgress());
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_unenroll);
        if (menuItem != null) {
            // The non-short-circuit & evaluates all three getters; the item is enabled only when
            // the device is enrolled, no sync is running and admin override is on.
            menuItem.setEnabled(
                    (DeviceAPI.isEnrolled() & !SyncIntentService.isSyncInProgress())
                            & RestrictionsPolicyHandler.isAdminOverrideEnabled());
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_system_settings);
        if (menuItem != null) {
            // make System Settings available only to the agent running in debug mode
            menuItem.setVisible(false);

            String packageName = getApplicationContext().getPackageName();

            // For example, a package name ending in .debug that is device owner and not yet
            // enrolled shows the item, while any enrolled device hides it.
            if (!Utilities.isNullOrEmpty(packageName) && packageName.endsWith(".debug") &&
                (getDevicePolicyManager() != null) &&
                (getDevicePolicyManager().isDeviceOwnerApp(packageName)) &&
                !DeviceAPI.isEnrolled()) {
                menuItem.setVisible(true);
            }
        }

        menuItem = mNavigationView.getMenu().findItem(R.id.nav_toggle_cosu);
        if (menuItem != null) {
            menuItem.setVisible(true);
            // The title offers turning kiosk mode on while it is temporarily disabled, and off
            // otherwise.
            menuItem.setTitle(RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled() ? R.string.action_toggle_cosu_on : R.string.action_toggle_cosu_off);
            menuItem.setEnabled((DeviceAPI.isEnrolled() & !SyncIntentService.isSyncInProgress()) & RestrictionsPolicyHandler.isAdminOverrideEnabled());
        }
    }

    @Override
    protected void onResume() {
        mLogger.info("onResume() called");
        super.onResume();
        setTitle("");
        processMenuItems();

        // end Lock Task Mode if the agent is no longer the kiosk app
        if (!APIFactory.getDeviceAPI().isEnablerTheKioskApp()) {
            // When the agent is no longer the kiosk app, lock task ends and this activity
            // finishes; otherwise startLockTaskMode repeats the same check before starting.
            finishLockTask();
        } else {
            startLockTaskMode();
        }
    }

    @Override
    protected void onStart() {
        mLogger.info("onStart() called");
        super.onStart();
    }

    /**
     * Starts lock task only when the device is usable. On Android 8.0 and 8.1 a locked keyguard is
     * first asked to dismiss, and the start moves into the callback. On 5.1 and later a locked
     * device skips the start and only logs it.
     */
    private void startLockTaskMode() {
        // ensure the current app is still the Kiosk app, call finishLockTask() if that is not the case
        if (!APIFactory.getDeviceAPI().isEnablerTheKioskApp()) {
            finishLockTask();
        } else {
            KeyguardManager keyguardManager = (KeyguardManager)RenvoroAgent.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
            boolean lockTaskAllowed = true;

            // requestDismissKeyguard exists from API 26, which the O and O_MR1 check guarantees;
            // later releases take the isDeviceLocked path below instead.
            if (keyguardManager.isKeyguardLocked()
                    && (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)) {
                // The callback runs after the user dismisses the keyguard, and only then does lock
                // task start.
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        // the keyguard was successfully dismissed, and it is now safe to start the Activity
                        super.onDismissSucceeded();
                        mLogger.info("Unlocked the keyguard");
                        internalStartLockTask();
                    }
                });
                // the Lock Task mode is started in the callback instead
                lockTaskAllowed = false;
            }

            // do not start the Lock Task mode while the device is locked
            if (lockTaskAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && keyguardManager.isDeviceLocked()) {
                // isDeviceLocked needs API 22, hence the LOLLIPOP_MR1 gate; a locked device leaves
                // lock task off, and the next onResume tries again.
                lockTaskAllowed = false;
            }

            if (lockTaskAllowed) {
                internalStartLockTask();
            } else {
                mLogger.info("Unable to start Lock Task mode, device is locked!");
            }
        }
    }

    private void internalStartLockTask() {
        // Skips startLockTask when the agent reports a lock task session already running, so
        // repeated resumes do not start it again.
        if (!RenvoroAgent.getInstance().isLockTaskModeRunning()) {
            mLogger.info("Starting lock-task mode");
            startLockTask();
        }
    }

    /**
     * Undoes the kiosk setup for the device owner component. After stopLockTask, an empty package
     * array leaves no app allowed in lock task, and this package's persistent preferred activities
     * are cleared so it no longer stays set as a preferred activity.
     */
    private void finishLockTask() {
        stopLockTask();
        ComponentName componentName = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
        mDevicePolicyManager.setLockTaskPackages(componentName, new String[0]);
        mDevicePolicyManager.clearPackagePersistentPreferredActivities(componentName, getPackageName());

        // Disabling this activity's component with DONT_KILL_APP keeps the process running while
        // the component can no longer be launched.
        getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(), CosuActivity.class.getName()),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        finish();

        // MainActivity is started after finish so the user lands on the regular agent screen.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    void toggleCOSUMode(boolean disable) {
        // Only disable=true has an effect. The agent is flagged as temporarily out of lock task
        // before teardown; the drawer title and MainActivity read that flag to offer re-enabling.
        if (disable) {
            // Attempting to disable Lock Task mode
            RenvoroAgent.getInstance().setLockTaskTemporarilyDisabled(true);
            finishLockTask();
        }
    }
}
