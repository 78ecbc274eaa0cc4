/*
 * Base activity that builds the shared toolbar, navigation drawer, status footer and branded
 * footer, swaps module fragments in one container, and keeps the device location reported.
 * onCreate finds the views and applies customization before it builds the location request and the
 * settings check. onResume restarts location updates when allowed, registers the local broadcast
 * receivers and the preference listener, and shows any queued message; onPause undoes those
 * registrations. Status text flows from broadcasts or callers into onStatusUpdate, which also
 * saves it to shared preferences, and the preference listener feeds changes back into the footer
 * and the message queue. Location fixes are formatted and stored in the property store, and
 * subclasses supply toggleCOSUMode.
 */
package com.renvoro.enterprise.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.fragments.AboutFragment;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.fragments.EnrollmentFragment;
import com.renvoro.enterprise.fragments.EulaFragment;
import com.renvoro.enterprise.fragments.HelpFragment;
import com.renvoro.enterprise.fragments.LaunchpadFragment;
import com.renvoro.enterprise.fragments.SettingsFragment;
import com.renvoro.enterprise.fragments.StatusFragment;
import com.renvoro.enterprise.fragments.WebViewFragment;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.messaging.SyncProcessor;
import com.renvoro.enterprise.policy.CustomizationPolicyHandler;
import com.renvoro.enterprise.policy.RestrictionsPolicyHandler;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.tasks.ReportUnenrollmentTask;
import com.renvoro.enterprise.utils.CertificateHelper;
import com.renvoro.enterprise.utils.CustomVariables;
import com.renvoro.enterprise.utils.ICustomVariables;
import com.renvoro.enterprise.utils.LocaleUtils;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.PermissionsHelper;
import com.renvoro.enterprise.utils.ProvisioningState;
import com.renvoro.enterprise.utils.Utilities;
import com.renvoro.enterprise.utils.VelocityUtils;
import com.renvoro.enterprise.viewmodels.DefaultViewModel;
import com.renvoro.enterprise.viewmodels.ViewModelFactory;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A core activity with the shared navigation, status footer, fragments and location handling.
 *
 */
