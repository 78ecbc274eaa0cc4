/*
 * Implements the device side of the management-server protocol over HTTPS. Each public operation
 * builds a URL from a format string plus a server host and HTTPS port, serializes its request with
 * Gson, posts it through the shared sendPost helpers and decodes the reply with
 * AvalancheDecoderEncoder. The host and port usually come from the property store;
 * authenticateEnrollment and getEULA take them as arguments instead. The helpers turn
 * certificate-path and connection failures into marker strings, so callers test the reply text for
 * those markers before handing it to an operation-specific decoder. authenticateEnrollment writes
 * the server address and ports into the property store, and most other operations read them from
 * there.
 */
package com.renvoro.enterprise.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.Enrollment;
import com.renvoro.enterprise.beans.ReportUnenrollmentRequest;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.beans.Sync;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.google.FirebaseUtilities;
import com.renvoro.enterprise.network.AndroidHTTPClient;
import com.renvoro.enterprise.network.AvalancheDecoderEncoder;
import com.renvoro.enterprise.network.IAvalancheConstants;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class AvalancheTransportAPI implements ITransportAPI, IAvalancheConstants
{
	/**
	 * Each format takes the server host and HTTPS port; a trailing %s adds one path segment, such
	 * as a device GUID, a resource id or a EULA id, and the device-log format takes two, the
	 * device GUID and the file name.
	 */
	private static final String ENROLLMENT_FORMAT = "https://%s:%d/wam2/enroll/enterprise";
	private static final String SET_INFORMATION_FORMAT = "https://%s:%d/wam2/setinfo/%s";
	private static final String ENROLLMENT_COMPLETED_FORMAT = "https://%s:%d/wam2/enroll/status";
	private static final String GET_POLICIES_FORMAT = "https://%s:%d/wam2/policies/%s";
	private static final String REPORT_UNENROLLMENT_FORMAT = "https://%s:%d/wam2/reportUnenrollment/%s";
	private static final String GET_RESOURCE_FORMAT = "https://%s:%d/wam2/resource/%s";
	private static final String GET_EULA_FORMAT = "https://%s:%d/wam2/eula/%s";
	private static final String AUTHENTICATE_ENROLLMENT_FORMAT = "https://%s:%d/wam2/authenticateEnrollment";
	private static final String UPLOAD_DEVICELOGS_FORMAT = "https://%s:%d/wam2/devicelog/upload/%s/%s";
	/**
	 * After the first enrollment attempt, up to _retryCount more attempts are made. The sleep
	 * before retry n is _retryDelay times n milliseconds, so 10 s before the second attempt and 20
	 * s before the third.
	 */
	private static final int _retryCount = 2;
	private static final long _retryDelay = 10000L;

	private static Logger mLogger = Logger.getLogger(AvalancheTransportAPI.class);

	/*
	 * Generic GET request
	 */
	public String sendGet(String requestUrl, String modulus, String exponent)
	{
		// Returns the response body, or null when requestUrl or modulus is empty, when no response
		// arrives or when an unmapped exception is thrown. A certificate failure returns the
		// install-certificate marker instead, so callers can branch on the text.
		String returnValue = null;

		if (Utilities.isNullOrEmpty(requestUrl))
		{
			mLogger.error("Missing requestURL in sendGET() request");
			return null;
		}

		if (Utilities.isNullOrEmpty(modulus))
		{
			mLogger.error("Missing contentType in sendGET() request");
			return null;
		}

		mLogger.info(String.format(Locale.US, "Sending GET request: %s", requestUrl));
		try
		{
			AndroidHTTPClient.NetworkResponse networkResponse = AndroidHTTPClient.sendGet(requestUrl, modulus,
																						  exponent, true);
			mLogger.debug(String.format(Locale.US, "GET response: %d", (networkResponse == null ? -1 : networkResponse.networkCode)));
			returnValue = (networkResponse == null ? null : networkResponse.response);
		}
		catch (Exception e)
		{
			// Only two shapes count as a certificate problem: an SSLPeerUnverifiedException
			// itself, or an SSLHandshakeException wrapping a CertificateException that in turn
			// wraps a CertPathValidatorException. Every other exception leaves returnValue null,
			// and the caller cannot tell that apart from an absent reply.
			Throwable cause = e.getCause();
			Throwable rootCause = null;
			if(cause == null)
				rootCause = null;
			else
				rootCause = cause.getCause();

			// check if exception is SSL related
			if (e instanceof SSLPeerUnverifiedException
					|| ((e instanceof SSLHandshakeException && (cause != null && cause instanceof CertificateException)
					&& (rootCause != null && rootCause instanceof CertPathValidatorException))))
			{
				// return the legacy string to initiate certificate installation
				returnValue = RESPONSE_INSTALL_SERVER_CERTIFICATE;
			}
		}

		return returnValue;
	}

	/**
	 * Encodes exponent as a UTF-8 byte stream and forwards it as the body to the five-argument
	 * overload, with null in the third slot. The length comes from available(), which for a
	 * ByteArrayInputStream is its full byte count. A null exponent sends no stream and a length of
	 * 0. Every caller in this class passes a content-type constant as modulus.
	 */
	public AndroidHTTPClient.NetworkResponse sendPost(String requestUrl, String modulus, String exponent)
	{
		AndroidHTTPClient.NetworkResponse networkResponse = null;
		InputStream bis = null;
		if (exponent != null) {
			int length = exponent.length();
			try {
				bis = new ByteArrayInputStream(exponent.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				mLogger.error(e);
			}
		}
		// available() is declared to throw IOException, so the forwarding call sits in this try;
		// such a failure is logged and null is returned.
		try {
			networkResponse = sendPost(requestUrl, modulus, null, bis, bis != null ? bis.available() : 0);
		} catch (IOException e) {
			mLogger.error(e);
		}
		return networkResponse;
	}

	/*
	 * Generic POST request
	 */
	public AndroidHTTPClient.NetworkResponse sendPost(String requestUrl, String modulus, String exponent, InputStream inputStream, long mLength)
	{
		// Returns null when requestUrl or modulus is empty, or when the client throws anything
		// other than the two mapped failures below. Otherwise it returns the client's response as
		// it comes back, which may itself be null.
		if (Utilities.isNullOrEmpty(requestUrl))
		{
			mLogger.error("Missing requestURL in doPost() request");
			return null;
		}

		if (Utilities.isNullOrEmpty(modulus))
		{
			mLogger.error("Missing contentType in doPost() request");
			return null;
		}

		mLogger.info(String.format(Locale.US, "Sending POST request: %s", requestUrl));
		AndroidHTTPClient.NetworkResponse networkResponse = null;
		try
		{
			networkResponse = AndroidHTTPClient.sendPost(requestUrl, modulus, exponent, inputStream, mLength,true);
			mLogger.debug(String.format(Locale.US, "GET response: %d", (networkResponse == null ? -1 : networkResponse.networkCode)));
		}
		catch (Exception e)
		{
			// Maps failures to synthetic responses that callers detect by their text. The same
			// certificate test as in sendGet yields the install-certificate marker with no network
			// code set. A ConnectException yields the connect-error marker with code 408
			// (HTTP_CLIENT_TIMEOUT).
			Throwable cause = e.getCause();
			Throwable rootCause = (cause != null) ? cause.getCause() : null;

			// check if exception is SSL related
			if (e instanceof SSLPeerUnverifiedException
					|| ((e instanceof SSLHandshakeException && (cause instanceof CertificateException)
					&& (rootCause instanceof CertPathValidatorException))))
			{
				// return the legacy string to initiate certificate installation
				networkResponse = new AndroidHTTPClient.NetworkResponse();
				networkResponse.response = RESPONSE_INSTALL_SERVER_CERTIFICATE;
			}
			else if (e instanceof ConnectException)
			{
				networkResponse = new AndroidHTTPClient.NetworkResponse();
				networkResponse.response = RESPONSE_SERVER_CONNECT_ERROR;
				networkResponse.networkCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			}
		}

		return networkResponse;
	}

	@Override
	public AbstractNetworkResponse enroll(Enrollment.Request data)
	{
		// Serializes the request with field names kept as declared (IDENTITY policy) and posts it.
		// When the result carries error code -6, it retries up to _retryCount times and stops
		// early on a null response or any other code. In the worst case that is three requests and
		// 30 s of sleep on the calling thread.
		String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
		int httpsPort = APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTPS);
		String requestUrl = String.format(Locale.US, ENROLLMENT_FORMAT, mdmServer, httpsPort);
		String payload = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create().toJson(data);

		AbstractNetworkResponse response = internalEnrollmentRequest(requestUrl, payload);
		if ((response != null)
				&& (Utilities.nullSafeEquals(response.getErrorCode(), Integer.valueOf(-6))))
		{
			int cnt = 0;
			while (cnt < AvalancheTransportAPI._retryCount)
			{
				cnt++;
				try
				{
					Thread.sleep(AvalancheTransportAPI._retryDelay * cnt);
				}
				catch (InterruptedException ex)
				{
					// An interrupt is only logged; the retry request is still sent at once,
					// without the rest of the sleep.
					mLogger.error(ex);
				}
				response = internalEnrollmentRequest(requestUrl, payload);
				if ((response == null)
						|| (!Utilities.nullSafeEquals(response.getErrorCode(), Integer.valueOf(-6))))
				{
					break;
				}
			}
		}
		return response;
	}

	/**
	 * Returns null when either argument is empty or when no network response arrives. Otherwise
	 * the reply passes through the marker checks. A registration reply that fails to decode
	 * becomes an Enrollment.Response with error code 2, so enroll still receives a non-null result
	 * to inspect.
	 */
	private AbstractNetworkResponse internalEnrollmentRequest(String requestUrl, String payload)
	{
		AbstractNetworkResponse response = null;
		if ((!Utilities.isNullOrEmpty(requestUrl)) && (!Utilities.isNullOrEmpty(payload)))
		{
			AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl, AndroidHTTPClient.CONTENT_TYPE_JSON, payload);
			if (networkResponse != null)
			{
				// check for success/failures
				if (networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
				{
					response = AvalancheDecoderEncoder.decodeInstallCertificateResponse(networkResponse.response);
				}
				else if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
				{
					response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
				}
				else
				{
					response = AvalancheDecoderEncoder.decodeRegistrationResponse(networkResponse.response);
					if (response == null)
					{
						response = new Enrollment.Response();
						response.setErrorCode(2);
					}
				}
			}
		}
		else
		{
			mLogger.debug(String.format(Locale.US, "Unable to proceed with internalEnrollmentRequest, parameter is missing (%s, %s)", requestUrl, payload));
		}
		return response;
	}

	@Override
	public AbstractNetworkResponse getPolicies(String deviceGuid)
	{
		// A missing GUID returns null before any request is made; otherwise the GUID becomes the
		// last path segment of the policies URL.
		if (Utilities.isNullOrEmpty(deviceGuid))
		{
			mLogger.error("Missing deviceId for getPolicies method");
			return null;
		}

		String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
		int httpsPort = APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTPS);

		String requestUrl = String.format(Locale.US, GET_POLICIES_FORMAT, mdmServer, httpsPort, deviceGuid);

		AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl,
																		  AndroidHTTPClient.CONTENT_TYPE_JSON, "");
		AbstractNetworkResponse response = null;

		if (networkResponse != null)
		{
			// check for success/failures
			if (networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
			{
				response = AvalancheDecoderEncoder.decodeInstallCertificateResponse(networkResponse.response);
			}
			else if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
			{
				response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
			}
			else
			{
				response = AvalancheDecoderEncoder.decodePoliciesResponse(networkResponse.response);
			}
		}

		return response;
	}

	/**
	 * An empty method for api's to override and add any custom properties they need to sync
	 * @param data The sync request data
	 */
	public void addCustomProperties(Sync.Request data)
	{
	}

	@Override
	public AbstractNetworkResponse sync(Sync.Request data)
	{
		// Returns null without sending anything when data is null or the device is not enrolled.
		if (data == null)
		{
			mLogger.error("Missing request data for sync method");
			return null;
		}

		if (!DeviceAPI.isEnrolled())
		{
			mLogger.error("Attempting sync while not enrolled");
			return null;
		}

		// The scan-type and sync-type keys are removed from the outgoing properties here, so they
		// stay out of the setinfo payload unless addCustomProperties puts them back.
		data.properties.remove(KEY_SCAN_TYPE);
		data.properties.remove(KEY_SYNC_TYPE);

		// The token starts as the stored MDM token. When Firebase is in use, it is replaced by the
		// stored FCM token; if that is empty, Firebase is initialized and registered and the FCM
		// token is read again. Whichever token results is sent under the MDM token key. An
		// IOException during registration is logged and the sync continues, possibly with no
		// token.
		String fcmToken = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_TOKEN);

		if (DeviceAPI.useFirebase())
		{
			fcmToken = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_TOKEN);

			// if still empty, try to re-initialize the FCM token
			if (Utilities.isNullOrEmpty(fcmToken))
			{
				try
				{
					FirebaseUtilities.initializeFirebase(RenvoroAgent.getAppContext());
					FirebaseUtilities.register(RenvoroAgent.getAppContext());
					fcmToken = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_TOKEN);
				}
				catch (IOException ex)
				{
					mLogger.error(ex);
				}
			}
		}

		if (!Utilities.isNullOrEmpty(fcmToken))
		{
			data.properties.put(Configuration.NAME_MDM_TOKEN, fcmToken);
		}
		else if (DeviceAPI.useFirebase())
		{
			mLogger.error("Empty MDM Token!");
		}

		// The OS update error code and the blackout status are copied only when non-empty, so the
		// payload omits the key rather than sending a blank value.
		String errorCode = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_OS_UPDATE_ERROR_CODE);
		if (!Utilities.isNullOrEmpty(errorCode))
		{
			data.properties.put(Configuration.NAME_OS_UPDATE_ERROR_CODE, errorCode);
		}
		String blackoutState = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_BLACKOUT_STATUS);
		if (!Utilities.isNullOrEmpty(blackoutState))
		{
			data.properties.put(Configuration.NAME_BLACKOUT_STATUS, blackoutState);
		}


		// The hook runs after the built-in properties are in place, so an override can replace any
		// of them, including the token, before serialization.
		addCustomProperties(data);

		String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
		int httpsPort = APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTPS);
		// The device GUID carried in the request forms the last path segment of the setinfo URL.
		String requestUrl = String.format(Locale.US, SET_INFORMATION_FORMAT, mdmServer, httpsPort, data.mDeviceGuid);

		String payload = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create().toJson(data);

		AbstractNetworkResponse response = null;

		AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl, AndroidHTTPClient.CONTENT_TYPE_JSON, payload);
		if (networkResponse != null)
		{
			// check for success/failures
			if (networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
			{
				response = AvalancheDecoderEncoder.decodeInstallCertificateResponse(networkResponse.response);
			}
			else if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
			{
				response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
			}
			else
			{
				// An empty reply body becomes an ErrorResponse with error code 2. A non-empty
				// reply is decoded from the whole NetworkResponse, not just its text as the other
				// operations do.
				if (Utilities.isNullOrEmpty(networkResponse.response))
				{
					response = new ErrorResponse();
					response.setErrorCode(2);
				}
				else
				{
					response = AvalancheDecoderEncoder.decodeSetInformationResponse(networkResponse);
				}
			}
		}

		return response;
	}

	@Override
	public AbstractNetworkResponse sendTaskStatus(String messageId, HashMap<Integer, Integer> status) {
		// Returns null on every call without contacting the server.
		return null;
	}

	@Override
	public AbstractNetworkResponse enrollmentCompleted(String uuid, int status)
	{

		// Wraps the UUID and status in a CompletedRequest, posts it to the status URL, which has
		// no per-device segment, and decodes a normal reply as a plain string response.
		String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
		int httpsPort = APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTPS);
		String requestUrl = String.format(Locale.US, ENROLLMENT_COMPLETED_FORMAT, mdmServer, httpsPort);

		Enrollment.CompletedRequest data = new Enrollment.CompletedRequest();
		data.uuid = uuid;
		data.status = status;

		// form the payload
		String payload = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create().toJson(data);

		AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl, AndroidHTTPClient.CONTENT_TYPE_JSON, payload);

		AbstractNetworkResponse response = null;

		if (networkResponse != null)
		{
			// check for success/failures
			if (networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
			{
				response = AvalancheDecoderEncoder.decodeInstallCertificateResponse(networkResponse.response);
			}
			else if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
			{
				response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
			}
			else
			{
				response = AvalancheDecoderEncoder.decodeStringResponse(networkResponse.response);
			}
		}

		return response;
	}

	@Override
	public AbstractNetworkResponse getEULA(String mdmServer, int httpsPort, String eulaId)
	{

		// The server host and port come from the arguments rather than the property store; the
		// EULA id forms the last path segment.
		String requestUrl = String.format(Locale.US, GET_EULA_FORMAT, mdmServer, httpsPort, eulaId);

		AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl, AndroidHTTPClient.CONTENT_TYPE_JSON, "");
		AbstractNetworkResponse response = null;

		if (networkResponse != null)
		{
			// check for success/failures
			if (networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
			{
				response = AvalancheDecoderEncoder.decodeInstallCertificateResponse(networkResponse.response);
			}
			else if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
			{
				response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
			}
			else
			{
				response = AvalancheDecoderEncoder.decodeEULAResponse(networkResponse.response);
			}
		}

		return response;
	}

	@Override
	public AbstractNetworkResponse getFirebaseConfiguration(String deviceGuid)
	{
		String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
		int httpsPort = APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTPS);
		// The resource id is fixed, so deviceGuid never reaches the URL; a normal reply is decoded
		// as a plain string response.
		String resourceId = "FIREBASE_ACCOUNT";
		AbstractNetworkResponse response = null;

		String requestUrl = String.format(Locale.US, GET_RESOURCE_FORMAT, mdmServer, httpsPort, resourceId);
		AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl, AndroidHTTPClient.CONTENT_TYPE_JSON, "");

		if (networkResponse != null)
		{
			// check for success/failures
			if (networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
			{
				response = AvalancheDecoderEncoder.decodeInstallCertificateResponse(networkResponse.response);
			}
			else if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
			{
				response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
			}
			else
			{
				response = AvalancheDecoderEncoder.decodeStringResponse(networkResponse.response);
			}
		}

		return response;
	}

	@Override
	public AbstractNetworkResponse authenticateEnrollment(String hostName, String enrollmentId, String password)
	{
		String mdmServer = hostName;
		int httpPort = -1;
		int httpsPort = -1;
		URI uri = null;
		String scheme = null;

		if ((!Utilities.isNullOrEmpty(mdmServer)) && (!Utilities.isNullOrEmpty(enrollmentId)) && (!Utilities.isNullOrEmpty(password)))
		{
			if (!mdmServer.startsWith("http://") && !mdmServer.startsWith("https://"))
			{
				// lets add the https to parse the URL
				mdmServer = "https://" + mdmServer;
			}
			try
			{
				uri = new URI(mdmServer);
				mdmServer = uri.getHost();
				scheme = uri.getScheme();
				if (scheme.equalsIgnoreCase("https")) {
					httpsPort = uri.getPort();
				} else {
					httpPort = uri.getPort();
				}
			}
			// in-case of malformed mdmServer, we catch the URISyntaxException
			catch (URISyntaxException ex)
			{
				mLogger.error(String.format("Invalid server address: %s, unable to continue!", mdmServer));
				return null;
			}

			if (httpsPort == -1)
			{
				if (scheme.equalsIgnoreCase("https")) {
					httpsPort = DEFAULT_PORT_HTTPS;
				} else {
					httpsPort = DEFAULT_PORT_HTTP;
				}
			}

			if (httpPort == -1)
			{
				httpPort = DEFAULT_PORT_HTTP;
			}

			String requestUrl = String.format(Locale.US, AUTHENTICATE_ENROLLMENT_FORMAT, mdmServer, httpsPort);

			AbstractNetworkResponse response = null;
			Enrollment.Authenticate data = new Enrollment.Authenticate();
			data.enrollmentId = enrollmentId;
			data.password = password;

			// form the payload
			String payload = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create().toJson(data);

			AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl, AndroidHTTPClient.CONTENT_TYPE_JSON, payload);


			if (networkResponse != null)
			{
				// Host and ports are persisted as soon as any response comes back, even a
				// certificate or connect-error marker. The later operations that read them from
				// the property store then target this server.
				APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_ADDRESS, mdmServer);
				APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_PORT_HTTP, String.valueOf(httpPort));
				APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_PORT_HTTPS, String.valueOf(httpsPort));

				// check for success/failures
				if (networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
				{
					response = AvalancheDecoderEncoder.decodeInstallCertificateResponse(networkResponse.response);
				}
				else if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
				{
					response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
				}
				else
				{
					// The reply text maps to a result: exactly "0" gives error code 0, while
					// anything else, including an empty body, gives -1.
					StringNetworkResponse snr = AvalancheDecoderEncoder.decodeStringResponse(networkResponse.response);

					// this response type returns the string response with "0" on success
					if (Utilities.isNullOrEmpty(snr.mData) || !snr.mData.equals("0"))
					{
						snr.setErrorCode(-1);
					}
					else
					{
						snr.setErrorCode(0);
					}

					response = snr;
				}
			}

			return response;
		}

		mLogger.error("authenticateEnrollment failed, missing parameters");
		return null;
	}

	@Override
	public AbstractNetworkResponse reportUnenrollment(ReportUnenrollmentRequest data)
	{
		// Requires non-null data with a non-empty uuid and token. The uuid goes into the URL and
		// the whole request is serialized as the JSON body.
		if ((data != null) && (!Utilities.isNullOrEmpty(data.uuid)) && (!Utilities.isNullOrEmpty(data.token)))
		{
			String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
			int httpsPort = APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTPS);

			String requestUrl = String.format(Locale.US, REPORT_UNENROLLMENT_FORMAT, mdmServer, httpsPort, data.uuid);

			String payload = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create().toJson(data);

			AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl,
																			  AndroidHTTPClient.CONTENT_TYPE_JSON, payload);

			AbstractNetworkResponse response = null;

			// a certificate failure yields no response
			if ((networkResponse != null)
					&& !networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
			{
				// Because the certificate marker is filtered out above, the caller sees null for
				// it and cannot tell it apart from no reply at all.
				if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
				{
					response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
				}
				else
				{
					response = AvalancheDecoderEncoder.decodeStringResponse(networkResponse.response);
				}
			}

			return response;
		}

		mLogger.error("reportUnenrollment() failed, missing parameters");
		return null;
	}

	@Override
	public AbstractNetworkResponse uploadDeviceLogs(String deviceGuid, String token, File file)
	{
		// Requires a non-empty device GUID and token and a non-null file, and returns null before
		// any request if the file does not exist. The file is streamed as an octet-stream body
		// with its length from File.length(), and the token is passed as the third argument to
		// sendPost. The URL carries the device GUID and the file name.
		if ((!Utilities.isNullOrEmpty(deviceGuid)) && (!Utilities.isNullOrEmpty(token)) && (file != null))
		{
			if (!file.exists())
			{
				mLogger.error("Log file does not exist!");
				return null;
			}
			String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS);
			int httpsPort = APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTPS);
			AbstractNetworkResponse response = null;
			String requestUrl = String.format(Locale.US, UPLOAD_DEVICELOGS_FORMAT, mdmServer, httpsPort, deviceGuid, file.getName());

			FileInputStream fio = null;
			try {
				fio = new FileInputStream(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			AndroidHTTPClient.NetworkResponse networkResponse = sendPost(requestUrl, AndroidHTTPClient.CONTENT_TYPE_OCTET_STREAM, token, fio, file.length());

			// a certificate failure yields no response
			if ((networkResponse != null)
					&& !networkResponse.response.contains(RESPONSE_INSTALL_SERVER_CERTIFICATE))
			{
				// As in reportUnenrollment, only a connect failure or a normal reply produces a
				// result object here.
				if (networkResponse.response.contains(RESPONSE_SERVER_CONNECT_ERROR))
				{
					response = AvalancheDecoderEncoder.decodeServerConnectFailureResponse(networkResponse.response);
				}
				else
				{
					response = AvalancheDecoderEncoder.decodeStringResponse(networkResponse.response);
				}
			}

			return response;
		}

		mLogger.error("reportUnenrollment() failed, missing parameters");
		return null;
	}
}
