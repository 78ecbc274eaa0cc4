/*
 * Turns server responses into response beans. JSON bodies go through one shared Gson instance,
 * while install-certificate and registration error texts in a key=value; form are parsed by hand
 * with StringTokenizer and indexOf. removeSpaces normalises tokens before they are compared.
 * Decoders differ on bad input: some return null, some an empty bean or an error code, and the
 * Gson-only ones let parse exceptions reach the caller.
 */
package com.renvoro.enterprise.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvoro.enterprise.beans.AvalanchePolicies;
import com.renvoro.enterprise.beans.BooleanNetworkResponse;
import com.renvoro.enterprise.beans.DownloadEULAResponse;
import com.renvoro.enterprise.beans.Enrollment;
import com.renvoro.enterprise.beans.GetPolicies;
import com.renvoro.enterprise.beans.InstallCertResponse;
import com.renvoro.enterprise.beans.ServerConnectFailureResponse;
import com.renvoro.enterprise.beans.SetInformationResponse;
import com.renvoro.enterprise.beans.StringNetworkResponse;
import com.renvoro.enterprise.utils.Logger;

import java.util.StringTokenizer;

public class AvalancheDecoderEncoder implements IAvalancheConstants {
    private static Logger mLogger = Logger.getLogger(AvalancheDecoderEncoder.class);
    /**
     * IDENTITY naming maps JSON keys to Java field names exactly, with no case conversion.
     */
    private static Gson mGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();

    /**
     * Gson returns null for null or empty input, and that is replaced by an empty bean; malformed
     * JSON throws out of this method.
     */
    public static DownloadEULAResponse decodeEULAResponse(String inJson) {
        DownloadEULAResponse response = mGson.fromJson(inJson, DownloadEULAResponse.class);
        return response != null ? response : new DownloadEULAResponse();
    }

    /**
     * Parse failures are caught and logged here, and both failures and an empty body give null.
     */
    public static GetPolicies.Response decodePoliciesResponse(String inJson) {
        GetPolicies.Response response = null;

        try {
            AvalanchePolicies.Response avalancheResponse = mGson.fromJson(inJson, AvalanchePolicies.Response.class);

            if (avalancheResponse != null) {
                response = new GetPolicies.Response(avalancheResponse);
            }
        } catch (Exception e) {
            mLogger.error(e);
        }

        return response;
    }

    /**
     * Only the exact lowercase text true, after spaces are removed, gives true: " true " is true,
     * but "True", "1" or null are false.
     */
    public static BooleanNetworkResponse decodeBoolean(String inBoolean) {
        BooleanNetworkResponse response = new BooleanNetworkResponse();
        response.mData = false;
        String boolValue = removeSpaces(inBoolean);

        if (boolValue.equals((Boolean.TRUE.toString()))) {
            response.mData = true;
        }

        return response;
    }

    /**
     * Null input gives null; otherwise the description and error code are read from the same text,
     * defaulting to an empty string and -1.
     */
    public static InstallCertResponse decodeInstallCertificateResponse(String inData) {
        InstallCertResponse response = null;

        if (inData != null) {
            response = new InstallCertResponse();
            response.setUserMessage(decodeInstallCertResponseDescription(inData));
            response.setErrorCode(decodeInstallCertResponseError(inData));
        }

        return response;
    }

    public static ServerConnectFailureResponse decodeServerConnectFailureResponse(String inData) {
        ServerConnectFailureResponse response = null;

        if (inData != null) {
            response = new ServerConnectFailureResponse();
        }

        return response;
    }

    private static int decodeErrorCode(String inJsonData) {

        return decodeInstallCertResponseError(inJsonData);
    }

    private static String decodeUserMessage(String inJsonData) {

        return decodeInstallCertResponseDescription(inJsonData);
    }

    /**
     * Reads the description after the first error=RegistrationBean marker. For text after it of
     * {code=5; description=Bad cert}, the tokens are code, 5, " description" and Bad cert. The
     * third matches once spaces are removed, and Bad cert is returned with its spaces kept. No
     * marker, or description as the last token, gives an empty string.
     */
    public static String decodeErrorDescription(String inData) {
        String errorDesc = "";

        if (inData != null) {
            String substrings[] = inData.split("error=RegistrationBean");

            if (substrings.length > 1) {
                StringTokenizer tokenizer = new StringTokenizer(substrings[1], "{=};");
                String token = "";

                while (tokenizer.hasMoreElements()) {
                    token = removeSpaces((String) tokenizer.nextElement());
                    // The else branch is reached on the final token: a key with no value after it
                    // can't carry a description, so the search ends empty.
                    if (tokenizer.hasMoreElements()) {
                        if (token.equals("description")) {
                            errorDesc = (String) tokenizer.nextElement();
                            break;
                        }
                    } else {
                        errorDesc = "";
                        break;
                    }
                }
            }
        }

        return errorDesc;
    }

