package com.renvoro.enterprise.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.AtlasPolicies;
import com.renvoro.enterprise.beans.BooleanNetworkResponse;
import com.renvoro.enterprise.beans.DownloadEULAResponse;
import com.renvoro.enterprise.beans.Enrollment;
import com.renvoro.enterprise.beans.GetPolicies;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.beans.PolicyStatus;
import com.renvoro.enterprise.beans.ReportUnenrollmentRequest;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.beans.Sync;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.google.FirebaseUtilities;
import com.renvoro.enterprise.google.GoogleUtilities;
import com.renvoro.enterprise.network.AtlasCertificateHelper;
import com.renvoro.enterprise.network.IAtlasConstants;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Implements the transport calls against the MDM REST endpoints under /mdm/api/v1. Callers get
 * null for unsupported calls, for missing input and for some network failures, so a null result
 * has to be handled everywhere.
 */
public class AtlasTransportAPI implements ITransportAPI, IAtlasConstants {
    private static Logger mLogger = Logger.getLogger(AtlasTransportAPI.class);

    /**
     * Sync property keys that are renamed before upload. It is filled once in the static block and
     * only read after that.
     */
    private static final HashMap<String, String> mPropertyKeyTranslations = new HashMap<String, String>();
    static {
        mPropertyKeyTranslations.put(Configuration.NAME_WIFI_SSID, "Wifi.SSID");
        mPropertyKeyTranslations.put(Configuration.NAME_WIFI_BSSID, "Wifi.BSSID");
        mPropertyKeyTranslations.put(Configuration.NAME_GPS, "GPS.Last");
        mPropertyKeyTranslations.put(Configuration.NAME_BATTERY_LEVEL, "Battery.Level");
    }

    /**
     * Downloads the EULA terms from the server
     *
     * @param serverAddress    The base url of the server to download the EULA from
     * @param requestType      Unused
     * @param downloadEndpoint Unused
     * @return Returns an AbstractNetworkResponse, which is really a DownloadEULAResponse
     * object, or null if the server host could not be resolved
     */
    @Override
    public AbstractNetworkResponse getEULA(String serverAddress, int requestType, String downloadEndpoint) {
        DownloadEULAResponse wrapperObj = new DownloadEULAResponse();
        // This request uses no retries, the default SSL setup and an Accept of text/html. The
        // requestType and downloadEndpoint arguments are ignored.
        NetworkResponse response = sendGet(parseServerAndEnrollPath(serverAddress)[0], V1_EULA, null, false, false, "text/html");

        // sendGet never returns null. It sets UNKNOWN_HOST_ERROR only when the host name cannot be
        // resolved, so only that case returns null here.
        if (response.networkCode == UNKNOWN_HOST_ERROR) {
            // There was no network connection at all. Returning null wrapper object
            // will cause this to be retried later.
            return null;
        }

        // Validate the response
        if (validateEulaNetworkResponse(response)) {
            wrapperObj.setEULA(response.response);
            wrapperObj.setErrorCode(0);
        } else {
            // Error code 2 covers any non-2xx status and any empty body.
            wrapperObj.setErrorCode(2);
        }

        return wrapperObj;
    }

    /**
     * Retrieves the Firebase configuration
     *
     * @param uuid The UUID of the device
     * @return Returns a StringNetworkResponse with empty data, or null if the UUID is
     * missing or Play Services are not available
     */

    @Override
    public AbstractNetworkResponse getFirebaseConfiguration(String uuid) {
        // Returns null when the UUID is missing or Play Services are absent. Otherwise it returns
        // empty data, never a downloaded file.
        if (Utilities.isNullOrEmpty(uuid)) {
            mLogger.error("Passed null or empty deviceGuid to getGoogleAccount()");
            return null;
        }

        if (!GoogleUtilities.isGooglePlayAvailable(RenvoroAgent.getAppContext())) {
            mLogger.info("getGoogleAccount() failed -- Play Services not installed on device");
            return null;
        }

        // No configuration file is provided; return empty data
        StringNetworkResponse wrapperObj = new StringNetworkResponse();
        wrapperObj.mData = "";
        return wrapperObj;
    }


    /**
     * Gets the raw policy information from the server
     *
     * @param uuid The UUID of the device to get the policy for
     * @return Returns a GetPolicies.Response object
     */
    @Override
    public AbstractNetworkResponse getPolicies(String uuid) {
        // The base server, without an enrollment path that the configured address may hold.
        String serverAddress = parseServerAndEnrollPath(APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS))[0];

