/*
 * Base for objects that report how a network request ended: an integer result code and a message
 * meant for the user. The constants name the codes: zero is success, positive values and negative
 * special cases sit side by side, and setErrorCode takes any Integer, not only these. Being
 * abstract, the class is used only through subclasses, which share these two fields through the
 * getters and setters. A new instance reads as RESULT_UNKNOWN_ERROR with an empty message until a
 * code is set.
 */
package com.renvoro.enterprise.beans;

public abstract class AbstractNetworkResponse {
	
	/**
	 * Every constant in this class has its own value, so a code maps back to a single name; new
	 * codes should keep that rule.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_ERROR_EMPTY = 1;
	public static final int RESULT_ERROR_EMPTY_RESPONSE = 2;
	public static final int RESULT_ERROR_DENIED = 3;
	public static final int RESULT_ERROR_SERVER_INTERNAL = 4;
	public static final int RESULT_ERROR_SERVER_CERTIFICATE_NOT_TRUSTED = 5;
	public static final int RESULT_ERROR_SERVER_CERTIFICATE_NOT_INSTALLED = 6;
	
	/**
	 * Request failed due to invalid authentication.
	 */
	public static final int RESULT_AUTHENTICATION_INVALID = 131;
	
	/**
	 * Request failed due to validation error.
	 */
	public static final int RESULT_VALIDATION_ERROR = 132;

	/**
	 * Enrollment failed because of a conflict with multiple agents on the device.
	 */
	public static final int RESULT_MULTIPLE_AGENTS_ON_DEVICE_CONFLICT_ERROR = 171;

	/**
	 * Enrollment is not allowed because of an old MDM server.
	 */
	public static final int RESULT_OLD_MDM_SERVER_ENROLLMENT_NOT_ALLOWED_AFW_ERROR = 172;

	/**
	 * Special case errors, negative values
	 */
	public static final int RESULT_SERVER_UNAVAILABLE = -102;
	public static final int RESULT_UNDEFINED_SERVER_ERROR = -101;

	public static final int RESULT_NETWORK_ERROR = -100;
	public static final int RESULT_NO_LICENSE = -6;
	public static final int RESULT_JSON_CONTENT_ERROR = -5;
	public static final int RESULT_ERROR_UNTRUSTED_SERVER_CERTIFICATE = -21;
	public static final int RESULT_UNKNOWN_ERROR = -1;
	public static final int RESULT_ERROR_SERVER_NOT_FOUND = -2;
	public static final int RESULT_ERROR_INCORRECT_RESPONSE_DATA = 99;

	public static final int RESULT_ERROR_UNSUPPORTED_NOTIFICATION = -23;

	public static final int RESULT_ERROR_EMM_NO_PLAY_SIGNIN = -95;
	public static final int RESULT_ERROR_EMM_NO_GOOGLE_ACCOUNT = -96;
	public static final int RESULT_ERROR_EMM_AUTHENTICATION_FAILED = -97;
	public static final int RESULT_ERROR_EMM_EXCEPTION = -98;
	public static final int RESULT_ERROR_EMM_OTHER = -99;
	public static final int RESULT_ERROR_EMM_BASE = -1000;
	public static final int RESULT_ERROR_EMM_WAIT_FOR_ANDROID_ID = -999;

	public static final int RESULT_ERROR_EMM_ACCOUNT_BASE = -2000;
	public static final int RESULT_ERROR_EMM_ACCOUNT_TOKEN_EMPTY = -70;
	public static final int RESULT_ERROR_EMM_ACCOUNT_EXCEPTION = -71;
	public static final int RESULT_ERROR_EMM_ACCOUNT_PRECONDITION = -72;
	public static final int RESULT_ERROR_EMM_ACCOUNT_SUPPORT_FAILED = -86;
	public static final int RESULT_ERROR_EMM_ACCOUNT_UNDEFINED = -79;
	public static final int RESULT_ERROR_EMM_PLAY_STORE_NOT_FOUND = -80;
	public static final int RESULT_ERROR_EMM_PLAY_STORE_OUTDATED = -81;
	public static final int RESULT_ERROR_EMM_PLAY_STORE_OTHER = -82;
	public static final int RESULT_ERROR_EMM_PLAY_SERVICES_NOT_FOUND = -83;
	public static final int RESULT_ERROR_EMM_PLAY_SERVICES_OUTDATED = -84;
	public static final int RESULT_ERROR_EMM_PLAY_SERVICES_OTHER = -85;

    public static final int RESULT_ERROR_ENROLL_NOT_AFE = -24;

	/**
	 * Errors on enrollment phase
	 */
	public static final int RESULT_ERROR_ENROLL_BAD_PASSWORD = -7;//Bad password
	public static final int RESULT_ERROR_ENROLL_BAD_ID = -8;//Bad client id
	public static final int RESULT_ERROR_ENROLL_BAD_AUTH = -9;//Bad authentication
	public static final int RESULT_ERROR_ENROLL_MISSING_FOLDER = -10;//Missing folder
	public static final int RESULT_ERROR_ENROLL_SERVER_BUSY = -12;//Server is busy
	public static final int RESULT_ERROR_ENROLL_EMM_ACCOUNT_BAD = -13;//Bad EMM account
	public static final int RESULT_ERROR_ENROLL_EMM_TOKEN_MISSING = -14;//Missing EMM token
	public static final int RESULT_ERROR_ENROLL_EMM_USER_ERROR = -15;//EMM user error
	
	/**
	 * Boxed, so setErrorCode(null) is stored as given and getErrorCode then returns null; a caller
	 * that unboxes the result would throw NullPointerException.
	 */
	private Integer mErrorCode = RESULT_UNKNOWN_ERROR;
	/**
	 * Starts as an empty string rather than null, but setUserMessage stores whatever it is given,
	 * null included.
	 */
	private String mUserMessage = "";

	public String getUserMessage() {

		return mUserMessage;
	}

	public void setUserMessage(String mUserMessage) {

		this.mUserMessage = mUserMessage;
	}

	public Integer getErrorCode() {

		return mErrorCode;
	}

	/**
	 * No check is made against the constants; any value, such as 500, is kept and returned as it
	 * is.
	 */
	public void setErrorCode(Integer errorCode) {

		mErrorCode = errorCode;
	}
}
