/*
 * Runs a device sync with the management server as background work and reports each stage to
 * listeners through local broadcasts. onHandleWork resolves the sync type, refreshes Firebase
 * settings when Firebase is in use, and sends a full sync request that buildFullSyncRequest
 * assembles from device properties and installed apps. After a successful SYNC_ALL, getPolicies
 * fetches, stores and enforces the assigned policies, and a successful SetInformationResponse is
 * followed by a second full sync. A static flag makes calls that arrive while it is set return
 * without doing anything. mSyncType is set at the start of each run and read by
 * buildFullSyncRequest.
 */
package com.renvoro.enterprise.service;

import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.ComplianceAPI;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.api.ITransportAPI;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.FirebaseConfiguration;
import com.renvoro.enterprise.beans.GetPolicies;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.beans.BooleanNetworkResponse;
import com.renvoro.enterprise.beans.InstallCertResponse;
import com.renvoro.enterprise.beans.ServerConnectFailureResponse;
import com.renvoro.enterprise.beans.SetInformationResponse;
import com.renvoro.enterprise.beans.Software;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.beans.Sync;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.google.FirebaseUtilities;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.policy.PolicyUtils;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.tasks.UpdateWorkEnvironmentTask;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SyncIntentService extends JobIntentService {
	private static final Logger mLogger = Logger.getLogger(SyncIntentService.class);

	/**
	 * Static, so every instance shares it. It is set on entry to onHandleWork and cleared in that
	 * method's first finally block, which runs before the follow-up sync and the closing
	 * broadcasts, so isSyncInProgress already reports false during those steps.
	 */
	private static transient boolean _syncInProgress = false;

	/**
	 * Intent extra holding the sync type. A missing or empty value becomes "SYNC_ALL", the only
	 * value that makes a successful sync go on to fetch policies.
	 */
	public static final String SYNC_TYPE = "sync_type";
	/**
	 * Action of the local broadcast sent by publishProgress; the three keys below name its extras.
	 */
	public static final String UPDATE_STATUS = "update-status";
	public static final String ACTION_RESYNC = "action-resync";
	public static final String UPDATE_STATUS_SHOW_PROGRESS = "status_show_progress";
	public static final String UPDATE_STATUS_MESSAGE = "status_message";
	public static final String UPDATE_STATUS_ERROR_CODE = "status_error_code";

	public static final int RESULT_SUCCESS = 1;

	public static boolean isSyncInProgress() {
		return _syncInProgress;
	}

	/**
	 * Assigned at the start of each onHandleWork run and read by buildFullSyncRequest, so it must
	 * be set before any request is built.
	 */
	private String mSyncType;

	public SyncIntentService() {
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// A call that arrives while the flag is set is dropped: it neither syncs nor broadcasts
		// any status.
		if (!_syncInProgress) {
			_syncInProgress = true;

			// Probably a good time to ensure LockTask is re-enabled before checking compliance
			RenvoroAgent.getInstance().setLockTaskTemporarilyDisabled(false);

			// Resume work environment policies and broadcast status update
			new UpdateWorkEnvironmentTask(false).execute();

			boolean success = false;
			mSyncType = intent.getStringExtra(SYNC_TYPE);
			if (Utilities.isNullOrEmpty(mSyncType)) {
				mSyncType = "SYNC_ALL";
			}

			// Set only when the failure status has already been broadcast
			boolean externalError = false;
			// Stays null on the success path and on paths that have already broadcast their own
			// error; a null code reaches listeners as a null extra.
			Integer resultCode = null;
			AbstractNetworkResponse response = null;
			try {
				// Broad cast status
				publishProgress(true, RenvoroAgent.getAppContext().getResources().getString(R.string.sync_in_progress), null);

				// Force refresh of system properties before building sync request
				APIFactory.getDeviceAPI().query(RenvoroAgent.getAppContext());

				if (mSyncType == null || mSyncType.isEmpty()) {
					mSyncType = "SYNC_ALL";
				}

				// A Firebase connect or certificate failure ends the run here. The finally block
				// still clears the flag, but the closing status block and the
				// password-requirements broadcast are skipped. A null response, which is what
				// comes back when Google Play is unavailable, matches neither check, so the sync
				// continues.
				if (DeviceAPI.useFirebase()) {
					AbstractNetworkResponse firebaseResponse = getFirebaseSettings();

					if (firebaseResponse instanceof ServerConnectFailureResponse) {
						// Broad cast errors
						publishProgress(false,
								RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
								1);
						return;
					}
					else if (firebaseResponse instanceof InstallCertResponse) {
						// Broad cast errors
						publishProgress(false,
								RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
								AbstractNetworkResponse.RESULT_ERROR_UNTRUSTED_SERVER_CERTIFICATE);
						return;
					}
				}

				// No issues, so continue...

				Sync.Request request = buildFullSyncRequest();
				response = APIFactory.getTransportAPI().sync(request);
				if (response != null) {
					if (response instanceof SetInformationResponse) {
						SetInformationResponse r = (SetInformationResponse) response;
						success = r.isSuccess();
						if (success) {
							if (mSyncType.equals("SYNC_ALL")) {
								success = getPolicies(DeviceAPI.getDeviceId());
							}

						}
						else {
							// An acquisition value of 0 or 1 passes the server's own result code
							// on to the closing broadcast. Any other value is reported at once
							// with the wait-for-Android-ID code, and externalError keeps the
							// closing block from sending a second status.
							if (r.mAndroidIdAcquisition == 0 ||
									r.mAndroidIdAcquisition == 1) {
								resultCode = r.mResultCode;
								mLogger.error(String.format(Locale.US, "Received resultCode: %d", resultCode));
								success = false;
							}
							else {
								externalError = true;
								resultCode = AbstractNetworkResponse.RESULT_ERROR_EMM_WAIT_FOR_ANDROID_ID;
								success = false;
								// Broad cast errors
								publishProgress(false,
										RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
										resultCode);
							}
						}
					}
					else if (response instanceof BooleanNetworkResponse) {
						// Atlas answers a sync with a BooleanNetworkResponse.
						success = ((BooleanNetworkResponse) response).mData;
						// Applies the same policy step as the SetInformationResponse branch, but
						// this path never gets the follow-up sync below.
						if (success && mSyncType.equals("SYNC_ALL")) {
							success = getPolicies(DeviceAPI.getDeviceId());
						}
					}
					else if (response instanceof ServerConnectFailureResponse) {
						// externalError stays false here and in the certificate branch, so the
						// closing block also broadcasts a failure, with a null code.
						success = false;
						// Broad cast errors
						publishProgress(false,
								RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
								AbstractNetworkResponse.RESULT_ERROR_EMPTY_RESPONSE);
					}
					else if (response instanceof InstallCertResponse) {
						success = false;
						// Broad cast errors
						publishProgress(false,
								RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
								AbstractNetworkResponse.RESULT_ERROR_UNTRUSTED_SERVER_CERTIFICATE);
					}
					else {
						// Any other response type is only logged here; the closing block
						// broadcasts the incorrect-data code.
						resultCode = AbstractNetworkResponse.RESULT_ERROR_INCORRECT_RESPONSE_DATA;
						success = false;
						mLogger.error(String.format("Received unexpected response type: %s", response.toString()));
					}
				}
				else {
					// A null response means the server gave no answer and maps to the
					// server-not-found code.
					resultCode = AbstractNetworkResponse.RESULT_ERROR_SERVER_NOT_FOUND;
					success = false;
					mLogger.error("Sync failed - MDM server failed to respond");
				}
			}
			catch (Exception e) {
				// An exception from getPolicies after a successful sync also lands here. response
				// still holds the successful SetInformationResponse, so the follow-up sync below
				// still runs, but success stays false.
				resultCode = AbstractNetworkResponse.RESULT_UNKNOWN_ERROR;
				success = false;
				mLogger.error("Sync failed due to unhandled exception", e);
			}
			finally {
				_syncInProgress = false;
			}


			// Properties are queried again so the second request carries the current device state.
			// For example, if the follow-up returns a SetInformationResponse with isSuccess false,
			// success becomes true & false = false and the closing block broadcasts a failure with
			// a null code. A null or differently typed follow-up response leaves success
			// unchanged.
			if (response instanceof SetInformationResponse && ((SetInformationResponse) response).isSuccess()) {
				// Send a fresh full sync after the successful one
				APIFactory.getDeviceAPI().query(RenvoroAgent.getAppContext());
				Sync.Request request = buildFullSyncRequest();
				response = APIFactory.getTransportAPI().sync(request);
				if (response != null) {
					if (response instanceof SetInformationResponse) {
						success &= ((SetInformationResponse) response).isSuccess();
					}
				}
			}

			if (!externalError) {
				if (success) {
					// Broad cast status
					publishProgress(false,
							RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_completed),
							null);
				}
				else {
					// Broad cast errors
					publishProgress(false,
							RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
							resultCode);
				}
			}
			// Trigger password update
			DeviceOwnerReceiver.sendPasswordRequirementsChanged(RenvoroAgent.getAppContext());
		}
	}

	/**
	 * Starts from the map returned by getProperties and adds the sync type, scan type "full", and
	 * compliance as the string "true" or "false". The values of the installed-apps map become the
	 * software list, and a null map leaves that list as the request created it.
	 */
	private Sync.Request buildFullSyncRequest() {
		Sync.Request request = new Sync.Request();
		request.mDeviceGuid = DeviceAPI.getDeviceId();
		request.properties = APIFactory.getDeviceAPI().getProperties();
		request.properties.put(ITransportAPI.KEY_SYNC_TYPE, mSyncType);
		request.properties.put(ITransportAPI.KEY_SCAN_TYPE, "full");
		request.properties.put(Configuration.NAME_COMPLIANCE_STATUS, String.valueOf(ComplianceAPI.isDeviceCompliant()));

		HashMap<String, Software> installedApps = APIFactory.getDeviceAPI().getInstalledApps();
		if (installedApps != null) {
			for (Map.Entry<String, Software> entry : installedApps.entrySet()) {
				request.software.add(entry.getValue());
			}
		}

		return request;
	}

	/*
	 * Broadcast a sync status to listeners
	 */
	private void publishProgress(boolean showProgress, String message, Integer errorCode) {
		// errorCode is an Integer, so overload resolution picks putExtra(String, Serializable)
		// without unboxing, and a null code is stored as a null extra. The %d in the log line
		// prints "null" for it.
		Intent intent = new Intent(UPDATE_STATUS);
		intent.putExtra(UPDATE_STATUS_SHOW_PROGRESS, showProgress);
		intent.putExtra(UPDATE_STATUS_MESSAGE, message);
		intent.putExtra(UPDATE_STATUS_ERROR_CODE, errorCode);
		mLogger.info(String.format(Locale.US, "Broadcasting sync status: %s, %s, %d", showProgress, message, errorCode));
		LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(intent);
	}

	private AbstractNetworkResponse getFirebaseSettings() {
		// Get latest configuration
		boolean enableFirebase = false;
		AbstractNetworkResponse response = null;

		// Without Google Play the method returns null, which onHandleWork treats as no error.
		if (GoogleUtilities.isGooglePlayAvailable(RenvoroAgent.getAppContext())) {
			FirebaseConfiguration previousConfig = FirebaseConfiguration.load();
			FirebaseConfiguration newConfig = null;

			String deviceId = DeviceAPI.getDeviceId();
			response = APIFactory.getTransportAPI().getFirebaseConfiguration(deviceId);
			if (response instanceof StringNetworkResponse) {
				StringNetworkResponse googleResponse = (StringNetworkResponse) response;
				if (!Utilities.isNullOrEmpty(googleResponse.mData)) {
					try {
						newConfig = FirebaseConfiguration.parse(RenvoroAgent.getAppContext().getPackageName(), googleResponse.mData);
						// The new config is stored and Firebase is reinitialized only when the
						// parsed config differs from the stored one. An unchanged config, an empty
						// body or a parse error, which leaves newConfig null, changes nothing.
						enableFirebase = !newConfig.equals(previousConfig);
						if (enableFirebase) {
							newConfig.store();
						}
					}
					catch (IllegalArgumentException e) {
						mLogger.error(e);
					}
				}
			}

			if (enableFirebase) {
				FirebaseUtilities.initializeFirebase(RenvoroAgent.getAppContext());
				try {
					FirebaseUtilities.register(RenvoroAgent.getAppContext());
				}
				catch (IOException e) {
					mLogger.error(e);
				}
			}
		}
		else {
			mLogger.debug("Unable to confirm Google Play available");
		}

		// Returns the raw transport response rather than any Firebase result, so the caller can
		// detect connect and certificate failures.
		return response;
	}

	/**
	 * Returns true only when the policies were stored and enforceAssignedPolicies succeeded; that
	 * path returns early. Every other path ends with the get-policies error broadcast.
	 */
	private boolean getPolicies(final String deviceId) {
		// Broad cast status
		publishProgress(true,
				RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_get_policies),
				null);

		boolean success = false;

		AbstractNetworkResponse response = APIFactory.getTransportAPI().getPolicies(deviceId);
		if (response != null) {
			if (response instanceof GetPolicies.Response) {
				GetPolicies.Response responseObj = (GetPolicies.Response) response;

				publishProgress(true,
						RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_updating_policies),
						null);

				// A failed runtime-permission write is only logged, and policy processing
				// continues.
				if (!APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_DEFAULT_RUNTIME_PERMISSION,
						responseObj.afeRuntimePermission)) {
					mLogger.error("Error while updating/inserting the Runtime Permission record!");
				}

				if (APIFactory.getPolicyAPI().updateAssignedPolicies(responseObj.policies)) {
					publishProgress(true,
							RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_enforcing_policies),
							null);

					success = APIFactory.getPolicyAPI().enforceAssignedPolicies();

					// Task statuses are sent only when enforcement produced a non-empty map.
					HashMap<Integer, Integer> taskStatusMap = APIFactory.getPolicyAPI().getTaskStatus();
					if (taskStatusMap != null && !taskStatusMap.isEmpty()) {
						APIFactory.getTransportAPI().sendTaskStatus(deviceId, taskStatusMap);
					}
					else {
						mLogger.info("No tasks to report status for");
					}

					if (responseObj.actions != null && !responseObj.actions.isEmpty()) {
						APIFactory.getPropertyStore().save(responseObj.actions);
					}
					return success;
				}
				else {
					mLogger.error("Error processing assigned policies!");
					publishProgress(true,
							RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_updating_policies_error),
							null);
					// When the policies cannot be stored, each task of each assigned policy is
					// reported as failed. PolicyUtils supplies the task keys, and every value is
					// replaced with TASK_STATUS_FAILED.
					if (responseObj.policies != null && !responseObj.policies.isEmpty()) {
						// Report every task of the assigned policies as failed
						HashMap<Integer, Integer> taskStatusMap = new HashMap<>();
						for (AssignedPolicy policy : responseObj.policies) {
							HashMap<Integer, Integer> pTaskStatusMap = PolicyUtils.initializeTaskStatusMap(policy);
							for (Map.Entry<Integer, Integer> entry : pTaskStatusMap.entrySet()) {
								taskStatusMap.put(entry.getKey(), IPolicy.TASK_STATUS_FAILED);
							}
						}

						APIFactory.getTransportAPI().sendTaskStatus(deviceId, taskStatusMap);
					}
				}
			}
			else if (response instanceof ServerConnectFailureResponse) {
				// Broad cast errors
				publishProgress(false,
						RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
						1);
			}
			else if (response instanceof InstallCertResponse) {
				// Broad cast errors
				publishProgress(false,
						RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_failed),
						AbstractNetworkResponse.RESULT_ERROR_UNTRUSTED_SERVER_CERTIFICATE);
			}
		}

		// Broad cast errors
		publishProgress(true,
				RenvoroAgent.getAppContext().getResources().getString(R.string.status_sync_get_policies_error),
				null);

		// success is still false on every path that reaches here. A connect or certificate failure
		// gets its own error status before the trailing one, while a null or unrecognized response
		// gets only the trailing one.
		return success;
	}
}
