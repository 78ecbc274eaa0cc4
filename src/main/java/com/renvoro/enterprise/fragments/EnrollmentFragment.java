/*
 * Collects enrollment credentials for the device agent from typed input, a scanned QR code or
 * values kept in the property store, and uses them to run enrollment. A button click, a scan or a
 * stored automatic flag read in onResume calls continueEnrollment. That locks the fields,
 * validates and stores the input, prepares the Android work environment, and then runs either the
 * EULA download task or the enrollment task. Each task reports back through one of the inner
 * callback classes. The property store holds the state they share: the typed values, the
 * in-progress flag written in onPause, the EULA id that lets a later run skip the download, and
 * the automatic flag that restarts enrollment on the next resume.
 */
package com.renvoro.enterprise.fragments;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.DownloadEULAResponse;
import com.renvoro.enterprise.beans.Enrollment;
import com.renvoro.enterprise.beans.InstallCertResponse;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.messaging.SyncProcessor;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.tasks.DownloadEULATask;
import com.renvoro.enterprise.tasks.EnrollmentCompletedTask;
import com.renvoro.enterprise.tasks.EnrollmentTask;
import com.renvoro.enterprise.tasks.PerformDNSLookupTask;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

/**
 * Serves as the click listener for both buttons, and onClick tells them apart by view id.
 */
public class EnrollmentFragment extends AbstractFragment implements View.OnClickListener {
    private static final Logger mLogger = Logger.getLogger(EnrollmentFragment.class);

    /**
     * onActivityResult handles a result only when its request code equals this value, so the QR
     * path runs only if the scan started in onClick comes back with this code.
     */
    private static final int SCAN_QR_CODE_REQUEST_CODE = 49374;

    private Button mButtonEnroll;
    private Button mButtonScanToEnroll;
    private EditText mEditEnrollmentId;
    private EditText mEditPassword;
    private EditText mEditServer;
    private EditText mEditGroup;
    private EditText mEditUserName;
    private EditText mEditEmail;
    /**
     * Filled from the store by loadEnrollmentData and from the secure settings by
     * saveEnrollmentData, and whichever runs last wins.
     */
    private String mAndroidId;
    /**
     * The validated* fields hold the trimmed input from the last validateInput call. They are
     * reset to empty at its start and in onCreateView, so after a failed validation the fields
     * from the failing one onward stay empty.
     */
    private String validatedEnrollmentId;
    private String validatedEnrollmentPassword;
    private String validatedEnrollmentServer;
    private String validatedEnrollmentGroup;
    private String validatedEnrollmentDomainUser;
    private String validatedEnrollmentEmail;
    /**
     * True from continueEnrollment until cancelEnrollment. onPause persists it as "1" or "0" so
     * that onResume keeps the fields locked while a run is going.
     */
    private boolean enrollmentInProgress = false;
    // Set once the stored values fill the fields, so a later resume keeps what the user typed.
    private boolean mEnrollmentDataLoaded = false;
    /**
     * Both callbacks are created lazily by their getters and then reused, so every task started
     * later gets the same callback object.
     */
    private EULAProgressCallback mEULAProgressCallback;
    private EnrollmentProgressCallback mEnrollmentProgressCallback;
    /**
     * Email of the last DNS lookup that was started. When focus leaves the id field with the same
     * email and a non-empty server, no second lookup runs.
     */
    private String mLastDNSLookupEmail;

