/*
 * Enrolls the device with the MDM server, stores the returned client certificate and enrollment
 * state, and, when the server sends an EMM auth token, adds a managed Google Play account before
 * reporting completion. A static marker lets one instance run at a time: onPreExecute claims it or
 * cancels the new task, and onPostExecute or onCancelled release it. The background step builds a
 * request from the device ID, stored credentials and queried device properties, and sends it
 * through the global transport API. Completion reaches the callback either directly from
 * onPostExecute or later from the account-adding callbacks, after setEnrollmentState has recorded
 * the outcome.
 */
package com.renvoro.enterprise.tasks;

import android.accounts.Account;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.Enrollment;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.network.AtlasCertificateHelper;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.nio.charset.StandardCharsets;

public class EnrollmentTask extends AsyncTask<String, Integer, AbstractNetworkResponse> {
    private static Logger mLogger = Logger.getLogger(EnrollmentTask.class);

    /**
     * Static marker for the running instance; volatile so a value written on one thread is seen on
     * others. Set in onPreExecute, cleared in onPostExecute's finally block or in onCancelled.
     */
    private static volatile EnrollmentTask _runningTask = null;

    private AbstractFragment mFragment;
    private Callback mCallback;
    /**
     * Looked up lazily by getDevicePolicyManager and reused afterwards.
     */
    private DevicePolicyManager mDevicePolicyManager;

    public interface Callback {
        void onEnrollmentStart();
        void onEnrollmentComplete(AbstractNetworkResponse result);
    }

