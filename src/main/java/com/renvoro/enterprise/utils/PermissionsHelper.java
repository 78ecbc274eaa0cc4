/*
 * Asks the user for the runtime permissions the agent needs. getRequiredPermissions gathers every
 * missing phone-state, wake-lock and storage permission into one request. checkLocationPermission
 * chooses the location set for the running API level and asks at most once per hour, using a
 * timestamp kept in the agent's shared preferences. It shows explanatory dialogs on the activity's
 * UI thread, and each request's outcome arrives later through the activity's permission callback
 * under the agent's request codes.
 */
package com.renvoro.enterprise.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PermissionsHelper
{
    /**
     * 60 × 60 × 1000 = 3,600,000 milliseconds, the minimum gap between location permission
     * prompts.
     */
    public final static long _timeSpanOneHour = (60 * 60 * 1000);
    private static final Logger mLogger = Logger.getLogger(PermissionsHelper.class);
    /**
     * Used only to format the log line that announces when the next location prompt is allowed.
     */
    public static final SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * Requests nothing when all four permissions are granted. Otherwise a single system request
     * covers only the missing ones, and its result is delivered under
     * PERMISSIONS_REQUEST_ALL_REQUIRED.
     */
    public static void getRequiredPermissions(Activity activity) {
        ArrayList<String> permissions2request = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mLogger.debug("Enabler does not have READ_PHONE_STATE permission");
            permissions2request.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            mLogger.debug("Enabler does not have WAKE_LOCK permission");
            permissions2request.add(Manifest.permission.WAKE_LOCK);
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mLogger.debug("Enabler does not have READ_EXTERNAL_STORAGE permission");
            permissions2request.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mLogger.debug("Enabler does not have WRITE_EXTERNAL_STORAGE permission");
            permissions2request.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(!permissions2request.isEmpty()) {
            String[] permissionArray = new String[permissions2request.size()];
            permissionArray = permissions2request.toArray(permissionArray);
            ActivityCompat.requestPermissions(activity, permissionArray, RenvoroAgent.PERMISSIONS_REQUEST_ALL_REQUIRED);
        }
    }

    /**
     * Returns true only when the foreground location permissions are already granted, plus
     * background location on API 29. The result reflects the state on entry and does not wait for
     * the user's answer. On API 30 and above background location is not part of the result. Fine
     * and coarse are always requested as a pair when either one is missing.
     */
    public static boolean checkLocationPermission(Activity activity)
    {
        ArrayList<String> permissions2request = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {  // for below API 29
            // If any of the location permissions has not been granted, add them to the permission request list
            if( !checkSinglePermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !checkSinglePermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissions2request.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions2request.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) // for just API 29
        {
            // If any of the three location permissions has not been granted, add them to the permission request list
            if( !checkSinglePermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !checkSinglePermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    !checkSinglePermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) )
            {
                // On API 29 background location can be asked in the same request as the foreground
                // pair, so it joins this list.
                permissions2request.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions2request.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions2request.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }
        else // for API 30 and above
        {
            // If any of the location permissions has not been granted, add them to the permission request list
            if( !checkSinglePermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !checkSinglePermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissions2request.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions2request.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }

        SharedPreferences sharedPreferences = RenvoroAgent.getSharedPreferences();

        // A missing key reads as 0, so the first call always passes the one-hour check.
        long lastCheckTimestamp = sharedPreferences.getLong(RenvoroAgent.KEY_LAST_LOCATION_CHECK, 0);
        long checkDurationMs = System.currentTimeMillis() - lastCheckTimestamp;

        // Example: a last check at 10:00:00 and a current time of 10:30:00 give 1,800,000 ms,
        // below 3,600,000. Nothing is asked, and the log reports 10:00 + 1 h = 11:00:00 as the
        // next valid time. At 11:00:00 or later the prompt runs.
        if (checkDurationMs >= _timeSpanOneHour) {
            mLogger.info(String.format(Locale.US, "Requesting location permissions, wait interval: %d", checkDurationMs / 1000));

            // The timestamp is stored before any dialog or request, so the hour counts from this
            // attempt whatever the user answers. Calls made within that hour skip prompting.
            SharedPreferences.Editor editor = RenvoroAgent.getSharedPreferences().edit();
            editor.putLong(RenvoroAgent.KEY_LAST_LOCATION_CHECK, System.currentTimeMillis());
            editor.apply();

            if(!permissions2request.isEmpty()) {
                final String[] permissionArray = permissions2request.toArray(new String[0]);

                // Check if we need to show requesting reason.
                boolean showReason = false;
                // If the system says any one permission warrants a rationale, the dialog is shown
                // first and the whole set is requested only after OK. This dialog has no negative
                // button.
                for (String permission : permissions2request) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        showReason = true;
                        break;
                    }
                }
                if (showReason) {

                    // Dialogs must be built and shown on the main thread, so the work is posted
                    // there in case the caller runs elsewhere.
                    activity.runOnUiThread(() -> {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setTitle(activity.getString(R.string.permission_bg_location_title))
                                .setMessage(R.string.permission_bg_location_msg)
                                .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                                    mLogger.info(String.format(Locale.US, "Requesting permissions: %s", Arrays.toString(permissionArray)));
                                    ActivityCompat.requestPermissions(activity,
                                            permissionArray,
                                            RenvoroAgent.PERMISSIONS_REQUEST_LOCATION);
                                });

                        dialogBuilder.show();
                    });
                } else {
                    mLogger.info(String.format(Locale.US, "Requesting permissions: %s", Arrays.toString(permissionArray)));
                    // Request for permission.
                    ActivityCompat.requestPermissions(activity,
                            permissionArray,
                            RenvoroAgent.PERMISSIONS_REQUEST_LOCATION);
                }
            }

            // From API 30 background location cannot be granted in the same request as foreground
            // location, so it is asked separately after its own yes/no dialog. This prompt can
            // appear in the same call as the foreground request above.
            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) // for API 30 and above, request to "Allow all the time"
            {
                // request for background location access request if not granted yet
                if(!checkSinglePermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    mLogger.info("Requesting background location permission");

                    activity.runOnUiThread(() -> {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setTitle(activity.getString(R.string.permission_bg_location_title))
                                .setMessage(R.string.permission_bg_location_msg)
                                .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                                    mLogger.info("User allowed collecting location in the background");
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                            RenvoroAgent.PERMISSIONS_REQUEST_BACKGROUND_LOCATION);
                                })
                                .setNegativeButton(R.string.no, ((dialog, whichButton) -> {
                                    mLogger.info("User denied collecting location in the background");
                                    dialog.dismiss();
                                }));

                        dialogBuilder.show();
                    });
                }
            }
        } else {
            // The next valid time is the stored timestamp plus one hour, formatted for the log
            // only.
            String nextCheckTime = _simpleDateFormat.format(new Date(lastCheckTimestamp + _timeSpanOneHour));
            mLogger.info(String.format(Locale.US, "Not requesting location permissions, next valid check time: %s", nextCheckTime));
        }

        return permissions2request.isEmpty();
    }

    /**
     * Compares the check result with PERMISSION_GRANTED, so any other status reads as not granted.
     */
    public static boolean checkSinglePermission(Activity activity, String permissionName)
    {
        return ActivityCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED;
    }
}
