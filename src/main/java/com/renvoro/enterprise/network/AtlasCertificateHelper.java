/*
 * Manages the client identity certificate. It stores and loads the base64 PKCS12 data and its
 * password through the property store, checks whether a PKCS12 blob opens with a given password,
 * and builds a TLS SSLContext from the stored identity. buildLdmsSSLContext chains
 * loadClientIdentityCertificate, base64Decode and loadClientIdentityCertificatePassword, then
 * pairs the key managers with the shared TRUST_ALL_CERTS trust manager. Both values must have been
 * stored before a context can be built; with no certificate stored it returns null.
 */
package com.renvoro.enterprise.network;

import android.util.Base64;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client Identity certificate verification methods and other certificates common
 * tasks.
 */
public class AtlasCertificateHelper {

    private static final Logger mLogger = Logger.getLogger(AtlasCertificateHelper.class);
    /**
     * Despite the name, this single shared manager accepts a server chain only when
     * Utilities.verifyCertificate returns true.
     */
    static final TrustManager[] TRUST_ALL_CERTS = new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            // The CertificateException thrown inside this try is caught by the catch below. Every
            // failure, a false result or an exception from verifyCertificate, reaches the caller
            // as a new CertificateException whose cause carries the inner message.
            try {
                if (!Utilities.verifyCertificate(chain)) {
                    String name = "<unknown>";
                    if (chain != null && chain.length != 0) {
                        // Only the leaf certificate's subject is logged; a null or empty chain
                        // keeps the <unknown> placeholder.
                        name = "" + chain[0].getSubjectDN();
                    }
                    mLogger.error(String.format("checkServerTrusted failed for server: %s", name));
                    throw new CertificateException("Unable to verify the server certificate",
                            new CertPathValidatorException(""));
                }
            } catch (Exception e) {
                mLogger.error(e);
                throw new CertificateException("Unable to verify the server certificate",
                        new CertPathValidatorException(e.getMessage()));
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            // Client chains are only logged; the method returns without throwing, so none is
            // rejected here.
            mLogger.info("checkClientTrusted");
        }
    }};

    /**
     * Returns true only when the bytes load as PKCS12 with the password and every alias yields an
     * X509 certificate. Any exception is logged and gives false, such as a wrong password, corrupt
     * data, or a missing or non-X509 certificate on an alias. An empty password string is tried,
     * unlike null.
     */
    public static boolean verifyClientIdentityCertificate(byte[] certificate, String password) {

        if (certificate == null || certificate.length == 0 || password == null)
            return false;

        boolean wasSuccessful = false;

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(certificate), password.toCharArray());

            Enumeration enumeration = keyStore.aliases();

            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                X509Certificate compatibleX509Certificate = (X509Certificate) keyStore.getCertificate(alias);
                Principal principal = compatibleX509Certificate.getSubjectX500Principal();
                String message = "(Not decodeable)";

                if (principal != null) {
                    message = principal.toString();
                }

                mLogger.debug(String.format("The certificate subject is: %s", principal == null ? "<null>" : message));
            }

            wasSuccessful = true;
        } catch (Exception e) {
            mLogger.error(e.getMessage(), e);
        }

        return wasSuccessful;
    }

    /**
     * Null or empty input gives an empty array; malformed base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    public static byte[] base64Decode(String inBase64) {

        if (inBase64 == null || inBase64.isEmpty())
            return new byte[0];

        return Base64.decode(inBase64, Base64.DEFAULT);
    }

    public static String base64EncodeToString(byte[] inRawBytes) {

        if (inRawBytes == null || inRawBytes.length == 0)
            return "";

        // With DEFAULT the output is wrapped into lines and ends with a newline.
        return Base64.encodeToString(inRawBytes, Base64.DEFAULT);
    }

    /**
     * Missing or blank values come back as an empty string, never null; the password loader below
     * does the same.
     */
    public static String loadClientIdentityCertificate() {
        String certificateData = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_IDENTITY_CERT_DATA);
        return certificateData != null && !certificateData.isEmpty() ? certificateData : "";
    }

    public static String loadClientIdentityCertificatePassword() {
        String certificatePassword = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_IDENTITY_CERT_PWD);
        return certificatePassword != null && !certificatePassword.isEmpty() ? certificatePassword : "";
    }

    /**
     * A null certificate is stored as an empty string, which later makes buildLdmsSSLContext
     * return null.
     */
    public static boolean storeClientIdentityCertificate(String inCertificate) {

        if (inCertificate == null)
            inCertificate = "";

        return APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_IDENTITY_CERT_DATA,
                inCertificate);
    }

    public static boolean storeClientIdentityCertificatePassword(String inPassword) {

        if (inPassword == null)
            inPassword = "";

        return APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_IDENTITY_CERT_PWD,
                inPassword);
    }

    /**
     * Returns null when no certificate is stored, or when loading or initialising fails, for
     * instance on a wrong password, so callers must handle null.
     */
    public static SSLContext buildLdmsSSLContext() {

        String lpRaw = loadClientIdentityCertificate();

        if (lpRaw == null || lpRaw.isEmpty()) {
            return null;
        }

        byte[] lpData = base64Decode(lpRaw);
        String lpPassword = loadClientIdentityCertificatePassword();

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(lpData), lpPassword.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            // The same password unlocks both the store and the private key inside it.
            keyManagerFactory.init(keyStore, lpPassword.toCharArray());
            KeyManager[] managers = keyManagerFactory.getKeyManagers();

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers, TRUST_ALL_CERTS, null);
            return context;
        } catch (Exception e) {
            mLogger.error(e.getMessage(), e);
            // Throw away exception.
        }

        return null;
    }
}