abstract public class AbstractCoreActivity
    extends AppCompatActivity
    implements AbstractFragment.OnFragmentInteractionListener,
                   ActivityCompat.OnRequestPermissionsResultCallback,
                   SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Public request codes matched by value in onActivityResult's switch; they must stay distinct
     * from each other and from REQUEST_CHECK_LOCATION_SETTINGS (1009), or a result would run the
     * wrong branch.
     */
    public static final int ACTIVITY_RESULT_INSTALL_SERVER_CERTIFICATE = 1001;
    public static final int REQUEST_PROVISION_DEVICE_OWNER = 1002;
    public static final int REQUEST_PROVISION_PROFILE_OWNER = 1003;

    public static final String VELOCITY_PACKAGE_ID = "com.wavelink.velocity";
    public static final String VELOCITY_DEBUG_PACKAGE_ID = "com.wavelink.velocity.debug";
    /**
     * Action and extra names for in-process broadcasts; registerBroadcastReceivers binds each
     * action to its receiver while the activity is resumed, and authenticateCosuToggle sends the
     * toggle action with the boolean extra.
     */
    public static final String ACTION_TOGGLE_COSU = "action-toggle-cosu";
    public static final String COSU_STATE_ENABLED = "cosu-state-enabled";
    public static final String ACTION_CUSTOMIZATION_CHANGED = "customization-changed";
    public static final String ACTION_GET_VELOCITY_ID = "get-velocity-id";

    /**
     * Request code given to startResolutionForResult when the location settings check fails;
     * onActivityResult then resumes or stops location updates depending on whether the user
     * accepted the change.
     */
    private static final int REQUEST_CHECK_LOCATION_SETTINGS = 1009;

    private static final Logger mLogger = Logger.getLogger(AbstractCoreActivity.class);
    /**
     * Static so every instance stamps footer lines the same way; onCreate rebuilds it, so a
     * default-locale change made while the process lived shows up in new status lines.
     */
    private static       DateFormat mSyncTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                                        DateFormat.SHORT,
                                                                                        Locale.getDefault());

    protected DevicePolicyManager mDevicePolicyManager;
    protected DrawerLayout        mDrawerLayout;
    protected NavigationView      mNavigationView;
    protected Toolbar             mToolbar;
    protected TextView            mToolbarTextView;
    protected TextView            mStatusText;
    protected ProgressBar         mStatusProgress;
    /**
     * Epoch milliseconds of the last onStatusUpdate call; onResume hides a progress bar still
     * visible more than five minutes after it, so a spinner whose final update never arrived does
     * not stay up.
     */
    protected long                mLastProgress;
    private   View                mCustomFooterView;
    protected TextView            mCustomFooter1;
    protected TextView            mCustomFooter2;
    protected TextView            mCustomFooter3;
    /**
     * Static, so there is one message dialog across all instances of this activity;
     * showNextMessage checks it to avoid stacking dialogs, and onDestroy dismisses it only when
     * this instance owns it.
     */
    protected static AlertDialog mMessageDialog;

    private Location mLastLocation;
    private LocationRequest         mLocationRequest;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationCallback        mLocationCallback;
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient          mSettingsClient;
    /**
     * Whether onResume should restart location updates. Starts true; set false when the user
     * cancels the settings resolution, denies every location permission or refuses the
     * work-profile prompt; set true again when permission or settings are granted.
     */
    private boolean                 mRequestingLocationUpdates;
    /**
     * Epoch milliseconds of the last settings-resolution request; starting at zero lets the first
     * failed settings check prompt at once, and later prompts wait until an hour (3600000 ms) has
     * passed.
     */
    private long                    mLastSettingsRequest             = 0l;
    /**
     * Epoch milliseconds of the last work-profile prompt for device location; zeroed when a
     * resolution starts, so the next throttled failure can show that prompt immediately.
     */
    private long                    mWorkProfileDeviceLocationRequest= 0l;
    /**
     * Set once a profile-owner resolution has been attempted; only then can a throttled failure
     * offer the device location settings dialog. Cleared in onCreate.
     */
    private boolean                 mWorkProfileLocationEnableAttempt;

    /**
     * Created lazily by the getters below and kept for the life of this instance, so showing a
     * module again reuses the same fragment object and its state.
     */
    private StatusFragment           mStatusFragment;
    private EnrollmentFragment       mEnrollmentFragment;
    private EulaFragment             mEulaFragment;
    private HelpFragment             mHelpFragment;
    private LaunchpadFragment        mLaunchpadFragment;
    private SettingsFragment         mSettingsFragment;
    private AboutFragment            mAboutFragment;
    private WebViewFragment          mWebViewFragment;

    // BroadcastReceiver to update status messages in the UI.
    private final BroadcastReceiver mStatusMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields no progress, an empty message and code 0, which onStatusUpdate
            // treats as no error.
            boolean showProgress = intent == null ? false : intent.getBooleanExtra(SyncIntentService.UPDATE_STATUS_SHOW_PROGRESS, false);
            String  statusMessage= intent == null ? ""    : intent.getStringExtra(SyncIntentService.UPDATE_STATUS_MESSAGE);
            int     statusCode   = intent == null ? 0     : intent.getIntExtra(SyncIntentService.UPDATE_STATUS_ERROR_CODE, 0);
            onStatusUpdate(showProgress, statusMessage, statusCode);
        }
    };

    // BroadcastReceiver to request the device resynchronize its configuration policy.
    private final BroadcastReceiver mResyncReceiver = new BroadcastReceiver() {
        // The received intent is passed on unchanged as work for the sync service;
        // JobIntentService expects one job id per service class, so every enqueue for that service
        // should use 999.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Asynchronously re-sync configuration.
            JobIntentService.enqueueWork(context, SyncIntentService.class, 999, intent);
        }
    };

    // BroadcastReceiver to enable/disable COSU mode.
    private final BroadcastReceiver mToggleCosuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra carries the desired enabled state, so it is inverted into a disable flag;
            // a missing extra reads as enabled and a null intent also gives false, so both ask the
            // subclass not to disable.
            boolean shouldDisableCosu = intent == null ? false : !intent.getBooleanExtra(COSU_STATE_ENABLED, true);
            toggleCOSUMode(shouldDisableCosu);
        }
    };

    // BroadcastReceiver to handle customization updates.
    private final BroadcastReceiver mCustomizationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reapplies branding to this activity's toolbar and footer, then to whichever of the
            // five cached fragments exist; the settings, about and web view fragments are not
            // refreshed here.
            customizeView();

            if(mStatusFragment != null) {
                mStatusFragment.customizeView();
            }

            if(mEnrollmentFragment != null) {
                mEnrollmentFragment.customizeView();
            }

            if(mEulaFragment != null) {
                mEulaFragment.customizeView();
            }

            if(mHelpFragment != null) {
                mHelpFragment.customizeView();
            }

            if(mLaunchpadFragment != null) {
                mLaunchpadFragment.customizeView();
            }
        }
    };

    /**
     * Asks an external app for its license id by launching an intent through the result launcher
     * below; if no activity handles that action, the stored id is removed so no stale value
     * remains.
     */
    private final BroadcastReceiver mGetVelocityIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent getVelocityIdIntent = new Intent("com.wavelink.velocity.intent.GET_LICENSE_INFO");
            try {
                mGetVelocityIdResultLauncher.launch(getVelocityIdIntent);
            } catch(android.content.ActivityNotFoundException noVelocity) {
                mLogger.error(noVelocity.getMessage());
                mLogger.info("The version of Velocity installed on the device does not support this action.");
                VelocityUtils.removeVelocityId();
            }
        }
    };

    /**
     * Registered in a field initializer because an ActivityResultLauncher must be registered
     * before the activity reaches STARTED. Only results with data are read: an ERROR_CODE of 0 (a
     * missing code reads as -1) stores LICENSE_ID under the id configuration name, any other code
     * removes the stored id, and a result without data changes nothing.
     */
    private final ActivityResultLauncher<Intent> mGetVelocityIdResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
        mLogger.debug(result.toString());
            int resultCode =  result.getResultCode();
            Intent data = result.getData();
            if (data != null) {
                final int errorCode = data.getIntExtra("ERROR_CODE", -1);
                if (errorCode == 0) {
                    final int version = data.getIntExtra("VERSION", 0);
                    final String licenseId = data.getStringExtra("LICENSE_ID");
                    mLogger.debug(String.format(Locale.US,"Received good response from Velocity [resultCode=%d, errorCode=%d, version=%d, licenseID=%s]", resultCode, errorCode, version, licenseId));
                    APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_VELOCITY_ID, licenseId);
                } else {
                    final String errorDescription = data.getStringExtra("ERROR_DESCRIPTION");
                    mLogger.debug(String.format(Locale.US,"Received error response from Velocity [errorCode=%d, errorDescription=%s]", errorCode, errorDescription == null ? "" : errorDescription));
                    VelocityUtils.removeVelocityId();
                }
            }
        }
    );

    /**
     * Navigation Drawer supporting the main module fragments
     * @param savedInstanceState Any previous instantiation of this activity
     */
    protected void createNavigationDrawer(Bundle savedInstanceState) {
        // Create the navigation drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);

        View header = mNavigationView.getHeaderView(0);
        if(header != null) {
            ((TextView) header.findViewById(R.id.text_version)).setText(String.format(getString(R.string.version),
                                                                                       RenvoroAgent.getAppVersion()));
            ((TextView) header.findViewById(R.id.text_copyright)).setText(getCopyrightMessage());
        }

        // Each tap highlights the item and closes the drawer before acting. Fragment items go
        // through showFragment without newInstance, so a fragment already added is only shown;
        // sync, unenroll, COSU and the external screens run their action directly.
        mNavigationView.setNavigationItemSelectedListener(
            menuItem -> {
                // set item as selected to persist highlight
                menuItem.setChecked(true);

                // close drawer when item is tapped
                mDrawerLayout.closeDrawers();

                // Update the UI based on the item selected
                int selectedItemId = menuItem.getItemId();

                if(selectedItemId == R.id.nav_status) {
                    showFragment(getStatusFragment(), false);
                } else if(selectedItemId == R.id.nav_launchpad) {
                    showFragment(getLaunchpadFragment(), false);
                } else if(selectedItemId == R.id.nav_sync) {
                    mLogger.info("Initiating Sync via user interaction");
                    SyncProcessor syncProcessor = new SyncProcessor();
                    // Starts a sync on demand by handing the processor a null message; this
                    // listener does not wait for or read a result.
                    syncProcessor.processMessage(null);
                } else if(selectedItemId == R.id.nav_unenroll) {
                    authenticateUnenrollment();
                } else if(selectedItemId == R.id.nav_provisioning) {
                    // Opens the provisioning screen with both transition animations set to 0, so
                    // it appears without an animation.
                    startActivity(new Intent(this, ProvisioningActivity.class));
                    overridePendingTransition(0,0);
                } else if(selectedItemId == R.id.nav_settings) {
                    showFragment(getSettingsFragment(), false);
                } else if(selectedItemId == R.id.nav_about) {
                    showFragment(getAboutFragment(), false);
                } else if(selectedItemId == R.id.nav_help) {
                    showFragment(getHelpFragment(), false);
                }else if(selectedItemId == R.id.nav_system_settings) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                } else if(selectedItemId == R.id.nav_toggle_cosu) {
                    authenticateCosuToggle();
               } else if(selectedItemId == R.id.nav_test) {
                   mLogger.info("Test option called");
               }

                // Returning true keeps the tapped item shown as selected, also for items that only
                // trigger an action.
                return true;
            });

    }

    /**
     * Set up the toolbar as the action bar
     * @param savedInstanceState Any previous instantiation of this activity
     */
    protected void createToolbar(Bundle savedInstanceState) {
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mToolbarTextView = (TextView) findViewById(R.id.main_toolbar_text);

        // The toolbar must be set as the support action bar before getSupportActionBar returns it;
        // the home-as-up slot then shows the menu icon instead of a back arrow.
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    protected void customizeView() {
        // The enforced customization policy is read once and used for both the toolbar logo and
        // the footer, so both reflect the same policy.
        EnforcedPolicy policy = APIFactory.getPropertyStore().getEnforcedCustomizationPolicy();
        if(mToolbar != null) {
            if(mToolbarTextView != null) {
                // Resets to the built-in banner first, so a policy without a brand image, or an
                // image that fails to decode, leaves the default logo rather than the previous
                // custom one.
                mToolbarTextView.setText("");
                mToolbarTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.banner,0,0,0);
                if (policy != null) {
                    String encodedImage = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_BRAND_IMAGE, "");
                    if(!Utilities.isNullOrEmpty(encodedImage)) {
                        try {
                            final byte[] bytes = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
                            Bitmap bitmapLogo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                            if(bitmapLogo != null) {
                                // Used only when the theme cannot resolve actionBarSize; the image
                                // is scaled to this bar height minus the toolbar's top and bottom
                                // title margins.
                                int barHeight = 100; // Just a reasonable default if this fails (it shouldn't)
                                TypedValue tv = new TypedValue();
                                // complexToDimensionPixelSize turns the resolved dimension into
                                // whole pixels for the current display metrics.
                                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                                    barHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                                            getResources().getDisplayMetrics());
                                }
                                int padding= mToolbar.getTitleMarginBottom() + mToolbar.getTitleMarginTop();

                                // Scaling keeps the aspect ratio: with a 168 px bar, title margins
                                // of 8 and 8, and a 600 by 304 px image, scale is (168 - 16) / 304
                                // = 0.5, giving a 300 by 152 px logo.
                                float scale = (float) (barHeight - padding) / bitmapLogo.getHeight();
                                mLogger.debug(String.format(Locale.US, "Scaling customized image by: %f", scale));
                                BitmapDrawable logo = new BitmapDrawable(getResources(),
                                        Bitmap.createScaledBitmap(bitmapLogo,
                                                (int)((float) bitmapLogo.getWidth() * scale),
                                                (int)((float) bitmapLogo.getHeight() * scale),
                                                true));

                                mToolbarTextView.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
                            } else {
                                mLogger.error("Unable to build customization icon");
                            }
                        } catch (Exception ex) {
                            mLogger.error("Unable to decode customization icon", ex);
                        }
                    }
                } else {
                    mLogger.info("No customization policy enforced");
                }
            } else {
                mLogger.error("Unable to find the toolbar icon to customize it");
            }
        } else {
            mLogger.error("Unable to find the toolbar to customize it");
        }

        // Footer text comes from three policy properties, each passed through custom-variable
        // substitution before display.
        if(mCustomFooterView != null) {
            if (policy != null) {
                String cfg1 = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_FOOTER_TEXT_1, "");
                String cfg2 = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_FOOTER_TEXT_2, "");
                String cfg3 = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_FOOTER_TEXT_3, "");

                ICustomVariables customVariables = CustomVariables.getCustomVariables();
                String footer1 = customVariables.substitute(cfg1);
                String footer2 = customVariables.substitute(cfg2);
                String footer3 = customVariables.substitute(cfg3);

                // Hidden when all three substituted lines are empty, so a policy that only sets
                // colors shows no footer.
                if (Utilities.isNullOrEmpty(footer1) &&
                        Utilities.isNullOrEmpty(footer2) &&
                        Utilities.isNullOrEmpty(footer3)) {
                    mCustomFooterView.setVisibility(View.GONE);
                } else {
                    mCustomFooterView.setVisibility(View.VISIBLE);
                    int bkgColor = Color.parseColor("#CCCCCC");
                    int txtColor = Color.parseColor("#141414");
                    String bkgString = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_BACKGROUND_COLOR, "#CCCCCC");
                    // Colors may arrive without the leading '#'; for example 'FF0000' becomes
                    // '#FF0000' before parsing. If parsing still fails, the background stays
                    // #CCCCCC.
                    if (!bkgString.startsWith("#")) { // treat value as a hex value
                        bkgString = "#" + bkgString;
                    }
                    try {
                        bkgColor = Color.parseColor(bkgString);
                    } catch(Exception ex) {
                        mLogger.error(String.format("Unable to parse the customization background color: %s", bkgString));
                    }

                    mCustomFooterView.setBackgroundColor(bkgColor);
                    String txtString = policy.getPropertyValue(CustomizationPolicyHandler.CUSTOMIZATION_FOOTER_TEXT_COLOR, "#000000");
                    if (!txtString.startsWith("#")) { // treat value as a hex value
                        txtString = "#" + txtString;
                    }
                    try {
                        // Only IllegalArgumentException is caught here; on failure the text falls
                        // back to #141414, while a missing property yields #000000 through the
                        // policy default.
                        txtColor = Color.parseColor(txtString);
                    } catch(IllegalArgumentException ex){
                        mLogger.error(String.format(Locale.US,"Unable to parse customization text color: %s", txtString));
                    }

                    if (mCustomFooter1 != null) {
                        mCustomFooter1.setText(footer1);
                        mCustomFooter1.setTextColor(txtColor);
                    }
                    if (mCustomFooter2 != null) {
                        mCustomFooter2.setText(footer2);
                        mCustomFooter2.setTextColor(txtColor);
                    }
                    if (mCustomFooter3 != null) {
                        mCustomFooter3.setText(footer3);
                        mCustomFooter3.setTextColor(txtColor);
                    }
                }
            } else {
                // With no enforced policy the footer is hidden and each line emptied, so none of
                // the earlier branding text stays in the views.
                mCustomFooterView.setVisibility(View.GONE);
                if (mCustomFooter1 != null) {
                    mCustomFooter1.setText("");
                }
                if (mCustomFooter2 != null) {
                    mCustomFooter2.setText("");
                }
                if (mCustomFooter3 != null) {
                    mCustomFooter3.setText("");
                }
            }
        } else {
            mLogger.error("Unable to find the custom footer to customize it");
        }
    }

    /**
     * Close the drawer if it is open, otherwise go back in the fragment back stack,
     * or close the activity when only one fragment remains.
     */
    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first, so back only closes it and leaves the current
        // fragment in place.
        if((mDrawerLayout != null) && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Every replace in showFragment is added to the back stack, so even the first fragment
            // has an entry; popping that last one would leave an empty container, so the activity
            // finishes instead.
            if(getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                finish();
            }

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        mLogger.info(String.format(Locale.US,"onCreate() called - savedInstanceState=%s", savedInstanceState));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Create DevicePolicyManger and a shared date format.
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Rebuilt with the current default locale, replacing the formatter made when the class
        // loaded.
        mSyncTimeFormatter   = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

        // View model for UI elements
        ViewModelFactory factory = new ViewModelFactory(RenvoroAgent.getInstance());
        // The view model comes from this activity's provider, so it survives configuration
        // changes, yet startWork is called on every onCreate.
        new ViewModelProvider(this, factory).get(DefaultViewModel.class)
                                            .startWork();

        // Create components
        createToolbar(savedInstanceState);
        createNavigationDrawer(savedInstanceState);

        // Add the status text as a footer
        mStatusText     = (TextView) findViewById(R.id.footer_status);
        mStatusProgress = (ProgressBar) findViewById(R.id.footer_progress);
        mStatusProgress.setVisibility(View.GONE);

        mCustomFooterView = findViewById(R.id.custom_footer);
        mCustomFooter1 = findViewById(R.id.custom_footer_text_1);
        mCustomFooter2 = findViewById(R.id.custom_footer_text_2);
        mCustomFooter3 = findViewById(R.id.custom_footer_text_3);

        // Must follow the view lookups above, since customizeView skips and only logs any toolbar
        // or footer view that is still null.
        customizeView();

        // Location updates
        mRequestingLocationUpdates = true;
        // Balanced-power updates at most once a minute and normally every five minutes (300000
        // ms). The request must exist before buildLocationSettingsRequest adds it to the settings
        // check, and the callback must exist before startLocationUpdates runs in onResume.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setFastestInterval(60 * 1000);                              // 1 minute
        mLocationRequest.setInterval(5 * 60 * 1000);                                 // 5 Minutes
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(RenvoroAgent.getAppContext());
        mSettingsClient= LocationServices.getSettingsClient(this);
        createLocationCallback();
        buildLocationSettingsRequest();
        mWorkProfileLocationEnableAttempt = false;
        // Seeds the stored location from the last known fix right away instead of waiting for the
        // first periodic update; it does nothing without location permission.
        getLocation();
    }

    @Override
    public void onDestroy() {
        // A message dialog shown over this activity goes with its window, so the next activity
        // can show the queued messages.
        if (mMessageDialog != null && mMessageDialog.getOwnerActivity() == this) {
            mMessageDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Receivers, the preference listener and location updates are removed in onPause and
        // added back in onResume. Only the foreground instance reacts to status, resync,
        // kiosk-mode, customization and license-id broadcasts.
        registerBroadcastReceivers(false);
        // Updates are removed on every pause and requested again in onResume only while
        // mRequestingLocationUpdates is true and permission is held.
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        super.onPause();
    }

    /**
     * Adds or removes, as one group, the shared-preference listener and the five local receivers,
     * so calls must pair: true in onResume, false in onPause. All receivers use the application
     * context's LocalBroadcastManager, so only broadcasts sent within this process reach them.
     */
    private void registerBroadcastReceivers(boolean enable) {
        if (enable) {
            RenvoroAgent.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        } else {
            RenvoroAgent.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        // Receiver for status messages for the footer
        if (enable) {
            IntentFilter statusFilter = new IntentFilter(SyncIntentService.UPDATE_STATUS);
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).registerReceiver(mStatusMessageReceiver, statusFilter);
        } else {
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).unregisterReceiver(mStatusMessageReceiver);
        }

        // Receiver for configuration policy resync event.
        if (enable) {
            IntentFilter resyncFilter = new IntentFilter(SyncIntentService.ACTION_RESYNC);
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).registerReceiver(mResyncReceiver, resyncFilter);
        } else {
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).unregisterReceiver(mResyncReceiver);
        }

        // Receiver for toggling COSU.
        if (enable) {
            IntentFilter toggleCosuFilter = new IntentFilter(ACTION_TOGGLE_COSU);
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).registerReceiver(mToggleCosuReceiver, toggleCosuFilter);
        } else {
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).unregisterReceiver(mToggleCosuReceiver);
        }

        // Receiver for customization changes.
        if(enable) {
            IntentFilter customizationFilter = new IntentFilter(ACTION_CUSTOMIZATION_CHANGED);
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).registerReceiver(mCustomizationReceiver, customizationFilter);
        } else {
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).unregisterReceiver(mCustomizationReceiver);
        }

        // Receiver for requests to obtain the Velocity license id.
        if(enable) {
            IntentFilter getVelocityIdFilter = new IntentFilter(ACTION_GET_VELOCITY_ID);
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).registerReceiver(mGetVelocityIdReceiver, getVelocityIdFilter);
        } else {
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).unregisterReceiver(mGetVelocityIdReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTitle("");
        // Stale-spinner check: with mLastProgress still 0 or more than 300000 ms (five minutes)
        // old, a visible progress bar is hidden; a recent in-progress update keeps it.
        if(((System.currentTimeMillis() - mLastProgress) > (5 * 60000)) &&
           (mStatusProgress.getVisibility() == View.VISIBLE)) {
            mStatusProgress.setVisibility(View.GONE);
        }

        if (mRequestingLocationUpdates && PermissionsHelper.checkLocationPermission(this)) {
            startLocationUpdates();
        }

        // Receivers and the preference listener are restored before the queued-message check, so a
        // message added while paused is shown by showNextMessage below and later ones arrive
        // through the listener.
        registerBroadcastReceivers(true);


        // Check if we have a message waiting and display a modal popup
        showNextMessage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.info(String.format(Locale.US, "onActivityResult( %d, %d, %s )", requestCode, resultCode, data == null ? "" : data.toString()));
        super.onActivityResult(requestCode, resultCode, data);

        // Only the three codes below are handled; any other result is just logged and forwarded to
        // the superclass.
        switch(requestCode) {
            case ACTIVITY_RESULT_INSTALL_SERVER_CERTIFICATE:
                if(resultCode != Activity.RESULT_OK) {
                    mLogger.error("Failed to install the server certificate for unknown reason!");
                    // A failed certificate install clears the automatic-enrollment configuration
                    // and posts a status with error code 6, which onStatusUpdate turns into text
                    // through getErrorMessageResource.
                    APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_AUTOMATIC, "");
                    onStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.enrollment_failed), 6);
                }
                break;

            case REQUEST_PROVISION_DEVICE_OWNER:
                if (resultCode == Activity.RESULT_OK) {
                    // Exit the app
                    mLogger.info("Device Provisioning succeeded");
                    // Closes this activity once device-owner provisioning reports RESULT_OK; a
                    // failure or cancel is only logged.
                    finish();
                } else {
                    // Problem with setup, check the logs.
                    mLogger.error("Device Provisioning failed or was canceled");
                }
                break;
            case REQUEST_CHECK_LOCATION_SETTINGS:
                if(resultCode == Activity.RESULT_OK) {
                    mLogger.info("User agreed to make required location settings changes.");
                    // The user accepted the resolution, so updates are re-enabled and requested,
                    // and the last known fix is read at once.
                    mRequestingLocationUpdates = true;
                    startLocationUpdates();
                    getLocation();
                } else if(resultCode == Activity.RESULT_CANCELED) {
                    mLogger.info("User chose not to make required location settings changes.");
                    // Declining stops onResume from restarting updates until permission or
                    // settings are granted again; any other result code leaves the flag unchanged.
                    mRequestingLocationUpdates = false;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_actionbar, menu);
        return true;
    }

    /**
     * Hide the soft keyboard to allow the user to navigate using the new controls.
     * @param parentActivity The activity running the soft keyboard
     */
    public static void hideKeyboard(AbstractCoreActivity parentActivity) {
        // Hides the soft keyboard using the window token of the focused view.
        InputMethodManager inputManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = parentActivity.getCurrentFocus();
        if(v == null) {
            // With no focused view, a new View stands in so the call still has a view to read a
            // token from; the flag 0 asks for no special hide behavior.
            v = new View(parentActivity);
        }

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        StringBuilder sb;
        switch (requestCode) {
            // Each requestCode case returns or ends on its own. An empty grant array means the
            // request was cancelled, and nothing is logged or shown.
            case RenvoroAgent.PERMISSIONS_REQUEST_ALL_OPTIONAL:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    sb = new StringBuilder("User granted permissions result: \n");
                    for(int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        sb.append("\t").append(permission).append(" = ")
                                .append((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "GRANTED" : grantResults[i])
                                .append("\n");

                        // If the user denied and a rationale should be shown, explain what they are giving.
                        if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // Among optional permissions only a denied network-state permission
                            // gets an explanation dialog, and only when the platform says a
                            // rationale should be shown.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                                // Explain why the app needs this permission and let
                                // the user decide with a dialog.
                                if (android.Manifest.permission.ACCESS_NETWORK_STATE.equals(permission)) { // API Reason
                                    Utilities.showPermissionRequestDialog(this, R.string.permissions_network_reason, null);
                                }
                            }
                        }
                    }

                    mLogger.info(sb.toString());
                }
                return;
            }
            case RenvoroAgent.PERMISSIONS_REQUEST_ALL_REQUIRED:{
                // If request is cancelled, the result arrays are empty.
                boolean showRationale = false;
                // Unlike the optional case, any required permission denied with a rationale sets
                // one flag, so at most one explanation dialog appears after the loop.
                if (grantResults.length > 0) {
                    sb = new StringBuilder("User granted permissions result: \n");
                    for(int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        sb.append("\t").append(permission).append(" = ")
                            .append((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "GRANTED" : grantResults[i])
                          .append("\n");

                        // If the user denied and a rationale should be shown, explain what they are giving.
                        if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                                // Explain why the app needs this permission and let
                                // the user decide with a dialog.
                                showRationale = true;
                            }
                        }
                    }

                    mLogger.info(sb.toString());
                }

                if(showRationale) {
                    // API Reason
                    Utilities.showPermissionRequestDialog(this, R.string.permissions_mdm_reason, null);
                }
                return;
            }

            case RenvoroAgent.PERMISSIONS_REQUEST_LOCATION:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    sb = new StringBuilder("User granted permissions result: \n");
                    // Starts true and turns false on the first grant. Each denial clears
                    // mRequestingLocationUpdates, but a single grant, such as coarse granted and
                    // fine denied, re-enables updates below.
                    boolean allCancelled = true;
                    for(int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        sb.append("\t").append(permission).append(" = ")
                            .append((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "GRANTED" : grantResults[i])
                            .append("\n");

                        if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            mRequestingLocationUpdates = false;
                        } else {
                            allCancelled = false;
                        }
                    }

                    mLogger.info(sb.toString());
                    // Any grant restarts both the last-known read and periodic updates right away
                    // rather than waiting for the next onResume.
                    if(!allCancelled) {
                        mRequestingLocationUpdates = true;
                        getLocation();
                        startLocationUpdates();
                    }
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Also fires for the write made by onStatusUpdate in this same activity, which just sets
        // the footer to the text it already shows.
        if(RenvoroAgent.KEY_LAST_SYNC_STATUS.equals(key)) {
            mStatusText.setText(sharedPreferences.getString(RenvoroAgent.KEY_LAST_SYNC_STATUS, ""));
        } else if(RenvoroAgent.KEY_MESSAGE_LIST.equals(key)) {
            // We should check for a message to display.
            showNextMessage();
        }
    }

    private void showNextMessage() {
        // While a dialog is showing, further messages wait until its OK button calls this method
        // again. The preference write below triggers onSharedPreferenceChanged, which calls back
        // here and stops at this check.
        if(mMessageDialog != null && mMessageDialog.isShowing()) {
            mLogger.debug("Not showing message dialog, already showing");
            return;
        }

        SharedPreferences prefs = RenvoroAgent.getSharedPreferences();
        String messageJson = prefs.getString(RenvoroAgent.KEY_MESSAGE_LIST, "");

        if(!Utilities.isNullOrEmpty(messageJson)) {
            // Convert the saved message back into a list of strings.
            Gson gson = new Gson();
            // The queue is a JSON array of strings stored under the message-list key; an empty
            // string marks no pending messages.
            List<String> msg = gson.fromJson(messageJson, new TypeToken<List<String>>(){}.getType());

            String currentMessage = msg.remove(0);
            String title = RenvoroAgent.getAppContext().getString(R.string.message_title);
            // The first ';' splits an entry into title and body: 'Update;Reboot tonight; save
            // work' gives title 'Update' and body 'Reboot tonight; save work'. Without ';' the
            // default message title is used.
            if(currentMessage.contains(";")) {
                final String[] messageParts = currentMessage.split(";", 2);
                title          = messageParts[0];
                currentMessage = messageParts[1];
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                   .setMessage(currentMessage)
                   .setPositiveButton(RenvoroAgent.getAppContext().getString(R.string.ok),
                                      (dialog, id) -> {
                                          dialog.dismiss();
                                          showNextMessage();
                                      });
            // The dialog is tied to this activity so onDestroy can tell whether it is the one to
            // dismiss it.
            mMessageDialog = builder.create();
            mMessageDialog.setOwnerActivity(this);
            mMessageDialog.show();

            SharedPreferences.Editor editor = RenvoroAgent.getSharedPreferences().edit();
            // The shown message is already removed, so it is not offered again even if the dialog
            // closes another way; an emptied list is stored as an empty string rather than '[]'.
            if(msg.isEmpty()) {
                editor.putString(RenvoroAgent.KEY_MESSAGE_LIST, "");
            } else {
                editor.putString(RenvoroAgent.KEY_MESSAGE_LIST, gson.toJson(msg));
            }
            editor.apply();
        }
   }

    @Override
    public void onStatusUpdate(boolean inProgress, String message, Integer errorCode) {
        // Records the time used by the stale-spinner check in onResume.
        mLastProgress = System.currentTimeMillis();

        mStatusProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);

        String genericMessage = "";
        // A null or zero code means no error and adds no generic text; any other code is mapped
        // through getErrorMessageResource.
        if((errorCode != null) && !errorCode.equals(0)) {
            genericMessage = RenvoroAgent.getAppContext().getString(getErrorMessageResource(errorCode));
        }

        // A %d in the mapped string receives the numeric code in the device locale, so a resource
        // 'Error %d' with code 12 becomes 'Error 12'.
        if(genericMessage.contains("%d")) {
            genericMessage = String.format(LocaleUtils.getDeviceLocale(), genericMessage, errorCode);
        }

        // Builds '[time] message - generic'. For example, message 'Sync failed' with generic
        // 'Server busy' gives '[time] Sync failed - Server busy'; with an empty message the
        // generic text follows the timestamp and its space directly.
        StringBuilder sb = new StringBuilder("[" + mSyncTimeFormatter.format(new Date()) + "]");
        sb.append(" ");
        sb.append(message);
        if (!Utilities.isNullOrEmpty(message) && !Utilities.isNullOrEmpty(genericMessage)) {
            sb.append(" - ");
            sb.append(genericMessage);
        } else if(!Utilities.isNullOrEmpty(genericMessage)) {
            sb.append(genericMessage);
        }

        genericMessage = sb.toString();
        mStatusText.setText(genericMessage);
        // Saved as the last sync status; any instance that is resumed copies it into its footer
        // through its preference listener.
        SharedPreferences.Editor editor = RenvoroAgent.getSharedPreferences().edit();
        editor.putString(RenvoroAgent.KEY_LAST_SYNC_STATUS, genericMessage);
        editor.apply();

        // Two codes trigger follow-up actions after the text is shown: an untrusted server
        // certificate starts certificate installation with a sync-failed message, and a missing
        // Play sign-in opens Google Play sign-in.
        if(errorCode != null) {
            if (errorCode.equals(AbstractNetworkResponse.RESULT_ERROR_UNTRUSTED_SERVER_CERTIFICATE)) {
                installServerCertificate(RenvoroAgent.getAppContext().getString(R.string.status_sync_failed));
            } else if (errorCode.equals(AbstractNetworkResponse.RESULT_ERROR_EMM_NO_PLAY_SIGNIN)) {
                GoogleUtilities.launchGooglePlaySignin(this);
            }
        }
    }

    /**
     * Show the specified fragment.
     * @param fragment the fragment to show
     * @param newInstance pop any back stack entries of this fragment before showing it.
     */
    protected void showFragment(Fragment fragment, boolean newInstance) {
        if(fragment != null) {
            if (newInstance) {
                try {
                    // With newInstance, back-stack entries named after the fragment's tag are
                    // popped inclusively first; an IllegalStateException from the fragment manager
                    // is ignored and showing continues.
                    getSupportFragmentManager().popBackStackImmediate(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (IllegalStateException ex) {
                    // Nothing to remove, we can continue.
                }
            }

            // Check to see if we already added, if so, we can call show, otherwise, we need to create the fragment object.
            if(fragment.isAdded()) {
                // A fragment already added is only made visible, with no new back-stack entry;
                // commitAllowingStateLoss lets this run after state is saved, at the cost of the
                // change being lost if the activity is restored.
                getSupportFragmentManager()
                    .beginTransaction()
                    .show(fragment)
                    .commitAllowingStateLoss();
            } else {
                // Otherwise it replaces whatever the container holds and is pushed on the back
                // stack, which onBackPressed relies on when counting entries.
                getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, fragment.getTag())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Get the status fragment and create it if it doesn't exist
     * @return StatusFragment the status fragment
     */
    protected StatusFragment getStatusFragment() {
        // Each getter below follows the same lazy pattern: the first call creates the fragment
        // through newInstance and later calls return the cached object, which stays null until
        // then, as the customization receiver checks.
        if (mStatusFragment == null) {
            mStatusFragment = StatusFragment.newInstance();
        }
        return mStatusFragment;
    }

    /**
     * Get the enrollment fragment and create it if it doesn't exist
     * @return EnrollmentFragment the enrollment fragment
     */
    protected EnrollmentFragment getEnrollmentFragment() {
        if (mEnrollmentFragment == null) {
            mEnrollmentFragment = EnrollmentFragment.newInstance();
        }
        return mEnrollmentFragment;
    }

    /**
     * Get the eula fragment and create it if it doesn't exist
     * @return EulaFragment the eula fragment
     */
    protected EulaFragment getEulaFragment() {
        if (mEulaFragment == null) {
            mEulaFragment = EulaFragment.newInstance();
        }
        return mEulaFragment;
    }

    /**
     * Get the help fragment and create it if it doesn't exist
     * @return HelpFragment the help fragment
     */
    protected HelpFragment getHelpFragment() {
        if (mHelpFragment == null) {
            mHelpFragment = HelpFragment.newInstance();
        }
        return mHelpFragment;
    }

    /**
     * Get the launchpad fragment and create it if it doesn't exist
     * @return LaunchpadFragment the launchpad fragment
     */
    protected LaunchpadFragment getLaunchpadFragment() {
        if (mLaunchpadFragment == null) {
            mLaunchpadFragment = LaunchpadFragment.newInstance();
        }
        return mLaunchpadFragment;
    }

    /**
     * Get the settings fragment and create it if it doesn't exist
     * @return SettingsFragment the settings fragment
     */
    protected SettingsFragment getSettingsFragment() {
        if (mSettingsFragment == null) {
            mSettingsFragment = SettingsFragment.newInstance();
        }
        return mSettingsFragment;
    }

    /**
     * Get the about fragment and create it if it doesn't exist
     * @return AboutFragment the about fragment
     */
    protected AboutFragment getAboutFragment() {
        if (mAboutFragment == null) {
            mAboutFragment = AboutFragment.newInstance();
        }
        return mAboutFragment;
    }

    /**
     * Get the webview fragment and create it if it doesn't exist
     * @return WebViewFragment the WebView fragment
     */
    protected WebViewFragment getWebViewFragment() {
        if (mWebViewFragment == null) {
            mWebViewFragment = WebViewFragment.newInstance();
        }
        return mWebViewFragment;
    }

    /**
     * @return The copyright message from values/strings.xml
     */
    protected String getCopyrightMessage() {
        String copyright = getString(R.string.copyright_renvoro);
        // Fills a %d placeholder with the current calendar year in the device locale; a string
        // without one is returned unchanged.
        if (copyright.contains("%d")) {
            copyright = String.format(LocaleUtils.getDeviceLocale(),
                                      copyright,
                                      Calendar.getInstance().get(Calendar.YEAR));
        }
        return copyright;
    }

    /**
     * Get the DevicePolicyManager, creating it if needed.
     */
    protected DevicePolicyManager getDevicePolicyManager() {
        // Covers calls made before onCreate has set the field.
        if(mDevicePolicyManager == null) {
            mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        return mDevicePolicyManager;
    }

    /**
     * Implemented by each subclass; true means turn COSU off, as the toggle receiver passes when
     * COSU_STATE_ENABLED is false.
     */
    abstract void toggleCOSUMode(boolean disableCOSU);

    /**
     * Start the installation of the server certificate, alerting the user with the given message.
     * @param message the message to display to the user
     */
    public void installServerCertificate(String message) {
        CertificateHelper.installServerCertificate(this, this, message);
    }

    /**
     * Close this activity and start the SetupManagementActivity.
     */
    protected void showSetupProfile() {
        // finish only marks this activity to close, so the following startActivity still launches
        // the setup screen from it.
        final Intent intent = new Intent(this, SetupManagementActivity.class);
        finish();
        startActivity(intent);
    }

    protected void authenticateUnenrollment() {
        // Present a prompt for the admin password to authorize an override of enforced policy.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both admin prompts use the same password layout; the dialog's OK button closes it even
        // when the password is wrong, and a wrong password is only logged.
        View container = View.inflate(this, R.layout.override_password_prompt, null);
        final EditText passText = container.findViewById(R.id.password);

        builder.setView(container)
               .setPositiveButton(R.string.ok,
                                  (dialog, id) -> {
               // Obtain the password.
               String pass = passText.getText().toString();
               // Surrounding whitespace is trimmed before checking, so ' abc ' and 'abc' are
               // treated alike.
               pass = pass.trim();

               // On success the footer is updated with a null code, so no error text is added and
               // no certificate or sign-in follow-up runs; the report task receives the device id
               // and the stored token.
               if(RestrictionsPolicyHandler.authenticateAdminOverridePassword(pass)) {
                   runOnUiThread(() -> {
                       mLogger.info("Un-enrolling via user interaction");
                       // Allow the override.
                       onStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.enrollment_manually_unenrolled), null);

                       // User un-enrolls the device.
                       String[] parameters = new String[] { DeviceAPI.getDeviceId(),
                               APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_TOKEN)
                       };
                       // The task un-enrolls once the report is sent, as the report needs the server address.
                       new ReportUnenrollmentTask().execute(parameters);

                       // Tells the implementing subclass, through the fragment-interaction
                       // callback, that the user unenrolled, right after the report task is
                       // launched.
                       onFragmentInteraction(new String[] {AbstractFragment.FRAGMENT_INTERACTION_VALUE_USER_UNENROLLED});
                   });
               } else {
                   mLogger.debug("Invalid admin override password");
               }
                                  })
               .setNegativeButton(R.string.cancel,
                                  (dialog, id) -> dialog.cancel())
               .setTitle(getString(R.string.admin_override_dialog_title));
        builder.show();
    }

    protected void authenticateCosuToggle() {
        // When lock task is temporarily off, turning COSU back on needs no password; turning it
        // off asks for the admin override password first. Both paths act only through the
        // ACTION_TOGGLE_COSU broadcast, which reaches the toggle receiver of a resumed instance.
        if(RenvoroAgent.getInstance().isLockTaskTemporarilyDisabled()) {
            mLogger.info("Enabling COSU via user interaction");
            Intent cosuIntent = new Intent(ACTION_TOGGLE_COSU);
            cosuIntent.putExtra(COSU_STATE_ENABLED, true);
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(cosuIntent);
        } else {
            // Present a prompt for the admin password to authorize a setting change.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View container = View.inflate(this, R.layout.override_password_prompt, null);
            final EditText passText = container.findViewById(R.id.password);

            builder.setView(container)
                   .setPositiveButton(R.string.ok,
                                      (dialog, id) -> {
                      // Obtain the password.
                      String pass = passText.getText().toString();
                      pass = pass.trim();

                      if (RestrictionsPolicyHandler.authenticateAdminOverridePassword(pass)) {
                          runOnUiThread(() -> {
                              mLogger.info("Disabling COSU via user interaction");
                              Intent cosuIntent = new Intent(ACTION_TOGGLE_COSU);
                              cosuIntent.putExtra(COSU_STATE_ENABLED, false);
                              LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(cosuIntent);
                          });
                      } else {
                          mLogger.debug("Invalid admin override password for authenticateCosuToggle()");
                      }
                                      })
                   .setNegativeButton(R.string.cancel,
                                      (dialog, id) -> dialog.cancel())
                   .setTitle(getString(R.string.admin_override_dialog_title));
            builder.show();
        }
    }

    /**
     * Create the callback that receives location updates.
     */
    private void createLocationCallback() {
        // Each update batch is reduced to its most recent fix; a null result is logged and
        // skipped.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if(locationResult == null) {
                    mLogger.debug("Received NULL LocationResult");
                } else {
                    updateLocation(locationResult.getLastLocation());
                }
            }
        };
    }

    /**
     * Requesting location updates
     */
    private void startLocationUpdates() {
        // Updates are requested only after the settings check succeeds; on failure the status code
        // chooses between a throttled resolution prompt, a toast when settings cannot be changed,
        // and nothing for any other code.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                       .addOnSuccessListener(this,
                                             locationSettingsResponse -> {
                       mLogger.info("All location settings are satisfied.");
                       try {
                           mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                                                                               mLocationCallback,
                                                                               null);
                       } catch(SecurityException ex) {
                           mLogger.error(ex);
                       }
                                             })
                       .addOnFailureListener(this,
                                             e -> {
                       int statusCode = ((ApiException) e).getStatusCode();
                       switch (statusCode) {
                           case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                               mLogger.info("Location settings are not satisfied. Attempting to upgrade location settings ");

                                // Throttled path: within an hour of the last resolution request no
                                // new system prompt starts. A profile owner that already tried a
                                // resolution may get a dialog offering device location settings,
                                // limited to once an hour; with a resolution at minute 0, a
                                // failure at minute 20 shows it (its timestamp was zeroed) and one
                                // at minute 40 does not.
                                if(System.currentTimeMillis() - mLastSettingsRequest < 3600000l) { // Once every hour
                                    String nextValidTime = PermissionsHelper._simpleDateFormat.format(new Date(mLastSettingsRequest + 3600000l));
                                    mLogger.info(String.format(Locale.US,"Not requesting location setting upgrade, next valid check time: %s",
                                            nextValidTime));

                                    if(ProvisioningState.isProfileOwner(RenvoroAgent.getAppContext())) {
                                        if(mWorkProfileLocationEnableAttempt &&
                                            (System.currentTimeMillis() - mWorkProfileDeviceLocationRequest >= 3600000l)) { // Once every hour
                                            mLogger.info("Attempting to upgrade device location settings for the work profile");
                                            mWorkProfileDeviceLocationRequest = System.currentTimeMillis();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                            builder.setTitle(getString(R.string.location_po_needs_device_title))
                                                   .setMessage(R.string.location_po_needs_device_desc)
                                                   .setPositiveButton(R.string.ok,
                                                                      (dialog, id) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                                                   .setNegativeButton(R.string.no,
                                                                      (dialog, id) -> mRequestingLocationUpdates = false);
                                                    builder.show();
                                        }
                                    }
                                } else {
                                    mLogger.info("Attempting to upgrade location settings ");
                                    if(ProvisioningState.isProfileOwner(RenvoroAgent.getAppContext())) {
                                        // If we had an issue, don't ignore.
                                        mWorkProfileLocationEnableAttempt = true;
                                        // Zeroing the timestamp lets the device-settings dialog
                                        // appear on the very next throttled failure instead of
                                        // waiting an hour.
                                        mWorkProfileDeviceLocationRequest = 0l; // force the message
                                    }

                                    try {
                                        // The time is recorded before the resolution starts, so
                                        // even a failed launch counts against the hourly limit;
                                        // the outcome returns through onActivityResult with
                                        // REQUEST_CHECK_LOCATION_SETTINGS.
                                        mLastSettingsRequest = System.currentTimeMillis();
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(this, REQUEST_CHECK_LOCATION_SETTINGS);
                                    } catch(IntentSender.SendIntentException ie) {
                                        mLogger.debug("PendingIntent unable to execute request to upgrade location settings");
                                    }
                                }
                               break;
                           // Settings cannot be changed from this app, so the user gets a long
                           // toast each time the check fails this way.
                           case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                               String errorMessage = getString(R.string.location_settings_needed);
                               mLogger.error(errorMessage);
                               Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                               break;
                            default:
                                 break;
                       }
                                             });
    }

    /**
     * Fetch the last known location if the location permission is granted.
     */
    private void getLocation() {
        // Reads the last known fix only when permission is held; the task may deliver null, which
        // is logged as an error rather than stored.
        if(PermissionsHelper.checkLocationPermission(this)) {
            try {
                mFusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(this, location -> {
                            if (location == null) {
                                mLogger.error("getLocation() result is NULL");
                            } else {
                                updateLocation(location);
                            }
                        })
                        .addOnFailureListener(e -> mLogger.debug(e.getMessage()));
            } catch(SecurityException ex) {
                mLogger.error(ex);
            }
        }
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(false); // do not always show the location settings dialog
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Helper method to update the current location.
     * @param currentLocation The current location that may (or may not) be null
     */
    private void updateLocation(Location currentLocation) {
        if (currentLocation != null) {
            // The first fix is kept as given; later fixes are copied into that same Location with
            // set, so mLastLocation stays one object.
            if (mLastLocation == null) {
                mLastLocation = currentLocation;
            } else {
                mLastLocation.set(currentLocation);
            }
            String locationStatus = formatLocation(currentLocation);
            mLogger.info(String.format("Updating location to: %s", locationStatus));
            // The formatted fix is stored as the GPS configuration value in the property store.
            APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_GPS, locationStatus);
        } else {
            mLogger.debug("Unable to update location data, location is NULL");
        }
    }

    public static String formatLocation(Location location) {
        // Produces 'time,latitude,longitude,speed,bearing,altitude' with Locale.US so decimals use
        // '.', and %f prints six places: latitude 51.5, longitude -0.12, speed 0, bearing 90,
        // altitude 35 give '<millis>,51.500000,-0.120000,0.000000,90.000000,35.000000'. A null
        // location gives zeros for all but the time, which is when formatting ran, not when the
        // fix was taken.
        return String.format(Locale.US, "%d,%f,%f,%f,%f,%f",
                System.currentTimeMillis(),
                ((location == null) ? 0 : location.getLatitude()),
                ((location == null) ? 0 : location.getLongitude()),
                ((location == null) ? 0 : location.getSpeed()),
                ((location == null) ? 0 : location.getBearing()),
                ((location == null) ? 0 : location.getAltitude()));
    }

    /**
     * There are many errors that can occur from attempting to sync up configuration policy.
     * @param errorCode The error code returned
     * @return the message string resource identifier
     */
    static protected int getErrorMessageResource(int errorCode) {
        int result;
        // Several codes share one message, and any code without a case falls to the unknown-error
        // string, so every code yields some text.
        switch(errorCode) {
            // EMM Errors
            case AbstractNetworkResponse.RESULT_ERROR_EMM_OTHER:
            case AbstractNetworkResponse.RESULT_ERROR_EMM_EXCEPTION:
                result = R.string.enrollment_error_emm_other;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_AUTHENTICATION_FAILED:
                result = R.string.enrollment_error_emm_token;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_NO_GOOGLE_ACCOUNT:
                result = R.string.enrollment_error_emm_no_google_account;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_NO_PLAY_SIGNIN:
                result = R.string.enrollment_error_emm_no_play_signin;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_SERVICES_OTHER:
                result = R.string.enrollment_error_emm_play_services_other;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_SERVICES_OUTDATED:
                result = R.string.enrollment_error_emm_play_services_out_of_date;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_SERVICES_NOT_FOUND:
                result = R.string.enrollment_error_emm_no_play_services;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_STORE_OTHER:
                result = R.string.enrollment_error_emm_play_store_other;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_STORE_OUTDATED:
            case -1019:
                result = R.string.enrollment_error_emm_play_store_out_of_date;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_STORE_NOT_FOUND:
                result = R.string.enrollment_error_emm_no_play_store;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_UNDEFINED:
            case AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_PRECONDITION:
            case AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_EXCEPTION:
            case AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_TOKEN_EMPTY:
                result = R.string.enrollment_error_emm_account;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_EMM_USER_ERROR:
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_EMM_TOKEN_MISSING:
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_EMM_ACCOUNT_BAD:
                result = R.string.enrollment_error_emm_enterprise_config;
                break;

            // Common Errors
            case AbstractNetworkResponse.RESULT_ERROR_SERVER_NOT_FOUND:
                result = R.string.eula_download_error_no_server;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_MISSING_FOLDER:
                result = R.string.enrollment_error_missing_folder;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_DENIED:
                result = R.string.enrollment_error_denied;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMM_WAIT_FOR_ANDROID_ID:
                result = R.string.status_sync_failed_androidid;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_UNTRUSTED_SERVER_CERTIFICATE:
                result = R.string.server_cert_untrusted;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_EMPTY:
            case AbstractNetworkResponse.RESULT_ERROR_EMPTY_RESPONSE:
            case AbstractNetworkResponse.RESULT_ERROR_SERVER_INTERNAL:
                result = R.string.enrollment_error_missing_response;
                break;
            case AbstractNetworkResponse.RESULT_NO_LICENSE:
                result = R.string.enrollment_error_license;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_BAD_AUTH:
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_BAD_ID:
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_BAD_PASSWORD:
            case AbstractNetworkResponse.RESULT_AUTHENTICATION_INVALID:
                result = R.string.enrollment_error_authentication;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_SERVER_BUSY:
                result = R.string.enrollment_error_server_busy;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_SERVER_CERTIFICATE_NOT_TRUSTED:
                result = R.string.enrollment_error_server_cert_rejected;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_SERVER_CERTIFICATE_NOT_INSTALLED:
                result = R.string.enrollment_error_server_cert_failure;
                break;
            case AbstractNetworkResponse.RESULT_ERROR_ENROLL_NOT_AFE:
            case AbstractNetworkResponse.RESULT_ERROR_UNSUPPORTED_NOTIFICATION:
                result = R.string.enrollment_error_invalid_rule;
                break;
            default:
                result = R.string.enrollment_error_unknown;
                break;
        }

        return result;
    }

}
