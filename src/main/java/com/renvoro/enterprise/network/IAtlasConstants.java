package com.renvoro.enterprise.network;

public interface IAtlasConstants {

    // Content type and the HTTP tag.
    String CONTENT_TYPE = "application/json;charset=UTF-8";
    String CONTENT_TYPE_TAG = "Content-Type";
    int DEFAULT_PORT_HTTP = 80;
    int DEFAULT_PORT_HTTPS = 443;
    String SERVER_CERTIFICATE_PATH = "/mdm/api/v1/server.crt";
    String V1_ENROLLMENT = "/mdm/api/v1/enroll/AndroidEnroll";
    String V1_EULA = "/mdm/api/v1/enroll/eula";
    String V1_UNENROLL = "/mdm/api/v1/enroll/AndroidStandardUnenroll";
    String V1_UNLOCK_TOKEN_STATUS = "/mdm/api/v1/connect/AndroidRecoveryKey";
    String V1_POLICIES = "/mdm/api/v1/policies/AndroidPolicies/%s";
    String V1_PROPERTIES = "/mdm/api/v1/properties/AndroidProperties/%s";
    // Timeout - in milliseconds.
    int HTTP_TIMEOUT = 20000;
    // Retry policy (if enabled).
    boolean RETRY_ENABLED = true;
    int RETRY_DELAY = 10000; // In milliseconds.
    int RETRY_MULTIPLIER = 2; // Multiplier for the retry delay.
    int RETRY_ATTEMPTS = 5; // Maximum attempt count.
    int UNKNOWN_HOST_ERROR = 999;
}
