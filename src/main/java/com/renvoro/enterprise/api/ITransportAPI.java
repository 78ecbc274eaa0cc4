/*
 * Contract for the agent's server calls: enrollment and its completion, EULA fetch, sync,
 * unenrollment report, policy fetch, task-status upload, enrollment authentication, log upload and
 * Firebase configuration. Every method returns an AbstractNetworkResponse and declares no checked
 * exceptions, so callers read the outcome from the response object.
 */
package com.renvoro.enterprise.api;

import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.Enrollment;
import com.renvoro.enterprise.beans.ReportUnenrollmentRequest;
import com.renvoro.enterprise.beans.Sync;

import java.io.File;
import java.util.HashMap;

public interface ITransportAPI
{
    /**
     * Interface fields are implicitly public static final.
     */
    String KEY_SYNC_TYPE = "SyncType";
    String KEY_SCAN_TYPE = "ScanType";
    String RESPONSE_SERVER_CONNECT_ERROR = "serverConnectError";
    /**
     * These canned replies follow one layout: an operation name, a bar, then braces holding a
     * description and a negative error code.
     */
    String RESPONSE_EULA_UNKNOWN_HOST = "getEULA|{description=Unknown Host; error=-2;}";
    String RESPONSE_INSTALL_SERVER_CERTIFICATE = "installCert|{description=Invalid cert.; error=-21;}";

    /**
     *
     * @param enrollment  {@link Enrollment.Request} The enrollment request to send.
     */
    AbstractNetworkResponse enroll(Enrollment.Request enrollment);

    AbstractNetworkResponse enrollmentCompleted(String status, int error);

    AbstractNetworkResponse getEULA(String eulaKey, int version, String language);

    AbstractNetworkResponse sync(Sync.Request syncReq);

    AbstractNetworkResponse reportUnenrollment(ReportUnenrollmentRequest syncReq);

    AbstractNetworkResponse getPolicies(String id);
    /**
     * The status map has the same type that PolicyAPI.getTaskStatus builds.
     */
    AbstractNetworkResponse sendTaskStatus(String id, HashMap<Integer, Integer> status);

    AbstractNetworkResponse authenticateEnrollment(String username,
                                                   String domain,
                                                   String password);

    AbstractNetworkResponse uploadDeviceLogs(String url, String contentId, File file);

    AbstractNetworkResponse getFirebaseConfiguration(String useBetaEnv);
}