    private static String decodeInstallCertResponseDescription(String inResponse) {
        String errorDesc = "";

        if (inResponse != null) {
            StringTokenizer tokenizer = new StringTokenizer(inResponse, "{=};");
            String token = "";

            while (tokenizer.hasMoreElements()) {
                token = removeSpaces((String) tokenizer.nextElement());
                if (tokenizer.hasMoreElements()) {
                    if (token.equals("description")) {
                        errorDesc = (String) tokenizer.nextElement();
                        break;
                    }
                } else {
                    errorDesc = "";
                    break;
                }
            }
        }

        return errorDesc;
    }

    /**
     * Parses the number between "; error=" (8 characters, hence index1 + 8) and the next
     * semicolon, so "status=ok; error=12; description=x" gives 12. It stays -1 if the marker or
     * closing semicolon is missing, or if the value holds spaces or other non-digits, since
     * parseInt does not trim.
     */
    public static int decodeInstallCertResponseError(String inResponse) {
        int errorCode = -1;

        if (inResponse != null) {
            int index1 = inResponse.indexOf("; error=");
            int index2 = index1 >= 0 ? inResponse.indexOf(";", index1 + 8) : -1;

            if (index1 != -1 && index2 != -1) {
                try {
                    errorCode = Integer.parseInt(inResponse.substring(index1 + 8, index2));
                } catch (NumberFormatException e) {
                    // An error field that is not a number leaves the code unknown (-1).
                }
            }
        }

        return errorCode;
    }

    /**
     * Certificate data, password and project id are blanked rather than taken from the server. A
     * null Gson result gives a bean with error code 2; malformed JSON is not caught.
     */
    public static Enrollment.Response decodeRegistrationResponse(String inJson) {
        Enrollment.Response response = new Enrollment.Response();
        Enrollment.AvalancheResponse avalancheResponse = mGson.fromJson(inJson, Enrollment.AvalancheResponse.class);

        if (avalancheResponse != null) {
            response.googleProjectId = "";
            response.identityCertificateData = "";
            response.identityCertificatePassword = "";
            response.setErrorCode(avalancheResponse.error);
            response.notificationService = "ans";
            response.fcmGoogleServicesConfig = avalancheResponse.fcmGoogleServicesConfig;
            response.emmAuthToken = avalancheResponse.emmAuthToken;

            // The null check must come first, because unboxing a null notificationMethod for the
            // comparison would throw; any value other than 2 keeps ans.
            if (avalancheResponse.notificationMethod != null && avalancheResponse.notificationMethod == 2) {
                response.notificationService = "fcm";
            }
        } else {
            response = new Enrollment.Response();
            response.setErrorCode(2);
        }

        return response;
    }

    public static StringNetworkResponse decodeStringResponse(String inJson) {
        return mGson.fromJson(inJson, StringNetworkResponse.class);
    }

    /**
     * networkResponse must be non-null; its network code is copied even when the body is blank.
     */
    public static SetInformationResponse decodeSetInformationResponse(AndroidHTTPClient.NetworkResponse networkResponse) {
        SetInformationResponse response = mGson.fromJson(networkResponse.response, SetInformationResponse.class);
        // A blank body decodes to null; it is an unsuccessful response.
        if (response == null) {
            response = new SetInformationResponse();
        }
        response.mNetworkCode = networkResponse.networkCode;
        return response;
    }

    /**
     * Removes only space characters, not tabs or line breaks: "a b  c" becomes "abc", and null
     * becomes an empty string.
     */
    public static String removeSpaces(String data) {
        String result = "";

        if (data == null) {
            return result;
        }
        StringTokenizer st = new StringTokenizer(data, " ", false);

        while (st.hasMoreElements()) {
            result += (String) st.nextElement();
        }
        return result;
    }
}
