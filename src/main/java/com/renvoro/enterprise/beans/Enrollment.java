/*
 * Groups the enrollment request bodies with two server response variants. Response carries an
 * identity certificate and notification settings. AvalancheResponse carries an auth token, a
 * device uuid, a notification method and an error code with a description. CompletedRequest
 * reports the outcome of a request back to the server.
 */
package com.renvoro.enterprise.beans;

/**
 * Maps HTTP request and response data passed to / received from the server.
 */
public class Enrollment {

    public static class Request {

        public String deviceMode;

        public String macAddress;

        public String uuid;

        public String imei;

        public String clientVersion;

        public String enrollmentId;

        public String password;

        public String groupName;

        public Request() {
        }
    }

    /**
     * Credentials-only body: the same enrollment id and password pair that Request also carries.
     */
    public static class Authenticate {

        public String enrollmentId;

        public String password;

        public Authenticate() {
        }
    }

    public static class Response extends AbstractNetworkResponse {

        public String identityCertificateData;

        public String identityCertificatePassword;

        public String notificationService;

        public String fcmGoogleServicesConfig;

        public String emmAuthToken;
        public String googleProjectId;
    }

    public static class AvalancheResponse extends AbstractNetworkResponse {

        public static final int NOTIFICATION_METHOD_ANS = 0;
        public static final int NOTIFICATION_METHOD_FCM = 2;

        public String fcmGoogleServicesConfig;

        public String emmAuthToken;

        public String uuid;

        public Integer notificationMethod;

        public Integer error;

        public String description;

    }

    /**
     * Reports an integer status for the request identified by uuid.
     */
    public static class CompletedRequest {

        public String uuid;

        public Integer status;

        public CompletedRequest() {
        }
    }

}
