/*
 * Lets the user type or scan enrollment credentials, checks them against a server, and then starts
 * Android managed-profile provisioning with them. The scan button launches a ZXing QR scan, and
 * onActivityResult passes its JSON text to setEditFields, which fills the three edit fields. The
 * setup button runs continueProfileSetup, which trims the inputs, saves them in the mValidated
 * fields and starts AuthenticateEnrollmentTask. The task's callback then starts
 * provisionManagedProfile, shows an error, or asks the host activity to install a server
 * certificate. Both buttons stay disabled while the task runs, and the mValidated fields must be
 * set before provisionManagedProfile reads them.
 */
package com.renvoro.enterprise.fragments;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.drawable.DiagonalDrawable;
import com.renvoro.enterprise.fragments.AbstractFragment.OnFragmentInteractionListener;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.tasks.AuthenticateEnrollmentTask;
import com.renvoro.enterprise.utils.LocaleUtils;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

/**
 * Setup profile screen fragment.
 *
 */
public class SetupProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the provisioning activity. onActivityResult acts only on results that ZXing
     * recognises as scans.
     */
    public static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;

    private static final Logger mLogger = Logger.getLogger(SetupProfileFragment.class);

    private EditText mEditEnrollmentId;
    private EditText mEditPassword;
    private EditText mEditServer;
    private Button mButtonSetup;
    private Button mButtonScan;

    /**
     * When non-empty, onResume copies these values into the matching edit fields.
     */
    private String mScannedEnrollmentId = null;
    private String mScannedPassword = null;
    private String mScannedServer = null;

    /**
     * Set by validateCredentials. They are read when the task starts and again when
     * provisionManagedProfile builds the admin extras bundle.
     */
    private String mValidatedServer;
    private String mValidatedEnrollmentId;
    private String mValidatedPassword;

    /**
     * The host activity, used by trustServer to ask for the certificate screen. It is null after
     * detach.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the correct layout
        View view = inflater.inflate(R.layout.fragment_setup_profile, container, false);

        // give the view the custom diagonal background
        Context ctx = RenvoroAgent.getAppContext();
        view.setBackground(new DiagonalDrawable(ContextCompat.getColor(ctx, R.color.background_dark),
                ContextCompat.getColor(ctx, R.color.background_light)));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.exit_button).setOnClickListener(this);
        mButtonSetup = view.findViewById(R.id.set_up_profile);
        mButtonSetup.setOnClickListener(this);
        mButtonScan = view.findViewById(R.id.scan_to_enroll);
        mButtonScan.setOnClickListener(this);

        // check if we have the camera feature
        if (view.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            mButtonScan.setVisibility(View.VISIBLE);
        else
            mButtonScan.setVisibility(View.GONE);

        mEditEnrollmentId = view.findViewById(R.id.edit_enrollmentId);
        mEditPassword = view.findViewById(R.id.edit_password);
        mEditServer = view.findViewById(R.id.edit_server);
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore previously scanned values

        if (!Utilities.isNullOrEmpty(mScannedEnrollmentId)) {
            mEditEnrollmentId.setText(mScannedEnrollmentId);
        }

        if (!Utilities.isNullOrEmpty(mScannedPassword)) {
            mEditPassword.setText(mScannedPassword);
        }

        if (!Utilities.isNullOrEmpty(mScannedServer)) {
            mEditServer.setText(mScannedServer);
        }
    }

    public void setEditFields(@NonNull String data) {

        String serverFQDN;
        String enrollId;
        String password;

        // parseString throws JsonParseException on malformed text, and getAsJsonObject throws
        // IllegalStateException when the text is not an object; onActivityResult catches both.
        JsonObject jsonObject = JsonParser.parseString(data).getAsJsonObject();
        // All three keys are checked for presence before any is checked for blankness, so
        // {"enrollId":"a","password":" "} reports the missing server, not the blank password. Each
        // failure shows one message and returns with the fields unchanged.
        if (jsonObject.has("enrollId")) {
            enrollId = jsonObject.get("enrollId").getAsString();
        } else {
            showErrorMessage(R.string.enrollment_scan_error_missing_enrollment_id);
            return;
        }

        if (jsonObject.has("password")) {
            password = jsonObject.get("password").getAsString();
        } else {
            showErrorMessage(R.string.enrollment_scan_error_missing_enrollment_password);
            return;
        }

        if (jsonObject.has("serverFQDN")) {
            serverFQDN = jsonObject.get("serverFQDN").getAsString();
        } else {
            showErrorMessage(R.string.enrollment_scan_error_missing_sds_address);
            return;
        }

        // validate inputs
        if (enrollId.trim().isEmpty()) {
            showErrorMessage(R.string.enrollment_scan_error_empty_enrollment_id);
            return;
        }

        if (password.trim().isEmpty()) {
            showErrorMessage(R.string.enrollment_scan_error_empty_enrollment_password);
            return;
        }

        if (serverFQDN.trim().isEmpty()) {
            showErrorMessage(R.string.enrollment_scan_error_empty_sds_address);
            return;
        }

        // persist to ui
        this.mEditEnrollmentId.setText(enrollId);
        this.mEditPassword.setText(password);
        this.mEditServer.setText(serverFQDN);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.exit_button) {
            // Exit closes the whole activity, not just this fragment.
            requireActivity().finish();
        } else if (id == R.id.set_up_profile) {
            continueProfileSetup();
        } else if (id == R.id.scan_to_enroll) {
            // forSupportFragment routes the scan result back to this fragment's onActivityResult.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setPrompt(getString(R.string.scan_to_enroll_desc));
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();
        }
    }

    /**
     * Initiates authentication process with Server.
     */
    public void continueProfileSetup() {
        // Check and validate user credentials
        if (validateCredentials()) {
            // disable the setup button until the authentication is completed
            mButtonSetup.setEnabled(false);

            // disable the scan button too
            mButtonScan.setEnabled(false);

            // The task receives the server, the enrollment id and the password, in that order.
            // Disabling both buttons first keeps a second task from starting, and both callback
            // methods re-enable them.
            new AuthenticateEnrollmentTask(new AuthenticateEnrollmentTaskCallback()).execute(mValidatedServer, mValidatedEnrollmentId, mValidatedPassword);
        } else {
            mLogger.info("Input fields invalid");
        }
    }

    /**
     * Method to extract user input for authentication
     *
     * @return true if validation successful otherwise false
     */
    private boolean validateCredentials() {
        // clear validated values
        mValidatedEnrollmentId = "";
        // Cleared first, so a failed check leaves no values from an earlier attempt.
        mValidatedPassword = "";
        mValidatedServer = "";

        String enrollmentId = mEditEnrollmentId.getText().toString().trim();
        if (enrollmentId.isEmpty()) {
            showErrorMessage(R.string.enrollment_error_missing_id);
            return false;
        } else {
            mValidatedEnrollmentId = enrollmentId;
        }

        String password = mEditPassword.getText().toString().trim();
        if (password.isEmpty()) {
            showErrorMessage(R.string.enrollment_error_missing_password);
            return false;
        } else {
            mValidatedPassword = password;
        }

        String server = mEditServer.getText().toString().trim();
        if (server.isEmpty()) {
            showErrorMessage(R.string.enrollment_error_missing_server);
            return false;
        } else {
            // cut any url-ish stuff from the end
            while (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            while (server.endsWith("\\")) {
                server = server.substring(0, server.length() - 1);
            }
            mValidatedServer = server;
        }
        return true;
    }

    /**
     * Initiate provisioning process to set up managed user profile
     */
    private void provisionManagedProfile() {
        // Returns quietly when detached, because the package manager and the original intent both
        // come from the activity.
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Try to provision managed user profile
        boolean managedUserSupport = activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MANAGED_USERS);

        // Without the managed-users feature, a toast is shown, formatted with the device locale
        // and the build codename, and nothing is started.
        if (!managedUserSupport) {
            // Display error if managed users not supported
            Toast.makeText(activity, String.format(LocaleUtils.getDeviceLocale(),
                    getString(R.string.provisioning_disabled), Build.VERSION.CODENAME),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent provisioningIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);

            // Setup intent for Lollipop or Marshmallow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                        DeviceOwnerReceiver.getComponentName(activity));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                        activity.getApplicationContext().getPackageName());
                provisioningIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        DeviceOwnerReceiver.getComponentName(activity));
            }

            // include data from original activity
            provisioningIntent.putExtras(activity.getIntent());

            // Set credentials via extras bundle and save data
            PersistableBundle bundle = new PersistableBundle();
            // Extras copied from the original intent come first, so the admin bundle put below
            // replaces any bundle that was already under that key.
            bundle.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_ID, mValidatedEnrollmentId);
            bundle.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_PWD, mValidatedPassword);
            bundle.putString(DeviceOwnerReceiver.EXTRA_PROVISIONING_ENROLLMENT_SERVER, mValidatedServer);
            // The system delivers this admin extras bundle to the app's admin component when
            // provisioning completes.
            provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);

            // resolveActivity returns null when no activity handles the action; starting the
            // intent anyway would throw ActivityNotFoundException.
            if (provisioningIntent.resolveActivity(activity.getPackageManager()) != null) {
                startActivityForResult(provisioningIntent, REQUEST_PROVISION_MANAGED_PROFILE);
            } else {
                // Intent not supported by the OS, display warning notice
                Toast.makeText(activity, getString(R.string.error_provisioning_device),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Display error message to user
     *
     * @param message Resource ID of error message
     */
    private void showErrorMessage(@StringRes int message) {
        // Posting to the UI thread lets the task callback call this from any thread.
        // requireActivity throws if the fragment is detached.
        requireActivity().runOnUiThread(() -> Utilities.showErrorMessage(getActivity(), getString(message)));
    }

    /**
     * Callback for AuthenticateEnrollmentTask results
     */
    private class AuthenticateEnrollmentTaskCallback implements AuthenticateEnrollmentTask.Callback {

        /**
         * Callback notification for when the task is finished.
         *
         * @param result - indicates if the operation was successful
         */
        @Override
        public void onFinished(@Nullable Boolean result) {

            // enable the button after the task completes
            mButtonSetup.setEnabled(true);
            mButtonScan.setEnabled(true);

            // A fragment that has left its activity has nothing to show the result on.
            if (getActivity() == null) {
                return;
            }

            // A null result counts as a failure, like false. Success is posted to the UI thread
            // because provisionManagedProfile shows toasts and starts an activity.
            if (result != null && result) {
                requireActivity().runOnUiThread(() -> provisionManagedProfile());
            } else {
                // Failed to authenticate, display error notification
                showErrorMessage(R.string.error_authentication_failed);
            }
        }

        /**
         * Callback notification for when the server and trust service requires a trust check.
         * Display the certificate screen
         */
        @Override
        public void trustServer() {

            // enable the button after the task completes
            mButtonSetup.setEnabled(true);
            mButtonScan.setEnabled(true);
            // The host receives a two-element array: the install-certificate action constant and
            // the localized text to show with it.
            fireOnFragmentInteraction(new String[]{
                    AbstractFragment.FRAGMENT_INTERACTION_INSTALL_SERVER_CERT,
                    RenvoroAgent.getAppContext().getString(R.string.eula_failed)
            });
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            // Both attach overloads require the host to implement OnFragmentInteractionListener;
            // otherwise they rethrow a ClassCastException that names the host.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    void fireOnFragmentInteraction(String[] message) {
        // After onDetach the listener is null and the message is dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check if we have scan data to pull
        IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that do not come from a scan request, such
        // as the provisioning request.
        if (res != null) {
            String contents = res.getContents();
            // A cancelled scan gives null contents and is only logged.
            if (Utilities.isNullOrEmpty(contents)) {
                mLogger.error("Scan data is missing");
            } else {
                try {
                    setEditFields(contents);
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                    // Not a JSON object of strings: the code holds no enrollment data.
                    mLogger.error(e);
                    showErrorMessage(R.string.enrollment_scan_error_missing_enrollment_id);
                }
            }
        }
    }
}
