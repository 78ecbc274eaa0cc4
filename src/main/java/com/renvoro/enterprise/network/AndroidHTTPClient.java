/*
 * Static helpers that send HTTP and HTTPS requests through HttpURLConnection and return the status
 * code and body text. sendGet and sendPost open their own connections, apply the shared TLS socket
 * factory and hostname verifier to HTTPS ones, and can retry when the server answers 408.
 * getDownloadStream returns a raw response stream and uses getConnection for HTTPS. The socket
 * factories and the verifier are made on first use and then shared by all calls.
 */
package com.renvoro.enterprise.network;

import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Defines the standard Android HTTPClient
 *
 */
public class AndroidHTTPClient {
    public static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
    public static final String CONTENT_TYPE_XML = "application/xml;charset=UTF-8";
    public static final String CONTENT_TYPE_SOAP = "application/soap+xml;charset=UTF-8";
    public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

    private static Logger mLogger = Logger.getLogger(AndroidHTTPClient.class);

    private static final String AUTHORIZATION_TAG = "Authorization";
    private static final String CONTENT_TYPE_TAG = "Content-Type";

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int HTTP_TIMEOUT = 60000;
    private static final String REQUEST_PROPERTY_ACCEPT_CHARSET = "Accept-Charset";

    private static final boolean RETRY_ENABLED = true;
    /**
     * Before each try, the wait grows by RETRY_DELAY times RETRY_MULTIPLIER times the number of
     * tries already made. See sendGet for the numbers.
     */
    private static final int RETRY_DELAY = 10000;
    private static final int RETRY_MULTIPLIER = 2;
    private static final int RETRY_ATTEMPTS = 5;

    private static final int DEFAULT_BUFFER_SIZE = 8196;

    private static SSLSocketFactory mSSLSocketFactory;
    private static SSLSocketFactory mSSLSocketFactoryWithIdentityCertificate;
    private static HostnameVerifier mHostNameVerifier;

    /**
     * Read errors are logged and whatever text was read up to that point is returned. The bytes
     * are decoded at once with the platform default charset, so a character split across two
     * reads stays whole.
     */
    private static String convertStreamToString( InputStream is )
    {
        ByteArrayOutputStream textresult = new ByteArrayOutputStream();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        try {
            int i;
            // Reads until the stream returns -1. The stream is left open, and closing it is up to
            // the caller.
            while((i = is.read(buffer)) != -1) {
                textresult.write(buffer, 0, i);
            }
        }
        catch(Exception ex){
            mLogger.error(ex);
        }

        return new String(textresult.toByteArray());
    }