        String path = String.format(Locale.US, V1_POLICIES, uuid);
        // This request retries on 408 and uses the LDMS SSL context when the server address is
        // HTTPS.
        NetworkResponse response = sendGet(serverAddress, path, null, true, true, null);
        GetPolicies.Response wrapperObj = null;

        // sendGet always returns an object; only a 200 carries policies, so a failed request's
        // error body is not parsed.
        if (response == null) {
            return null;
        }

        // Parse the response
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        try {
            // If parsing fails or the status is not 200, the result stays null, but FCM
            // registration below still runs.
            if (response.networkCode == HttpURLConnection.HTTP_OK) {
                AtlasPolicies.Response atlasResp = gson.fromJson(response.response, AtlasPolicies.Response.class);
                // Return policies
                wrapperObj = new GetPolicies.Response(atlasResp);
            }
        } catch(Exception e){
            mLogger.error(e);
        }

        // FCM registration is repeated on every policy fetch whenever the service is "fcm",
        // whatever the policy result was.
        String messagingService = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_NOTIFICATION_SERVICE);

        // Only an empty or missing service value is logged as unsupported. Any other value besides
        // "fcm" is skipped without a log.
        if (!Utilities.isNullOrEmpty(messagingService)) {
            if (messagingService.equals("fcm")) {
                try {
                    FirebaseUtilities.register(RenvoroAgent.getAppContext());
                } catch (Exception e) {
                    mLogger.error("Unable to register FCM " + e.getMessage());
                    mLogger.error(e);
                }
            } 
        } else {
            mLogger.error(String.format("Unsupported messaging service: %s", messagingService));
        }

        return wrapperObj;
    }

    /**
     * Attempts enrollment with the server
     *
     * @param enrollRequest Request object that provides the server with the enrollment
     *                      details.
     * @return Returns an Enrollment.Response on success or when the request could not be
     * sent, otherwise an ErrorResponse with the error code set to indicate the failure.
     */
    @Override
    public AbstractNetworkResponse enroll(Enrollment.Request enrollRequest) {
        String serverAddress = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
        String enrollServiceUrl = null;
        String[] serverResult = parseServerAndEnrollPath(serverAddress);
        if (serverResult != null && serverResult.length >= 2 && serverResult[1] != null && !serverResult[1].trim().isEmpty()) {
            enrollServiceUrl = serverResult[1].trim();
        } else {
            enrollServiceUrl = V1_ENROLLMENT;
        }

        // Serialize request to JSON
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        String requestJson = gson.toJson(enrollRequest);

        mLogger.debug(String.format("Attempting enrollment with id = %s and server = %s", enrollRequest.uuid, serverAddress));

        // Connect to the server via HTTP
        NetworkResponse response = sendPost(serverResult[0], enrollServiceUrl, requestJson, false, false);

        Enrollment.Response wrapperObject = null;
        if (response == null) {
            mLogger.error(String.format("Failed sending enrollment request to server: %s", serverAddress));
            wrapperObject = new Enrollment.Response();
            wrapperObject.setErrorCode(-101);
        } else if (response.networkCode == 200) {
            // Parse enrollment response
            wrapperObject = null;
            int errValue = 0;
            try {
                // Gson returns null for an empty body, which ends up as error code 99 below.
                wrapperObject = gson.fromJson(response.response, Enrollment.Response.class);
            } catch (Exception e) {
                errValue = -100;
            }

            // Gson returns null for an empty body and a parse exception also leaves this null, so
            // both cases return error 99 rather than -100.
            if (wrapperObject == null) {
                mLogger.error("Unable to parse result from successful enrollment request???");
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrorCode(99);
                return errorResponse;
            }
            wrapperObject.setErrorCode(errValue);
        } else {
            // Parse our error response
            ErrorResponse errorResponse;
            // For a non-200 status the error body is parsed. An empty body gives null, and the
            // method then returns null.
            try {
                errorResponse = gson.fromJson(response.response, ErrorResponse.class);
            } catch (Exception e) {
                errorResponse = new ErrorResponse();
            }
            if (errorResponse != null) {
                // Auth failures map to 131 and 503 maps to -102. Any other status keeps the code
                // parsed from the server.
                if (response.networkCode == 401 || response.networkCode == 403) {
                    errorResponse.setErrorCode(131);
                } else if (response.networkCode == 503) {
                    errorResponse.setErrorCode(-102);
                }
            }
            if (errorResponse == null) {
                mLogger.error(String.format("No response data from failed enrollment request. Response code %d", response.networkCode));
            } else {
                mLogger.debug(String.valueOf(errorResponse.getErrorCode()));
                mLogger.debug(errorResponse.getUserMessage());
                mLogger.debug(errorResponse.getDeveloperMessage());
                mLogger.debug(errorResponse.getMoreInfo());

                // When already enrolled, store the previous device UUID and token returned from the server.
                int errValue = -100;
                // On 409 with server code 171, the previous UUID and token are stored so the old
                // enrollment can be reported later. Both values must be present or nothing is
                // stored.
                if (response.networkCode == 409) {
                  errValue = errorResponse.getErrorCode();
                  if (errValue == 171 &&
                        errorResponse.getResponseDetail() != null &&
                        errorResponse.getResponseDetail().token != null &&
                        errorResponse.getResponseDetail().uuid != null ) {
                      APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_UNENROLLMENT_UUID, errorResponse.getResponseDetail().uuid);
                      APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_UNENROLLMENT_TOKEN, errorResponse.getResponseDetail().token);
                  }
                }
                // The HTTP status is copied in only for non-409 responses whose code is still 0. A
                // 409 with code 0 stays 0, and 131 and -102 are never replaced.
                if (errValue == -100 && errorResponse.getErrorCode() == 0 ) {
                    //re-assign the HTTP failure code if we have success.
                    errorResponse.setErrorCode(response.networkCode);
                }
            }
            return errorResponse;
        }

        return wrapperObject;
    }

    @Override
    public AbstractNetworkResponse authenticateEnrollment(String uuid, String token, String apiVersion){
       
        // Returns null whether or not the arguments are present.
        if (Utilities.isNullOrEmpty(uuid) || Utilities.isNullOrEmpty(token) || Utilities.isNullOrEmpty(apiVersion)) {
            mLogger.error("authenticateEnrollment() failed, missing parameters");
            return null;
        }

        // Not supported; always returns null
        return null;
    }
    /**
     * Reports the error and escrow/decryption data for a failed uninstall operation
     * @param request A {@link ReportUnenrollmentRequest} filled out with the error detail
     * @return Always returns null.
     */
    @Override
    public AbstractNetworkResponse reportUnenrollment(ReportUnenrollmentRequest request){
    	// Returns null whether or not the request is complete.
    	if (request == null || Utilities.isNullOrEmpty(request.uuid) || Utilities.isNullOrEmpty(request.token)) {
    		mLogger.error("reportUnenrollment() failed, missing parameters");
            return null;
        }

        // Not supported; always returns null
        return null;
    }

    /**
     * Syncs inventory information with the server
     *
     * @param syncContent The list of properties to upload to the server
     * @return Returns a BooleanNetworkResponse. <b>mData</b> will be true if the
     * server responded with HTTP 200. A false value will always be
     * returned for network or server errors.
     */
    @Override
    public AbstractNetworkResponse sync(Sync.Request syncContent) {
        if (syncContent == null) {
            mLogger.error("Missing request data for sync method");
            return null;
        }

        // These two keys are added to the caller's map before translation. Neither is in the
        // translation table, so they go out unchanged.
        syncContent.properties.put("AndroidAgentType", "Android For Work");

        String groupName = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_GROUP);
        syncContent.properties.put("GroupName", (groupName == null ? "" : groupName));

        // Build the service URL
        String serverAddress = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
        String[] serverResult = parseServerAndEnrollPath(serverAddress);
        // A path in the configured address is the enrollment path; the properties have their own
        // path on the base server.
        String path = String.format(Locale.US, V1_PROPERTIES, syncContent.mDeviceGuid);

        // Translate property keys for the server
        syncContent.properties = translatePropertyKeys(syncContent.properties);

        // Attempt the sync
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        String requestJson = gson.toJson(syncContent);

        mLogger.debug(String.format("Attempting sync with id = %s and server = %s", syncContent.mDeviceGuid, serverAddress));

        // This request retries on 408 and uses the LDMS SSL context.
        NetworkResponse response = sendPost(serverResult[0], path, requestJson, true, true);

        BooleanNetworkResponse resultWrapper = new BooleanNetworkResponse();

        // Process
        if (response == null) {
            mLogger.error(String.format("Failed sending properties message to server: %s", serverAddress));
            resultWrapper.mData = false;
            resultWrapper.setErrorCode(2);
        } else {
            // Any 200 is treated as success, whatever the body says. For other statuses the HTTP
            // code becomes the error code and the raw body becomes the user message.
            if (response.networkCode == 200) {
                response.response.equals("\"Success\"");
                resultWrapper.mData = true;
                resultWrapper.setErrorCode(0);
            } else {
                resultWrapper.mData = false;
                resultWrapper.setErrorCode(response.networkCode);
                resultWrapper.setUserMessage(response.response);
            }
        }
        return resultWrapper;
    }

    /**
     * The status of tasks as determined by the current scan cycle
     *
     * @param uuid       The device the tasks are for
     * @param taskStatus The task status. Task ID is the key and the status is the value.
     * @return Always returns null.
     */
    @Override
    public AbstractNetworkResponse sendTaskStatus(String uuid, HashMap<Integer, Integer> taskStatus) {

        // uuid is not checked here. A null uuid is formatted into the path as "null".
        if (taskStatus == null || taskStatus.isEmpty()) {
            mLogger.error("Missing request data for sendTaskStatus method");
            return null;
        }

        // Build the service URL on the base server, without an enrollment path
        String serverAddress = parseServerAndEnrollPath(APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS))[0];
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        PolicyStatus.Request requestObj;
        NetworkResponse response;

        // Each task ends up in at most one set. Statuses other than FAILED and SUCCESS are not
        // reported.
        Set<Integer> failedTasksSet = new HashSet<Integer>();
        Set<Integer> successfulTasksSet = new HashSet<Integer>();

        String path = String.format(Locale.US, V1_POLICIES, uuid);

        // For all those that were successful AND not included in the failed tasks...
        Set<Entry<Integer, Integer>> entrySet = taskStatus.entrySet();
        for (Entry<Integer, Integer> entry : entrySet) {
            if (entry.getValue().equals(IPolicy.TASK_STATUS_FAILED)) {
                // Remove from success list and add to failure to ensure another status request isn't made
                successfulTasksSet.remove(entry.getKey());
                failedTasksSet.add(entry.getKey());
            } else if (entry.getValue().equals(IPolicy.TASK_STATUS_SUCCESS) && !failedTasksSet.contains(entry.getKey())) {
                successfulTasksSet.add(entry.getKey());
            }
        }

        // Failures are sent before successes, each as one PUT to the same path. The result is only
        // logged and not returned.
        if (!failedTasksSet.isEmpty()) {
            requestObj = new PolicyStatus.Request();
            requestObj.UUID = uuid;
            requestObj.taskIdList = Utilities.toString(failedTasksSet, ",");
            requestObj.taskStatus = IPolicy.TASK_STATUS_FAILED;

            // Send the request
            response = sendPut(serverAddress, path, gson.toJson(requestObj), true, true);

            // sendPut always returns an object, so reading networkCode here is fine.
            if (response.networkCode != 200) {
                mLogger.error(String.format(" Failure updating task status to 'FAILED' for tasks: %s", requestObj.taskIdList));
            }
        }

        if (!successfulTasksSet.isEmpty()) {
            requestObj = new PolicyStatus.Request();
            requestObj.UUID = uuid;
            requestObj.taskIdList = Utilities.toString(successfulTasksSet, ",");
            requestObj.taskStatus = IPolicy.TASK_STATUS_SUCCESS;

            // Send the request
            response = sendPut(serverAddress, path, gson.toJson(requestObj), true, true);

            if (response.networkCode != 200) {
                mLogger.error(String.format(" Failure updating task status to 'SUCCESS' for tasks: %s", requestObj.taskIdList));
            }
        }

        // Returns null in every case, including when one or both updates fail.
        return null;
    }
    
    @Override
    public AbstractNetworkResponse uploadDeviceLogs(String fileName, String uploadCommand, File logZipFile){
    	// Returns null whether or not the arguments are present.
    	if (Utilities.isNullOrEmpty(fileName) || Utilities.isNullOrEmpty(uploadCommand) || logZipFile == null) {
    		mLogger.error("reportUnenrollment() failed, missing parameters");
            return null;
        }
    	
    	// Not supported; always returns null
        return null;
    }

    /**
     * Attempts a status submit to the user to indicate successful enrollment.
     *
     * @param responseToken            The token sent to the device in the enrollment response,
     *                                 if the enrollment was successful
     * @param serverEnrollmentResponse The return code sent to the user by the server
     * @return Will always be NULL
     */
    @Override
    public AbstractNetworkResponse enrollmentCompleted(String responseToken, int serverEnrollmentResponse) {
        // Not used for Atlas devices
        return null;
    }

    /**
     * Generic HTTP GET method that connects to the server and returns the raw network
     * response
     *
     * @param baseURL          The url of the server to connect to
     * @param webServicePath   The path of the web service on the server
     * @param parameters       Query parameters to append to the request, may be null
     * @param shouldRetry      Whether to retry with a growing delay on timeouts
     * @param networkSecurity  Whether to use the LDMS SSL context for HTTPS connections
     * @param responseType     The Accept header value, or null for JSON
     * @return Returns the raw network response.
     */
    public NetworkResponse sendGet(String baseURL, String webServicePath, HashMap<String, Serializable> parameters, boolean shouldRetry, boolean networkSecurity, String responseType) {
        // The defaults are 400 and an empty body. They are returned unchanged when the URL cannot
        // be built.
        NetworkResponse returnVal = new NetworkResponse();
        URL url = null;

        // Serialize parameters
        String paramString = "?";
        // Each pair is followed by "&", and the trailing character is cut off after the loop. For
        // example {a=1} gives "?a=1&", which becomes "?a=1". With no parameters the lone "?" is
        // cut off, leaving "".
        if (parameters != null) {
            Set<String> keys = parameters.keySet();
            for (String key : keys) {
                paramString += key + "=" + parameters.get(key).toString() + "&";
            }
        }

        // Fix up the GET request by removing the extra &, replacing spaces with %20 and set the HTTP method
        paramString = paramString.substring(0, paramString.length() - 1);
        // Only spaces are escaped. Any other reserved character in a key or value is sent as is.
        paramString = paramString.replaceAll(" ", "%20");

        // Generate the URL
        String urlAddress = null;
        try {
            // A null base URL becomes the text "null", which then fails URL parsing and yields
            // 400.
            urlAddress = buildWebServicePath(baseURL, webServicePath + paramString);
        } catch (Exception e) {
            mLogger.error("Unable to determine the server address in sendGet", e);
            return returnVal;
        }

        try {
            url = new URL(urlAddress);
        } catch (MalformedURLException e1) {
            String message = e1.getMessage();
            if (message == null) {
                message = "Unknown Exception in sendGet";
            }
            mLogger.error(message);
            returnVal.networkCode = 400;
            return returnVal;
        }

        // Wait longer before each retry
        int attempts = 0;
        // The padding grows by attempts × 20 s on each pass. The waits are 0, 20, 60, 120 and 200
        // s, which is 400 s over at most five attempts.
        int timeoutPadding = 0;

        // The loop repeats only for 408, and only when shouldRetry is set.
        do {
            if (shouldRetry) {
                // Sleep the thread for a little bit
                timeoutPadding = timeoutPadding + (attempts * 10000 * 2);
                try {
                    // An interrupt cuts the wait short but doesn't stop the retries.
                    Thread.sleep(timeoutPadding);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }

            mLogger.info(String.format("Performing GET attempt #%d to %s", ++attempts, urlAddress));

            // Open the connection
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();

                // Setup the request
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setUseCaches(false);

                // This only applies to HTTPS. If no LDMS context can be built, the default socket
                // factory is used.
                if (networkSecurity && connection instanceof HttpsURLConnection) {
                    SSLContext ctx = AtlasCertificateHelper.buildLdmsSSLContext();

                    if (ctx != null) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(ctx.getSocketFactory());
                    }
                }

                if (responseType == null) {
                    //Set to accept Json
                    connection.setRequestProperty("Accept", "application/json");
                } else {
                    connection.setRequestProperty("Accept", responseType);
                }

                // Only an exact 200 reads the input stream. Every other status, including other
                // 2xx codes, is read from the error stream.
                connection.setRequestProperty("Content-Length", String.valueOf(0));

                // Process the response
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream data = new DataInputStream(connection.getInputStream());
                    returnVal.response = convertStreamToString(data);
                    returnVal.networkCode = connection.getResponseCode();
                    data.close();
                } else {
                    InputStream data = new DataInputStream(errorStream(connection));
                    returnVal.response = convertStreamToString(data);
                    returnVal.networkCode = connection.getResponseCode();
                    data.close();
                }
            } catch (UnknownHostException e) {
                mLogger.error(e);
                // UNKNOWN_HOST_ERROR marks an unresolved host and returns without retrying. getEULA
                // relies on this value.
                returnVal.networkCode = UNKNOWN_HOST_ERROR;
                return returnVal;
            } catch (IOException e2) {
                String message = "IOException during GET";
                if (e2.getMessage() != null && !e2.getMessage().isEmpty()) {
                    message += ": " + e2.getMessage();
                }
                mLogger.error(message, e2);
                // Try to parse the return value.
                try {
                    // If the status can't be read, networkCode keeps its earlier value, which is
                    // 400 on the first attempt.
                    if (connection != null) {
                        returnVal.networkCode = connection.getResponseCode();
                    }
                } catch (IOException e3) {
                    message = e3.getMessage();
                    if (message == null) {
                        message = "Unknown Exception in sendGet-getResponseCode";
                    }
                    mLogger.error(message, e3);
                }
                // The 500 replacement applies only when the status read back as 0.
                if (returnVal.networkCode == 0) {
                    returnVal.networkCode = 500;
                } else if (returnVal.networkCode == 401 || returnVal.networkCode == 403) {
                    // There was no point in retrying since the token is not recognized by the server.
                    return returnVal;
                }
            } finally {
                connection.disconnect();
            }
        } while (shouldRetry && attempts < 5 && returnVal.networkCode == 408);

        return returnVal;
    }

    /**
     * Generic HTTP POST method that connects to the server and returns the raw network
     * response
     *
     * @param baseURL          The url of the server to connect to
     * @param webServicePath   The path of the web service on the server
     * @param parameters       The JSON body to send
     * @param shouldRetry      Whether to retry with a growing delay on timeouts
     * @param networkSecurity  Whether to use the LDMS SSL context for HTTPS connections
     * @return Returns the raw network response.
     */
    public NetworkResponse sendPost(String baseURL, String webServicePath, String parameters, boolean shouldRetry, boolean networkSecurity) {
        NetworkResponse returnVal = new NetworkResponse();
        URL url = null;

        // Generate the URL
        String urlAddress = null;
        try {
            // The URL is concatenated as is, so a base ending in "/" gives a double slash.
            urlAddress = buildWebServicePath(baseURL, webServicePath);
        } catch (Exception e) {
            mLogger.error("Unable to determine the server address in sendPost", e);
            return returnVal;
        }

        try {
            url = new URL(urlAddress);
        } catch (MalformedURLException e1) {
            String message = e1.getMessage();
            if (message == null) {
                message = "Unknown Exception in sendPost";
            }
            mLogger.error(message);
            returnVal.networkCode = 400;
            return returnVal;
        }

        // Wait longer before each retry
        int attempts = 0;
        int timeoutPadding = 0;
        HttpURLConnection connection = null;

        do {
            if (shouldRetry) {
                // Sleep the thread for a little bit
                timeoutPadding = timeoutPadding + (attempts * 10000 * 2);
                try {
                    Thread.sleep(timeoutPadding);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }

            mLogger.info(String.format("Performing POST attempt #%d to %s", ++attempts, urlAddress));

            // Open the connection
            OutputStream os;

            try {
                connection = (HttpURLConnection) url.openConnection();

                // Setup the request
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                if (networkSecurity && connection instanceof HttpsURLConnection) {
                    SSLContext ctx = AtlasCertificateHelper.buildLdmsSSLContext();

                    if (ctx != null) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(ctx.getSocketFactory());
                    }
                }

                byte[] paramBytes = parameters.getBytes("UTF-8");
                connection.setRequestProperty(CONTENT_TYPE_TAG, CONTENT_TYPE);
                // Content-Length is the UTF-8 byte count, not the character count. For example "é"
                // is 1 character but 2 bytes.
                connection.setRequestProperty("Content-Length", String.valueOf(paramBytes.length));

                // Write the parameters
                os = new DataOutputStream(connection.getOutputStream());
                os.write(paramBytes);
                os.flush();
                os.close();

                // Process the response
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream data = new DataInputStream(connection.getInputStream());
                    returnVal.response = convertStreamToString(data);
                    returnVal.networkCode = connection.getResponseCode();
                    data.close();
                } else {
                    InputStream data = new DataInputStream(errorStream(connection));
                    returnVal.response = convertStreamToString(data);
                    returnVal.networkCode = connection.getResponseCode();
                    data.close();
                }
            } catch (IOException e2) {
                // POST and PUT have no separate unknown-host case. That failure goes through this
                // generic path and keeps the previous code (400 at first), not 999.
                String message = "IOException during POST";
                if (e2.getMessage() != null && !e2.getMessage().isEmpty()) {
                    message += ": " + e2.getMessage();
                }
                mLogger.error(message, e2);
                // Try to parse the return value.
                try {
                    if (connection != null) {
                        returnVal.networkCode = connection.getResponseCode();
                    }
                } catch (IOException e3) {
                    message = e3.getMessage();
                    if (message == null) {
                        message = "Unknown Exception in sendPost-getResponseCode";
                    }
                    mLogger.error(message, e3);
                }
                // 401 and 403 return at once. Only a 408 gets another attempt.
                if (returnVal.networkCode == 0) {
                    returnVal.networkCode = 500;
                } else if (returnVal.networkCode == 401 || returnVal.networkCode == 403) {
                    // There was no point in retrying since the token is not recognized by the server.
                    return returnVal;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } while (shouldRetry && attempts < 5 && returnVal.networkCode == 408);

        return returnVal;
    }

    /**
     * Works the same way as sendPost, including the retry rules, but uses the PUT method.
     */
    public NetworkResponse sendPut(String baseURL, String webServicePath, String parameters, boolean shouldRetry, boolean networkSecurity) {
        NetworkResponse returnVal = new NetworkResponse();
        URL url = null;

        // Generate URL
        String urlAddress = null;
        try {
            urlAddress = buildWebServicePath(baseURL, webServicePath);
        } catch (Exception e1) {
            mLogger.error("Unable to determine the server address in sendPut", e1);
            return returnVal;
        }

        try {
            url = new URL(urlAddress);
        } catch (MalformedURLException e1) {
            String message = e1.getMessage();
            if (message == null) {
                message = "Unknown Exception in sendPut";
            }
            mLogger.error(message);
            returnVal.networkCode = 400;
            return returnVal;
        }

        // Wait longer before each retry
        int attempts = 0;
        int timeoutPadding = 0;
        HttpURLConnection connection = null;

        do {
            if (shouldRetry) {
                // Sleep the thread for a little bit
                timeoutPadding = timeoutPadding + (attempts * 10000 * 2);
                try {
                    Thread.sleep(timeoutPadding);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }

            mLogger.info(String.format("Performing PUT attempt #%d to %s", ++attempts, urlAddress));

            // Open the connection
            OutputStream os;

            try {
                connection = (HttpURLConnection) url.openConnection();

                // Setup the request
                connection.setRequestMethod("PUT");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                if (networkSecurity && connection instanceof HttpsURLConnection) {
                    SSLContext ctx = AtlasCertificateHelper.buildLdmsSSLContext();

                    if (ctx != null) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(ctx.getSocketFactory());
                    }
                }

                // The body must not be null. It is encoded as UTF-8 and its byte length is sent as
                // Content-Length.
                byte[] paramBytes = parameters.getBytes("UTF-8");
                connection.setRequestProperty(CONTENT_TYPE_TAG, CONTENT_TYPE);
                connection.setRequestProperty("Content-Length", String.valueOf(paramBytes.length));

                // Write the parameters
                os = new DataOutputStream(connection.getOutputStream());
                os.write(paramBytes);
                os.flush();
                os.close();

                // Process the response
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream data = new DataInputStream(connection.getInputStream());
                    returnVal.response = convertStreamToString(data);
                    returnVal.networkCode = connection.getResponseCode();
                    data.close();
                } else {
                    InputStream data = new DataInputStream(errorStream(connection));
                    returnVal.response = convertStreamToString(data);
                    returnVal.networkCode = connection.getResponseCode();
                    data.close();
                }
            } catch (IOException e2) {
                String message = "IOException during PUT";
                if (e2.getMessage() != null && !e2.getMessage().isEmpty()) {
                    message += ": " + e2.getMessage();
                }
                mLogger.error(message, e2);
                // Try to parse the return value.
                try {
                    if (connection != null) {
                        returnVal.networkCode = connection.getResponseCode();
                    }
                } catch (IOException e3) {
                    message = e3.getMessage();
                    if (message == null) {
                        message = "Unknown Exception in sendPut-getResponseCode";
                    }
                    mLogger.error(message, e3);
                }
                if (returnVal.networkCode == 0) {
                    returnVal.networkCode = 500;
                } else if (returnVal.networkCode == 401 || returnVal.networkCode == 403) {
                    // There was no point in retrying since the token is not recognized by the server.
                    return returnVal;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } while (shouldRetry && attempts < 5 && returnVal.networkCode == 408);

        return returnVal;
    }

    /**
     * Builds a URI path by appending the service path to the base URL
     *
     * @param baseURL        The url of the server
     * @param webServicePath The path of the web service on the server
     * @return The combined URL string
     * @throws Exception
     */
    private static String buildWebServicePath(String baseURL, String webServicePath) throws Exception {
        return baseURL + webServicePath;
    }

    /**
     * The error body of a reply; a reply with no body has no error stream and reads as empty.
     */
    private static InputStream errorStream(HttpURLConnection connection) {
        InputStream error = connection.getErrorStream();
        return error != null ? error : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Converts an InputStream to a string
     *
     * @param is The stream to read
     * @return The content read from the stream
     */
    private static String convertStreamToString(InputStream is) {
        // The whole body is decoded at once with the platform default charset, so a character
        // split across two reads stays whole.
        byte[] buffer = new byte[8196];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        int readLength;

        try {
            // If a read fails, whatever was read so far is returned, and no exception reaches the
            // caller.
            while ((readLength = is.read(buffer)) != -1) {
                sb.write(buffer, 0, readLength);
            }
        } catch (Exception e) {
            mLogger.error(e);
        }

        return new String(sb.toByteArray());
    }

    /**
     * Splits the server value into two components. Component 1 contains the base server
     * url. Component 2 contains the enrollment url.
     *
     * @param serverData The full server string from the config. May contain only the
     *                   server, or may also contain the enrollment url. Enrollment urls
     *                   always have /mdm/api/ in the path
     * @return Returns a two item string array, with component 1 containing the base
     * server URL, and component 2 containing the enrollment path,
     * or an empty string if there is no enrollment path. Both components are null if
     * the server data is blank.
     */
    public static String[] parseServerAndEnrollPath(String serverData) {
        // A blank input leaves both entries null, and a null input throws.
        String[] returnVal = new String[2];

        if (!serverData.trim().isEmpty()) {
            serverData = serverData.trim();

            // Check for /mdm/api/ in the path
            if (serverData.toLowerCase().contains("/mdm/api/")) {
                returnVal[0] = serverData.substring(0, serverData.toLowerCase().lastIndexOf("/mdm/api/"));
                returnVal[1] = serverData.substring(serverData.toLowerCase().lastIndexOf("/mdm/api/"));
            } else {
                // The returned serverdata is now known to not have "/mdm/api/" in
                // the path. It is either just the server URL or maybe URL+something.
                returnVal[0] = serverData;
                // This is an empty string, not null, so callers that check for blank fall back to
                // their default paths.
                returnVal[1] = "";
            }
        }

        return returnVal;
    }

    /**
     * Converts the property keys to be acceptable for sync with the server
     *
     * @param inProperties The affected property map
     * @return Returns a copy of the input map with property keys translated where needed
     */
    private HashMap<String, String> translatePropertyKeys(HashMap<String, String> inProperties) {
        // The input map is left unchanged. If both a source key and its target key are present,
        // for example "Enabler.NetworkSSID" and "Wifi.SSID", the map's iteration order decides
        // which value is kept.
        HashMap<String, String> returnProperties = new HashMap<String, String>(inProperties.size());

        Set<Entry<String, String>> entrySet = inProperties.entrySet();
        for (Entry<String, String> entry : entrySet) {
            // Check if this property needs its key translating or not
            if (mPropertyKeyTranslations.containsKey(entry.getKey())) {
                // Translate the key to the new value from the translation table
                returnProperties.put(mPropertyKeyTranslations.get(entry.getKey()), entry.getValue());
            } else {
                // Key does not need to be translated. Copy to the new Hashmap as it is.
                returnProperties.put(entry.getKey(), entry.getValue());
            }
        }
        return returnProperties;
    }

    /**
     * Validates the network response from the EULA download operation
     *
     * @param response The network response pulled from server
     * @return True if the response was successful, false otherwise
     */
    private boolean validateEulaNetworkResponse(NetworkResponse response) {
        // Any 2xx status with a non-empty body counts as valid.
        boolean returnVal = false;
        if (response == null) {
            mLogger.error("EULA retrieval failed. Response was null");
        } else if (response.networkCode < 200 || response.networkCode > 299) {
            mLogger.error(String.format("EULA retrieval failed. Status was not success, was %d", response.networkCode));
        } else if (response.response == null || response.response.isEmpty()) {
            mLogger.error(String.format("EULA retrieval failed. No content received", response.networkCode));
        } else {
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * Used to pass the network response code along with the raw response from the server
     */
    public static class NetworkResponse {
        /**
         * 400 is the default status when no response was received, so 400 does not always mean the
         * server sent it.
         */
        public int networkCode = 400;
        public String response = "";
    }
}