    public EnrollmentTask(AbstractFragment fragment, Callback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    @Override
    protected void onCancelled() {
        // The marker is cleared whatever became of the fragment, so a later enrollment can run.
        if (_runningTask != null && _runningTask == this) {
            _runningTask = null;
        }
    }

    @Override
    protected void onPreExecute() {
        // A second task started while one runs cancels itself without calling onEnrollmentStart;
        // its doInBackground returns at once, and its onCancelled leaves the marker alone because
        // the marker holds the other task.
        if (_runningTask != null) {
            cancel(true);
        } else {
            _runningTask = this;

            if (mCallback != null) {
                mCallback.onEnrollmentStart();
            }
        }

    }

    @Override
    protected AbstractNetworkResponse doInBackground(String... args) {
        // True for a task that cancelled itself in onPreExecute, so no request is sent.
        if (isCancelled()) {
            return null;
        }

        final Enrollment.Request request = new Enrollment.Request();

        request.uuid = DeviceAPI.getDeviceId();
        request.enrollmentId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_ID);
        request.password = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_PWD);
        request.groupName = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_GROUP);
        request.clientVersion = RenvoroAgent.getAppVersion();
        // The sensors fill the properties read below; before the first sync none has run yet.
        APIFactory.getDeviceAPI().query(RenvoroAgent.getAppContext());
        request.macAddress = APIFactory.getDeviceAPI().getProperties().get(Configuration.NAME_WIFI_ADDRESS);
        request.imei = APIFactory.getDeviceAPI().getProperties().get(Configuration.NAME_IMEI);
        // Device mode is "dom" when this app is the device owner, and "wpm" otherwise, including
        // when no DevicePolicyManager is available.
        request.deviceMode = (getDevicePolicyManager() != null && getDevicePolicyManager().isDeviceOwnerApp(RenvoroAgent.getInstance().getApplicationContext().getPackageName())) ? "dom" : "wpm";

        mLogger.info(String.format("Sending enrollment request for: %s", request.enrollmentId));

        // Sent through whichever transport APIFactory currently holds, such as the one
        // DownloadEULATask installed.
        return APIFactory.getTransportAPI().enroll(request);
    }

    private DevicePolicyManager getDevicePolicyManager() {
        if (mDevicePolicyManager == null) {
            mDevicePolicyManager = (DevicePolicyManager) RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        return mDevicePolicyManager;
    }

    @Override
    protected void onPostExecute(AbstractNetworkResponse result) {
        // A cancelled task stores no state and does not notify the callback.
        if (isCancelled()) {
            return;
        }

        boolean notifyListeners = true;

        try {
            if (result != null && result.getErrorCode().equals(0)) {
                // The cast is reached only for error code 0, so a successful result must be an
                // Enrollment.Response.
                final Enrollment.Response response = (Enrollment.Response) result;

                // Validate & store received client certificate
                byte[] certBytes = AtlasCertificateHelper.base64Decode(response.identityCertificateData);

                // An empty decoded certificate is skipped; a non-empty one is stored, data and
                // password, only if verification with the returned password passes, and enrollment
                // continues either way.
                if (certBytes.length > 0) {
                    if (AtlasCertificateHelper.verifyClientIdentityCertificate(certBytes, response.identityCertificatePassword)) {
                        AtlasCertificateHelper.storeClientIdentityCertificate(response.identityCertificateData);
                        AtlasCertificateHelper.storeClientIdentityCertificatePassword(response.identityCertificatePassword);
                    } else {
                        mLogger.error("Invalid client certificate returned during enrollment. It will not be saved!");
                    }
                }

                // With a token, authenticateWorkspace reports completion itself, possibly later,
                // so the direct notification below is suppressed.
                if (!Utilities.isNullOrEmpty(response.emmAuthToken)) {
                    authenticateWorkspace(response);
                    notifyListeners = false;
                } else {
                    // Without an EMM auth token the enrollment data is still stored
                    mLogger.error("No EMM auth token received during enrollment. The work profile will not be assigned to an enterprise.");
                    setEnrollmentState(true, response);
                }
            } else {
                // A null result or any nonzero error code marks the device not enrolled and
                // empties the notification, GMS and Firebase settings.
                setEnrollmentState(false, null);
            }

            if (notifyListeners) {
                notifyListeners(result);
            }
        } finally {
            // Releases the marker on every exit, exceptions included, even while the work-account
            // step may still be pending.
            _runningTask = null;
        }
    }

    private void notifyListeners(AbstractNetworkResponse response) {
        if (mCallback != null) {
            mCallback.onEnrollmentComplete(response);
        }
    }

    /**
     * Decodes the Base64 EMM token to a UTF-8 string and asks the Android for Work support library
     * to add a managed account with it. The error branches mark the device not enrolled, put a
     * specific error code into the response and notify the callback; success is stored and
     * reported from onAccountReady.
     */
    private void authenticateWorkspace(Enrollment.Response registrationResponse) {
        if (registrationResponse == null || Utilities.isNullOrEmpty(registrationResponse.emmAuthToken)) {
            mLogger.error("Incorrectly entered authenticateWorkspace() without data");
            setEnrollmentState(false, null);
            // The response may be null here, so its error code is set only when it exists and the
            // callback may receive null.
            if (registrationResponse != null) {
                registrationResponse.setErrorCode(AbstractNetworkResponse.RESULT_ERROR_EMM_AUTHENTICATION_FAILED);
            }
            notifyListeners(registrationResponse);
        } else {
            try {
                // Convert EMM token to string
                byte[] decoded = Base64.decode(registrationResponse.emmAuthToken.getBytes(), Base64.DEFAULT);
                final String emmAuthToken = new String(decoded, StandardCharsets.UTF_8);

                final AndroidForWorkAccountSupport workAccountSupport = GoogleUtilities.getAndroidForWorkAccountSupport();

                if (workAccountSupport == null) {
                    mLogger.error("Unable to acquire AndroidForWorkAccountSupport!");
                    setEnrollmentState(false, null);
                    registrationResponse.setErrorCode(AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_SUPPORT_FAILED);
                    notifyListeners(registrationResponse);
                } else {
                    mLogger.info("Adding Google Managed Play Account");

                    // Completion is reported from whichever of these two callbacks the library
                    // invokes.
                    workAccountSupport.addAndroidForWorkAccount(emmAuthToken, new WorkAccountAddedCallback() {
                        @Override
                        public void onAccountReady(Account account, String accountName) {
                            mLogger.info("Successfully added managed play account to the work profile");

                            setEnrollmentState(true, registrationResponse);
                            notifyListeners(registrationResponse);
                        }

                        @Override
                        public void onFailure(Error error) {
                            mLogger.error(String.format("Failed adding afw account: %s", error.name()));

                            setEnrollmentState(false, null);
                            // The library's error is translated into an enrollment error code
                            // before the callback sees the response.
                            registrationResponse.setErrorCode(androidForWorkAccountErrorToEnrollmentError(error));
                            notifyListeners(registrationResponse);
                        }
                    });
                }
            } catch (Exception e) {
                mLogger.error(e);
                setEnrollmentState(false, null);
                registrationResponse.setErrorCode(AbstractNetworkResponse.RESULT_ERROR_EMM_EXCEPTION);
                notifyListeners(registrationResponse);
            }
        }
    }

    /**
     * Maps a working-environment error to an enrollment error code. Listed constants share group
     * codes; any unlisted constant keeps the default RESULT_ERROR_EMM_BASE minus its ordinal, e.g.
     * an unlisted constant at ordinal 4 gives that base minus 4.
     */
    public static Integer androidForWorkEnvironmentErrorToEnrollmentError(WorkingEnvironmentCallback.Error error) {
        Integer result = AbstractNetworkResponse.RESULT_ERROR_EMM_BASE - error.ordinal();

        switch (error) {
            case PLAY_STORE_NOT_FOUND:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_STORE_NOT_FOUND;
                break;

            case PLAY_STORE_OUTDATED:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_STORE_OUTDATED;
                break;

            case PLAY_STORE_SIGNATURE_MISMATCH:
            case PLAY_STORE_DOWNLOAD_FAILED:
            case PLAY_STORE_DOWNLOAD_TIMEOUT:
            case PLAY_STORE_INSTALL_FAILED:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_STORE_OTHER;
                break;

            case PLAY_SERVICES_NOT_FOUND:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_SERVICES_NOT_FOUND;
                break;

            case PLAY_SERVICES_OUTDATED:
            // EXCEPTION and FAILED_PRECONDITION are reported with the same code as outdated Play
            // Services.
            case EXCEPTION:
            case FAILED_PRECONDITION:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_SERVICES_OUTDATED;
                break;

            case PLAY_SERVICES_SESSION_NOT_FOUND:
            case PLAY_SERVICES_PACKAGE_UPDATE_FAILED:
            case PLAY_SERVICES_UPDATE_FAILED_TO_START:
            case PLAY_SERVICES_UPDATE_CONNECTION_FAILED:
            case PLAY_SERVICES_UPDATE_REMOTE_FAILURE:
            case PLAY_SERVICES_UPDATE_TIMEOUT:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_PLAY_SERVICES_OTHER;
                break;

            case FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API:
            case ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT:
            case FAILED_TO_REMOVE_ENROLLER_ACCOUNT:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_UNDEFINED;
                break;

           default: break;
        }

        return result;
    }

    /**
     * Same scheme for account-adding errors: three constants have fixed codes, and any other
     * yields RESULT_ERROR_EMM_ACCOUNT_BASE minus its ordinal, e.g. an unlisted constant at ordinal
     * 4 gives that base minus 4.
     */
    private static Integer androidForWorkAccountErrorToEnrollmentError(com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback.Error error) {
        Integer result = AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_BASE - error.ordinal();

        switch (error) {
            case EXCEPTION_ADDING_ACCOUNT:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_EXCEPTION;
                break;

            case EMPTY_TOKEN:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_TOKEN_EMPTY;
                break;

            case FAILED_PRECONDITION:
                result = AbstractNetworkResponse.RESULT_ERROR_EMM_ACCOUNT_PRECONDITION;
                break;

           default: break;
        }

        return result;
    }


    /**
     * Records the enrollment flag in both DeviceAPI and the property store, then stores the
     * notification service, Google project ID and Firebase configuration from the response. A null
     * response or empty fields store empty strings, so a failed enrollment overwrites earlier
     * values with empty ones.
     */
    private void setEnrollmentState(boolean isEnrolled, Enrollment.Response registrationResponse) {
        DeviceAPI.setEnrolled(isEnrolled);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_ENROLLED, isEnrolled ? "true" : "false");

        final String notificationService = registrationResponse != null && !Utilities.isNullOrEmpty(registrationResponse.notificationService) ? registrationResponse.notificationService : "";

        DeviceAPI.setNotificationService(notificationService);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_NOTIFICATION_SERVICE, notificationService);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_GMS_TOKEN, registrationResponse != null && !Utilities.isNullOrEmpty(registrationResponse.googleProjectId) ? registrationResponse.googleProjectId : "");
        // The Firebase configuration is stored under a fixed package-name key.
        APIFactory.getPropertyStore().storeFirebaseConfiguration("com.renvoro.enterprise", registrationResponse != null && !Utilities.isNullOrEmpty(registrationResponse.fcmGoogleServicesConfig) ? registrationResponse.fcmGoogleServicesConfig : "");
    }
}