    /**
     * Clears the stored in-progress flag so that an old value does not lock the new fragment's
     * fields in onResume. onPause writes the flag again.
     */
    public EnrollmentFragment() {
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_IN_PROGRESS, "0");
    }

    /**
     * Undoes the lock set by continueEnrollment by clearing the flag in memory and in the store
     * and re-enabling every field and button. Every failure callback ends here, and so does the
     * successful enrollment path.
     */
    public void cancelEnrollment() {
        enrollmentInProgress = false;
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_IN_PROGRESS, "0");
        toggleEnrollmentFields(true);
    }

    /**
     * Single entry point for each run: the enroll button, a valid QR scan, an automatic resume,
     * and the EULA callback when no EULA is needed. The flag is set before enroll so that a failed
     * validation inside enroll can clear it again.
     */
    public void continueEnrollment() {
        enrollmentInProgress = true;

        // Prevent the user from interacting with the text boxes while enrolling
        toggleEnrollmentFields(false);
        enroll();
        // Runs right after enroll returns, whether or not validation passed.
        setResetPasswordToken();
    }

    /***
     * Validates and saves the input, then initializes the work environment and starts the EULA download or enrollment
     */
    private void enroll() {
        // The input is saved before setup starts because shouldGetEULA, called in onSuccess, reads
        // the server and id back from the property store.
        if (true == validateInput()) {
            saveEnrollmentData();
            // Captured once, so the timeout check below measures time from the start of setup, not
            // from the previous progress update.
            final long updateStartTime = System.currentTimeMillis();
            final WorkingEnvironmentCallback workingEnvironmentCallback = new WorkingEnvironmentCallback() {
                @Override
                public void onSuccess() {
                    fireOnStatusUpdate(true, RenvoroAgent.getAppContext().getString(R.string.work_environment_good), null);
                    fireOnFragmentInteraction(FRAGMENT_INTERACTION_ENROLLMENT_STARTED);
                    // A stored EULA id that matches this server and id means the EULA was already
                    // handled, so enrollment starts directly. Otherwise the EULA task runs first,
                    // and its callback may call continueEnrollment again.
                    if (shouldGetEULA()) {
                        new DownloadEULATask(EnrollmentFragment.this, getEULAProgressCallback()).execute();
                    } else {
                        new EnrollmentTask(EnrollmentFragment.this, getEnrollmentProgressCallback()).execute();
                    }
                }

                @Override
                public void onProgressChange(float progress) {
                    // progress is a fraction. For example, 0.425 becomes 42 after the cast
                    // truncates.
                    int percentage = (int)(progress * 100);
                    mLogger.info(String.format(Locale.US, "initializeWorkEnvironment progress=%d", percentage));
                    String message = String.format(RenvoroAgent.getAppContext().getString(R.string.work_environment_status), percentage);
                    fireOnStatusUpdate(true, message, null);
                    // Timeout at 5 minutes
                    if (System.currentTimeMillis() - updateStartTime > 5 * 60 * 1000) {
                        // The check runs only when a progress update arrives. Once more than
                        // 300000 ms have passed, each update posts the timeout status after its
                        // progress message.
                        mLogger.info("Aborting init of work environment -- timed out");
                        fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.work_environment_timeout), null);
                    }
                }

                @Override
                public void onFailure(Error errorCode, Throwable throwable) {
                    // Forwards to the one-argument overload so both failure forms log, unlock the
                    // fields and map the error in the same way. The throwable itself is not
                    // logged.
                    onFailure(errorCode);
                }

                @Override
                public void onFailure(Error errorCode) {
                    mLogger.error(
                            String.format("Unable to initialize work environment: %s", errorCode));
                    cancelEnrollment();
                    // EnrollmentTask converts the work-environment error, so the status carries an
                    // enrollment error code rather than the raw one.
                    fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.work_environment_failed), EnrollmentTask.androidForWorkEnvironmentErrorToEnrollmentError(errorCode));
                }
            };

            GoogleUtilities.initializeWorkEnvironment(workingEnvironmentCallback);
        } else {
            // validateInput has already shown the message for the first missing field, so this
            // only unlocks the fields again.
            cancelEnrollment();
        }
    }

    /***
     * Creates and stores a reset password token if none is active yet
     */
    private void setResetPasswordToken() {
        // Reset password tokens need API level 26 (O), and older devices only log a warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get details related to dpm service
            ComponentName mAdminComponent = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
            DevicePolicyManager dpm = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Check whether password reset flag is set
            mLogger.info("Check if reset password token has been already set!");
            // An active token is left as it is, so repeated enroll attempts neither replace it nor
            // prompt the user again.
            if (false == dpm.isResetPasswordTokenActive(mAdminComponent)) {
                // Generate new random 32 bytes long reset password token
                mLogger.info("Creating new reset password token!");
                // The same 32 random bytes go to the policy manager and, Base64 encoded, into the
                // store. The store then holds a 44-character string that decodes back to the
                // token.
                byte[] token = new byte[32];
                SecureRandom random = new SecureRandom();
                random.nextBytes(token);
                String base64Token = Base64.getEncoder().encodeToString(token);

                // Set the token
                boolean status = dpm.setResetPasswordToken(mAdminComponent, token);

                // Request the user to create credentials before password reset functionality can be activated
                final KeyguardManager km = (KeyguardManager) RenvoroAgent.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
                // createConfirmDeviceCredentialIntent returns null when no secure lock screen is
                // set, and then no prompt is shown. Request code 1 does not match the scan code,
                // so onActivityResult ignores its result.
                final Intent confirmDeviceCredentialIntent = km.createConfirmDeviceCredentialIntent(null, null);
                if (null != confirmDeviceCredentialIntent) {
                    startActivityForResult(confirmDeviceCredentialIntent, 1);
                }

                // Keep the token for later device unlock
                if (status) {
                    // Stored only when the policy manager accepted the token, without waiting for
                    // the user's answer to the credential prompt.
                    APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_DEVICE_UNLOCK_TOKEN, base64Token);
                    mLogger.info("Reset password token stored within configuration!");
                    mLogger.info("Reset password token set and activated!");
                } else {
                    mLogger.error("Failed to set reset password token! ");
                }
            } else {
                mLogger.info("Reset password token already set active!");
            }
        } else {
            mLogger.warn("Cannot set reset password token! Device API level < 26!");
        }
    }

    /**
     * Copies the stored values into the fields and uses empty text for keys that are missing. The
     * group field may be absent from the layout, which is why it alone is null-checked. Returns
     * true only when the automatic flag is exactly "1", and onResume then starts enrollment
     * without user input.
     */
    private boolean loadEnrollmentData() {
        String enrollmentId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_ID);
        mEditEnrollmentId.setText(enrollmentId != null ? enrollmentId : "");

        String password = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_PWD);
        mEditPassword.setText(password != null ? password : "");

        String server = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_SERVER);
        mEditServer.setText(server != null ? server : "");

        String authenticationUserName = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_DOMAIN_USER);
        mEditUserName.setText(authenticationUserName != null ? authenticationUserName : "");

        String authenticationEmail = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_EMAIL);
        mEditEmail.setText(authenticationEmail != null ? authenticationEmail : "");

        String group = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_GROUP);
        if (null != mEditGroup) {
            mEditGroup.setText(group != null ? group : "");
        }

        mAndroidId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_DEVICE_ID);
        String automatic = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_AUTOMATIC);
        return Utilities.nullSafeEquals(automatic, "1");
    }

    private void saveEnrollmentData() {
        // ANDROID_ID is read fresh on every run, and DeviceAPI receives the same value that is
        // stored.
        mAndroidId = Settings.Secure.getString(RenvoroAgent.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_DEVICE_ID, mAndroidId);
        DeviceAPI.setDeviceId(mAndroidId);

        // These values come from the last validateInput call, which enroll runs just before this
        // method.
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_ID, validatedEnrollmentId);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_PWD, validatedEnrollmentPassword);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_SERVER, validatedEnrollmentServer);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_DOMAIN_USER, validatedEnrollmentDomainUser);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_EMAIL, validatedEnrollmentEmail);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_GROUP, validatedEnrollmentGroup);
    }

    /**
     * Returns false only when the stored server and id are both non-blank and the stored EULA id
     * equals the id formatted from them. For example, if the EULA id was recorded for server S
     * with id A and the new run uses S with id B, the formatted ids differ and the EULA is
     * downloaded again.
     */
    private boolean shouldGetEULA() {
        boolean doEulaDownload = true;
        String server = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_SERVER);
        if (null != server && !server.trim().isEmpty()) {
            String enrollmentId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_ID);
            if (null != enrollmentId && !enrollmentId.trim().isEmpty()) {
                String eulaProfileId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_EULA_ID);
                String eulaId = String.format(Locale.US, Configuration.VALUE_EULA_ID_FORMAT, server, enrollmentId);
                if (null != eulaProfileId && eulaProfileId.equals(eulaId)) {
                    doEulaDownload = false;
                }
            }
        }

        return doEulaDownload;
    }

    /**
     * Every view is null-checked because cancelEnrollment is public and may run before
     * onCreateView has bound the views, and because some fields may be absent from the layout.
     */
    private void toggleEnrollmentFields(boolean isEnabled) {
        if (null != mEditEnrollmentId) {
            mEditEnrollmentId.setEnabled(isEnabled);
        }

        if (null != mEditPassword) {
            mEditPassword.setEnabled(isEnabled);
        }

        if (null != mEditServer) {
            mEditServer.setEnabled(isEnabled);
        }

        if (null != mEditUserName) {
            mEditUserName.setEnabled(isEnabled);
        }

        if (null != mEditEmail) {
            mEditEmail.setEnabled(isEnabled);
        }

        if (null != mEditGroup) {
            mEditGroup.setEnabled(isEnabled);
        }

        if (null != mButtonEnroll) {
            mButtonEnroll.setEnabled(isEnabled);
        }

        if (null != mButtonScanToEnroll) {
            mButtonScanToEnroll.setEnabled(isEnabled);
        }
    }

    /**
     * Stops at the first empty required field (id, then password, then server) and shows that
     * field's message. Optional fields missing from the layout default to empty strings.
     */
    private boolean validateInput() {
        validatedEnrollmentId = "";
        validatedEnrollmentEmail = "";
        validatedEnrollmentDomainUser = "";
        validatedEnrollmentPassword = "";
        validatedEnrollmentServer = "";
        validatedEnrollmentGroup = "";

        String email = mEditEnrollmentId.getText().toString().trim();
        if (!email.isEmpty()) {
            validatedEnrollmentId = email;
        } else {
            showErrorMessage(R.string.enrollment_error_missing_id);
            return false;
        }

        String password = mEditPassword.getText().toString().trim();
        if (!password.isEmpty()) {
            validatedEnrollmentPassword = password;
        } else {
            showErrorMessage(R.string.enrollment_error_missing_password);
            return false;
        }

        String server = mEditServer.getText().toString().trim();
        if (!server.isEmpty()) {
            // Remove trailing "/" or "\"
            while (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }

            while (server.endsWith("\\")) {
                server = server.substring(0, server.length() - 1);
            }

            validatedEnrollmentServer = server;
        } else {
            showErrorMessage(R.string.enrollment_error_missing_server);
            return false;
        }

        validatedEnrollmentDomainUser = mEditUserName != null ? mEditUserName.getText().toString().trim() : "";
        validatedEnrollmentEmail = mEditEmail != null ? mEditEmail.getText().toString().trim() : "";
        validatedEnrollmentGroup = null != mEditGroup ? mEditGroup.getText().toString().trim() : "";

        return true;
    }

    public static EnrollmentFragment newInstance() {
        return new EnrollmentFragment();
    }

    private void setEditFields(String scanData) {
        // The scan text must be a JSON object of strings. Otherwise these Gson calls throw, and the
        // caller shows the error.
        JsonObject jObjScanData = JsonParser.parseString(scanData).getAsJsonObject();

        // Checks that all three keys are present, then that their values are non-blank, and shows
        // the message for the first problem found. Only when every check passes are the fields
        // filled and enrollment started. Other keys are ignored.
        if (jObjScanData.has("enrollId")) {
            String enrollmentId = jObjScanData.get("enrollId").getAsString();
            if (jObjScanData.has("password")) {
                String password = jObjScanData.get("password").getAsString();
                if (jObjScanData.has("serverFQDN")) {
                    String server = jObjScanData.get("serverFQDN").getAsString();
                    if (!enrollmentId.trim().isEmpty()) {
                        if (!password.trim().isEmpty()) {
                            if (!server.trim().isEmpty()) {
                                // Data is available. Set values.
                                mEditEnrollmentId.setText(enrollmentId);
                                mEditPassword.setText(password);
                                mEditServer.setText(server);
                                // Save data.
                                saveScanData();
                                // Start enrollment process.
                                continueEnrollment();
                            } else {
                                showErrorMessage(R.string.enrollment_scan_error_empty_sds_address);
                            }
                        } else {
                            showErrorMessage(R.string.enrollment_scan_error_empty_enrollment_password);
                        }
                    } else {
                        showErrorMessage(R.string.enrollment_scan_error_empty_enrollment_id);
                    }
                } else {
                    showErrorMessage(R.string.enrollment_scan_error_missing_sds_address);
                }
            } else {
                showErrorMessage(R.string.enrollment_scan_error_missing_enrollment_password);
            }
        } else {
            showErrorMessage(R.string.enrollment_scan_error_missing_enrollment_id);
        }
    }

    /**
     * Stores only id, password and server. continueEnrollment, called right after, validates the
     * text boxes and stores all six values again.
     */
    private void saveScanData() {
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_ID, validatedEnrollmentId);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_PWD, validatedEnrollmentPassword);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_SERVER, validatedEnrollmentServer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mFragmentView = inflater.inflate(R.layout.fragment_enrollment, container, false);
        // Reset with each new view so that the next onResume fills the fresh fields from the
        // store.
        mEnrollmentDataLoaded = false;

        mButtonEnroll = mFragmentView.findViewById(R.id.btn_enroll);
        mButtonScanToEnroll = mFragmentView.findViewById(R.id.btn_scan_to_enroll);
        if (null != mButtonScanToEnroll) {
            mButtonScanToEnroll.setOnClickListener(this);

            boolean cameraPresent = mFragmentView.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            // On devices with no camera of any kind the scan button is hidden, and only typed
            // entry is left.
            if (!cameraPresent) {
                mButtonScanToEnroll.setVisibility(View.GONE);
            }
        }
        mEditEnrollmentId = mFragmentView.findViewById(R.id.edit_enrollmentId);
        mEditPassword = mFragmentView.findViewById(R.id.edit_password);
        mEditServer = mFragmentView.findViewById(R.id.edit_server);
        mEditGroup = mFragmentView.findViewById(R.id.edit_group);
        mEditUserName = mFragmentView.findViewById(R.id.edit_username);
        mEditEmail = mFragmentView.findViewById(R.id.edit_email);

        // Fresh views start with empty validated values, so nothing from an earlier view is stored
        // before validation runs.
        validatedEnrollmentId = "";
        validatedEnrollmentPassword = "";
        validatedEnrollmentServer = "";
        validatedEnrollmentGroup = "";
        validatedEnrollmentDomainUser = "";
        validatedEnrollmentEmail = "";
        mButtonEnroll.setOnClickListener(this);
        // When the id field loses focus holding a valid email, a DNS lookup is started, and
        // DNSLookupCallback writes the server it finds into the server field.
        mEditEnrollmentId.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String enrollmentIdValue = mEditEnrollmentId.getText().toString().trim();
                if (!Utilities.isNullOrEmpty(enrollmentIdValue)) {
                    if (Utilities.isValidEmail(enrollmentIdValue)) {
                        String existingServer = mEditServer.getText().toString().trim();
                        if (Utilities.nullSafeEquals(mLastDNSLookupEmail, enrollmentIdValue) && !existingServer.isEmpty()) {
                            // The email address has not changed, and we already have a server, so don't bother doing the lookup
                            return;
                        }

                        // Recorded before the task starts, so another focus change while the
                        // lookup runs does not start a second one once the server field is filled.
                        mLastDNSLookupEmail = enrollmentIdValue;
                        new PerformDNSLookupTask(new DNSLookupCallback()).execute(enrollmentIdValue);
                    }
                }
            }
        });
        super.onCreateView(inflater, container, savedInstanceState);
        return mFragmentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_enroll) {
            //Clear previous settings
            DeviceAPI.clearEnrollmentData();
            continueEnrollment();
        } else if (v.getId() == R.id.btn_scan_to_enroll) {
            // The ZXing integrator opens a QR-only scanner on camera 0 with the beep off and the
            // orientation locked, and the result comes back through onActivityResult.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt(getString(R.string.scan_to_enroll_desc));
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persisting the flag here lets onResume keep the fields locked if the view comes back
        // during a run.
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_IN_PROGRESS, enrollmentInProgress ? "1" : "0");
    }

    @Override
    public void onResume() {
        super.onResume();

        String enrollmentInProgressValue = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_IN_PROGRESS);

        // Fields are enabled only when the device is not enrolled and the stored flag is not "1".
        // An enrolled device therefore always gets disabled fields, whatever the flag says.
        toggleEnrollmentFields(!DeviceAPI.isEnrolled() && (Utilities.isNullOrEmpty(enrollmentInProgressValue) || !enrollmentInProgressValue.equals("1")));

        // The stored values are loaded into new fields, or again for an automatic enrollment.
        boolean automatic = (!mEnrollmentDataLoaded || Utilities.nullSafeEquals(APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_AUTOMATIC), "1"))
                && loadEnrollmentData();
        // Set after loading, so once loaded only a resume with the automatic flag overwrites the
        // fields.
        mEnrollmentDataLoaded = true;
        if (true == automatic) {
            // The flag is cleared before the run starts so that another resume does not start a
            // second run. A failed attempt that returns an InstallCertResponse sets it to "1"
            // again.
            APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_AUTOMATIC, "");

            // Automatic enrollment was requested, so start it right away
            continueEnrollment();
        }

    }

    private EnrollmentProgressCallback getEnrollmentProgressCallback() {
        if (null == mEnrollmentProgressCallback) {
            mEnrollmentProgressCallback = new EnrollmentProgressCallback();
        }

        return mEnrollmentProgressCallback;
    }

    private EULAProgressCallback getEULAProgressCallback() {
        if (null == mEULAProgressCallback) {
            mEULAProgressCallback = new EULAProgressCallback();
        }

        return mEULAProgressCallback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, such as 1 from the credential prompt, pass through without any
        // handling.
        if (requestCode == SCAN_QR_CODE_REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // parseActivityResult returns null when the result does not come from the scanner. A
            // cancelled scan gives empty contents, which are only logged.
            if (result != null) {
                String scanData = result.getContents();
                if (Utilities.isNullOrEmpty(scanData)) {
                    mLogger.error("Scan data is missing");
                } else {
                    try {
                        setEditFields(scanData);
                    } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                        // Not a JSON object of strings: the code holds no enrollment data.
                        mLogger.error(e);
                        // Reuses the missing-id message, because a code that is not a JSON object
                        // of strings holds no usable enrollment id.
                        showErrorMessage(R.string.enrollment_scan_error_missing_enrollment_id);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of EnrollmentTask. Success needs both an Enrollment.Response and the
     * success code, and any other type carrying a success code falls into a failure branch.
     */
    public class EnrollmentProgressCallback implements EnrollmentTask.Callback {
        /***
         * Reports that the enrollment has started
         */
        @Override
        public void onEnrollmentStart() {
            fireOnStatusUpdate(true, RenvoroAgent.getAppContext().getString(R.string.progress_enrolling), null);
        }

        /***
         * Handles the enrollment completed event
         * @param response
         */
        @Override
        public void onEnrollmentComplete(AbstractNetworkResponse response) {
            // Clears the progress status before the outcome message is posted.
            fireOnStatusUpdate(false, "", null);
            if (null != response) {
                if (response instanceof Enrollment.Response && response.getErrorCode().equals(AbstractNetworkResponse.RESULT_SUCCESS)) {
                    fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.enrollment_complete), null);
                    // Success still goes through cancelEnrollment to clear the in-progress flag.
                    // After that the host is notified, the completion task gets the code, and a
                    // sync runs with no message.
                    cancelEnrollment();

                    fireOnFragmentInteraction(FRAGMENT_INTERACTION_ENROLLMENT_COMPLETED);

                    new EnrollmentCompletedTask().execute(response.getErrorCode());

                    new SyncProcessor().processMessage(null);
                } else if (response instanceof InstallCertResponse) {
                    // A certificate installation result marks the next resume as automatic.
                    // onResume then reloads the stored values and runs continueEnrollment without
                    // user input.
                    APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_AUTOMATIC, "1");
                    fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.enrollment_failed), response.getErrorCode());
                    cancelEnrollment();
                } else {
                    fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.enrollment_failed), response.getErrorCode());
                    cancelEnrollment();

                    fireOnFragmentInteraction(FRAGMENT_INTERACTION_ENROLLMENT_FAILED);

                    // Only this precondition error starts the Google account check for the hosting
                    // activity.
                    if (response.getErrorCode() == AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_PRECONDITION) {
                        GoogleUtilities.checkGoogleAccount(getActivity());
                    }
                    new EnrollmentCompletedTask().execute(response.getErrorCode());
                }
            } else {
                // A missing response is reported with code 4, both in the status and to the
                // completion task.
                fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.enrollment_failed), 4);
                cancelEnrollment();

                fireOnFragmentInteraction(FRAGMENT_INTERACTION_ENROLLMENT_FAILED);

                new EnrollmentCompletedTask().execute(4);
            }
        }
    }

    /**
     * Receives the outcome of DownloadEULATask and decides whether to show the EULA, stop, or go
     * on to enrollment.
     */
    private class EULAProgressCallback implements DownloadEULATask.Callback {
        /***
         * Reports that the EULA download has started
         */
        @Override
        public void onEULAStart() {
            fireOnStatusUpdate(true, RenvoroAgent.getAppContext().getString(R.string.eula_downloading), null);
        }

        /***
         * Handles the EULA downloaded event
         * @param response
         */
        @Override
        public void onEULADownloaded(AbstractNetworkResponse response) {
            fireOnStatusUpdate(false, "", null);
            if (null != response) {
                // Success lets the host show the EULA. Server unavailable or not found unlocks the
                // fields and selects the server field for correction. The empty-result code fails
                // the run. Any other code is treated as no EULA: the EULA id is recorded and
                // enrollment restarts.
                if (response instanceof DownloadEULAResponse) {
                    if (response.getErrorCode().equals(AbstractNetworkResponse.RESULT_SUCCESS)) {
                        fireOnFragmentInteraction(FRAGMENT_INTERACTION_EULA_DOWNLOADED);
                    } else if (response.getErrorCode().equals(AbstractNetworkResponse.RESULT_SERVER_UNAVAILABLE) || response.getErrorCode().equals(AbstractNetworkResponse.RESULT_ERROR_SERVER_NOT_FOUND)) {
                        fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.eula_failed), response.getErrorCode());
                        cancelEnrollment();
                        mEditServer.requestFocus();
                        mEditServer.selectAll();
                    } else {
                        if (response.getErrorCode().equals(AbstractNetworkResponse.RESULT_ERROR_EMPTY)) {
                            fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.enrollment_failed), response.getErrorCode());
                            cancelEnrollment();
                        } else {
                            fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.eula_none), null);
                            // Uses the same format and values that shouldGetEULA compares against,
                            // so the restarted run matches and goes straight to EnrollmentTask.
                            APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_EULA_ID, String.format(Locale.US, Configuration.VALUE_EULA_ID_FORMAT, validatedEnrollmentServer, validatedEnrollmentId));
                            // continueEnrollment repeats validation, the work-environment setup
                            // and the token check from the start.
                            continueEnrollment();
                        }
                    }
                } else if (response instanceof InstallCertResponse) {
                    APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLMENT_AUTOMATIC, "1");
                    fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.eula_failed), response.getErrorCode());
                    cancelEnrollment();
                } else {
                    fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.eula_failed), response.getErrorCode());
                    cancelEnrollment();
                    // Only the response's user message is logged for this case, beside the generic
                    // status.
                    mLogger.debug(response.getUserMessage());
                }
            } else {
                // A missing response is handled like server not found, with the same code and the
                // focus on the server field.
                fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.eula_failed), AbstractNetworkResponse.RESULT_ERROR_SERVER_NOT_FOUND);
                cancelEnrollment();
                mEditServer.requestFocus();
                mEditServer.selectAll();
            }
        }
    }

    /**
     * Receives the server address found by the DNS lookup and writes it into the server field.
     */
    private class DNSLookupCallback implements PerformDNSLookupTask.Callback {
        @Override
        public void onStart() {
            fireOnStatusUpdate(true, RenvoroAgent.getAppContext().getString(R.string.dns_lookup_started), null);
        }

        @Override
        public void onFinished(String result) {
            // Clear the lookup status before reporting the result
            fireOnStatusUpdate(false, "", null);

            // An empty result means nothing was found, and the server field keeps its current
            // text.
            if (Utilities.isNullOrEmpty(result)) {
                fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.dns_lookup_failed), null);
            } else if (!Utilities.isValidUrl(result)) {
                fireOnStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.dns_lookup_bad_data), null);
            } else {
                // A URL ending in /androidenroll is cut back to the part before its last "/mdm/"
                String strippedUrl = result;
                if (result.toLowerCase().endsWith("/androidenroll") && result.toLowerCase().contains("/mdm/")) {
                    strippedUrl = result.substring(0, result.toLowerCase().lastIndexOf("/mdm/"));
                }
                mEditServer.setText(strippedUrl);
            }
        }
    }
}
