/*
 * Helpers for Google Play services, device accounts and the Android for Work DPC support library.
 * FirebaseUtilities uses the Play services availability check to gate FCM setup. The work-account
 * helpers build an AndroidForWorkAccountSupport bound to DeviceOwnerReceiver, either to remove all
 * work accounts or to ensure the working environment. The remaining helpers prompt the user to add
 * a Google account or open the Play Store account page.
 */
package com.renvoro.enterprise.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;

import java.util.Locale;

public class GoogleUtilities {

    private static Logger mLogger = Logger.getLogger(GoogleUtilities.class);

    public static boolean isGooglePlayAvailable(Context context) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        try {
            // Any result other than SUCCESS, including update-required states, counts as
            // unavailable; an exception also yields false.
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            return result == ConnectionResult.SUCCESS;
        }
        catch (Exception ex) {
            mLogger.debug(ex.getMessage());
            return false;
        }
    }

    /**
     * Builds a new support object on every call, tied to the app context and the
     * DeviceOwnerReceiver admin component.
     */
    public static AndroidForWorkAccountSupport getAndroidForWorkAccountSupport() {
        Context context = RenvoroAgent.getAppContext();
        return new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceOwnerReceiver.class));
    }

    public static void removeWorkAccounts() {
        mLogger.info("Removing accounts from the work profile");
        AndroidForWorkAccountSupport afwAccountSupport = getAndroidForWorkAccountSupport();
        if (afwAccountSupport != null) {
            // The outcome is reported only through this callback, which just logs success or the
            // error name.
            afwAccountSupport.removeAllAndroidForWorkAccounts(new WorkAccountsRemovedCallback() {
                @Override
                public void onSuccess() {
                    mLogger.info("Successfully removed AfW accounts");
                }

                @Override
                public void onFailure(WorkAccountsRemovedCallback.Error error) {
                    mLogger.error(String.format(Locale.US, "Failure removing all AfW accounts: %s", error.name()));
                }
            });
        }
    }

    public static void initializeWorkEnvironment(WorkingEnvironmentCallback callback) {
        AndroidForWorkAccountSupport afwAccountSupport = getAndroidForWorkAccountSupport();
        if (afwAccountSupport != null) {
            // The caller's callback receives the result directly.
            afwAccountSupport.ensureWorkingEnvironment(callback);
        }
    }

    public static boolean checkGoogleAccount(Context context) {

        // When isCosu reports true, the account check is skipped entirely.
        if (APIFactory.getDeviceAPI().isCosu()) {
            return true;
        }

        AccountManager mgr = AccountManager.get(RenvoroAgent.getAppContext());
        Account[] accounts = mgr.getAccounts();

        // Only an empty array triggers the prompt. An account of any type counts, so a single
        // non-Google account returns true without prompting; a null array also returns true.
        if (accounts != null && accounts.length == 0) {
            startAddGoogleAccountIntent(context);
            return false;
        }
        return true;
    }

    private static void startAddGoogleAccountIntent(Context context) {
        Intent addGoogle = new Intent(Settings.ACTION_ADD_ACCOUNT);
        // NEW_TASK lets a non-activity context start the settings screen.
        addGoogle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Limits the add-account picker to Google accounts.
        addGoogle.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        context.startActivity(addGoogle);
    }

    /**
     * Reports only whether Play services return SUCCESS; unlike isGooglePlayAvailable, any
     * exception from the check propagates to the caller.
     */
    public static boolean checkGooglePlaySignIn(Context context) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Opens the Play Store account page through ACTION_VIEW; the system chooses which app handles
     * it.
     */
    public static void launchGooglePlaySignin(Activity activity) {
        String url = "https://play.google.com/store/account";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }
}