    private static SSLSocketFactory getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        if (mSSLSocketFactory == null) {
            // Built once and then kept, so later calls return the same factory.
            mSSLSocketFactory = new AndroidSSLSocketFactory();
        }
        return mSSLSocketFactory;
    }

    public static SSLSocketFactory getSSLSocketFactoryWithIdentityCertificate() throws KeyManagementException, NoSuchAlgorithmException {
        if (mSSLSocketFactoryWithIdentityCertificate == null) {
            // Same lazy pattern as getSSLSocketFactory, but it builds the identity-certificate
            // variant and is public.
            mSSLSocketFactoryWithIdentityCertificate = new AndroidSSLSocketFactory(true);
        }
        return mSSLSocketFactoryWithIdentityCertificate;
    }

    private static HostnameVerifier getHostnameVerifier(){
        if (mHostNameVerifier == null) {
            // Stores the platform default verifier as it is on the first call, so a default set
            // later is not picked up.
            mHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        return mHostNameVerifier;
    }

    public static class NetworkResponse {
        /**
         * A response that is never filled keeps 400 and empty text, and the malformed-URL paths
         * return exactly that.
         */
        public int networkCode = HttpURLConnection.HTTP_BAD_REQUEST;
        public String response = "";
    }

    /***
     * Default way to get a connection
     */
    private static HttpURLConnection getConnection(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = null;

            // The scheme check ignores case. Any other URL, such as ftp, takes the plain branch,
            // where the cast to HttpURLConnection fails and the method returns null.
            if (urlString.toLowerCase().startsWith("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection.setSSLSocketFactory(AndroidHTTPClient.getSSLSocketFactory());
                httpsConnection.setHostnameVerifier(AndroidHTTPClient.getHostnameVerifier());

                httpsConnection.setConnectTimeout(HTTP_TIMEOUT);
                httpsConnection.setReadTimeout(HTTP_TIMEOUT);
                // Asks the server for UTF-8 text, but convertStreamToString still decodes the body
                // with the platform charset.
                httpsConnection.setRequestProperty(REQUEST_PROPERTY_ACCEPT_CHARSET, StandardCharsets.UTF_8.name());
                urlConnection = httpsConnection;
            } else {
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setConnectTimeout(HTTP_TIMEOUT);
                httpcon.setReadTimeout(HTTP_TIMEOUT);
                httpcon.setRequestProperty(REQUEST_PROPERTY_ACCEPT_CHARSET, StandardCharsets.UTF_8.name());
                urlConnection = httpcon;
            }
            return urlConnection;
        }
        catch (Exception ex)
        {
            // Any failure, including a malformed URL, is logged and reported as null instead of
            // being thrown.
            mLogger.error(ex);
        }

        return null;
    }
    /**
     * Retries only on 408 and only when retry is true. I/O errors and exceptions from
     * getInputStream reach the caller after the finally block disconnects.
     */
    public static NetworkResponse sendGet(String urlString, String contentType, String content, boolean retry)
            throws Exception{

        NetworkResponse networkResponse = new NetworkResponse();

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            mLogger.error(e.getLocalizedMessage(), e);
            networkResponse.networkCode = HttpURLConnection.HTTP_BAD_REQUEST;
            return networkResponse;
        }

        HttpURLConnection urlConnection = null;
        int attempt = 0;
        long delay = 0;
        do {
            if (retry) {
                // Worked example with repeated 408s: tries 1 to 5 sleep 0, 20000, 60000, 120000
                // and 200000 ms, about 400 seconds in all. With retry false there is a single try
                // and no sleep.
                delay += (RETRY_DELAY * RETRY_MULTIPLIER) * attempt;
                try {
                    // An interrupt during the wait is swallowed, and the try goes ahead at once.
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    /* DO NOTHING */
                }
            }

            mLogger.info(String.format(Locale.US, "Performing GET attempt #%d to %s", ++attempt, urlString));
            try {
                // No timeouts are set on this connection, so the connection defaults apply, unlike
                // sendPost.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // Output turns the request into a POST, so it is on only for a body to send.
                urlConnection.setDoOutput(content != null);
                urlConnection.setUseCaches(false);

                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(AndroidHTTPClient.getSSLSocketFactory());
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(AndroidHTTPClient.getHostnameVerifier());
                }

                urlConnection.setRequestProperty(CONTENT_TYPE_TAG, contentType);
                byte[] contentBytes = null;
                if(content != null) {
                    contentBytes = content.getBytes(StandardCharsets.UTF_8);
                    // The length is the UTF-8 byte count, not the character count, so the header
                    // matches the bytes written below.
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(contentBytes.length));
                } else
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(0));

                if(content != null) {
                    DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                    printout.write(contentBytes);
                    printout.flush();
                    printout.close();
                }

                // The code is read before the body. A 408 with tries left goes to the next try;
                // otherwise getInputStream throws for status 400 and above, so the caller gets
                // the exception rather than a response object.
                networkResponse.networkCode = urlConnection.getResponseCode();
                if (retry && attempt < RETRY_ATTEMPTS && networkResponse.networkCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                    continue;

                InputStream is = new DataInputStream(urlConnection.getInputStream());
                networkResponse.response = convertStreamToString(is);

                is.close();
            }
            finally {
                // Runs on every exit from the try, including continue and thrown exceptions, so
                // each try closes its own connection.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } while (retry && (attempt < RETRY_ATTEMPTS) && (networkResponse.networkCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT));

        return networkResponse;
    }

    /**
     * Neither stream is flushed or closed here. The return value is the total number of bytes
     * copied.
     */
    public static int copy(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        int readBytes;
        int totalRead = 0;

        while ((readBytes = input.read(buffer)) >= 0) {
            totalRead += readBytes;
            output.write(buffer, 0, readBytes);
        }

        return totalRead;
    }

    /**
     * Same retry rules as sendGet. The access token goes into Authorization exactly as given, with
     * no Bearer prefix, unlike getDownloadStream.
     */
    public static NetworkResponse sendPost(String urlString, String contentType, String accessToken, InputStream contentStream, long contentLength, boolean retry)
            throws Exception {

        NetworkResponse networkResponse = new NetworkResponse();

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            mLogger.error(e.getLocalizedMessage(), e);
            networkResponse.networkCode = HttpURLConnection.HTTP_BAD_REQUEST;
            return networkResponse;
        }

        HttpURLConnection urlConnection = null;
        int attempt = 0;
        long delay = 0;
        do {
            if (retry) {
                delay += (RETRY_DELAY * RETRY_MULTIPLIER) * attempt;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    /* DO NOTHING */
                }
            }

            mLogger.info(String.format(Locale.US, "Performing POST attempt #%d to %s", ++attempt, urlString));
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(HTTP_TIMEOUT);
                urlConnection.setReadTimeout(HTTP_TIMEOUT);

                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection)urlConnection).setSSLSocketFactory(AndroidHTTPClient.getSSLSocketFactory());
                    ((HttpsURLConnection)urlConnection).setHostnameVerifier(AndroidHTTPClient.getHostnameVerifier());
                }

                urlConnection.setRequestProperty(CONTENT_TYPE_TAG, contentType);

                if (!Utilities.isNullOrEmpty(accessToken)) {
                    urlConnection.setRequestProperty(AUTHORIZATION_TAG, accessToken);
                }

                if (contentStream != null) {
                    // The header takes contentLength as given while the body is whatever the
                    // stream yields, so the caller must keep the two in step.
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
                } else {
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(0));
                }

                // The output stream is opened even when there is no content, so an empty body is
                // still sent.
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());

                if (contentStream != null) {
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    // Reads contentStream to its end but leaves it open, since the caller owns it.
                    copy(contentStream, printout, buffer);
                }

                printout.flush();
                printout.close();

                networkResponse.networkCode = urlConnection.getResponseCode();
                // A 408 with tries left goes to the next try.
                if (retry && attempt < RETRY_ATTEMPTS && networkResponse.networkCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                    continue;

                // getInputStream throws for status 400 and above, so a last 408 or any other error
                // status reaches the caller as an exception.
                InputStream is = new DataInputStream(urlConnection.getInputStream());
                networkResponse.response = convertStreamToString(is);

                is.close();
            }
            finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } while (retry && (attempt < RETRY_ATTEMPTS) && (networkResponse.networkCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT));

        return networkResponse;
    }

    public static InputStream getDownloadStream(String urlString, String accessToken)
            throws Exception {
        InputStream result = null;
        // The https test comes first because every https URL also starts with http. A URL with
        // neither prefix returns null.
        if (urlString.toLowerCase().startsWith("https")) {
            HttpURLConnection urlConnection = AndroidHTTPClient.getConnection(urlString);
            if (urlConnection != null) {
                urlConnection.setUseCaches(false);
                // Only this branch sends the token, and it adds a Bearer prefix.
                setAccessToken(accessToken, urlConnection);
                urlConnection.connect();
                // The connection is not disconnected here, so closing the returned stream is up to
                // the caller.
                result = urlConnection.getInputStream();
            }
        }
        else if (urlString.toLowerCase().startsWith("http"))
        {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            if (urlConnection != null) {
                urlConnection.setUseCaches(false);
                urlConnection.setReadTimeout(HTTP_TIMEOUT /* milliseconds */);
                urlConnection.setConnectTimeout(HTTP_TIMEOUT /* milliseconds */);
                urlConnection.connect();
                result = urlConnection.getInputStream();
            }
        }

        return result;
    }

    private static void setAccessToken(String accessToken, HttpURLConnection urlConnection) {
        // A null or empty token, or a null connection, leaves the request without an Authorization
        // header.
        if (accessToken != null && !accessToken.isEmpty() && urlConnection != null) {
            urlConnection.setRequestProperty(AUTHORIZATION_TAG, "Bearer " + accessToken);
        }
    }
}
