package com.renvoro.enterprise;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvoro.enterprise.network.AndroidSSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import standin.ManagementServer;

/** The agent's own trust check refuses the stand-in until the user installs its certificate. */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {

    @Test
    public void serverTrustedOnlyAfterItsCertificateIsInstalled() throws Exception {
        ManagementServer server = Host.server();
        try (SSLSocket socket = (SSLSocket) new AndroidSSLSocketFactory().createSocket("localhost", server.httpsPort)) {
            socket.startHandshake();
            fail("an untrusted server was accepted");
        } catch (SSLHandshakeException expected) {
            Throwable cause = expected;
            // Walks the cause chain to the first CertificateException. If there is none, cause
            // ends as null and the next line throws, which also fails the test.
            while (cause != null && !(cause instanceof CertificateException)) {
                cause = cause.getCause();
            }
            assertTrue(cause.getCause() instanceof CertPathValidatorException);
        }

        // The second connection is made only after this installation, through a factory created
        // after it.
        Host.installServerCertificate();
        try (SSLSocket socket = (SSLSocket) new AndroidSSLSocketFactory().createSocket("localhost", server.httpsPort)) {
            socket.startHandshake();
            // A valid session shows that the handshake completed.
            assertTrue(socket.getSession().isValid());
        }
    }
}
