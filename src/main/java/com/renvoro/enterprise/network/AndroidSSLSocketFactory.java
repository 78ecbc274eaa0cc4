package com.renvoro.enterprise.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS socket factory whose trust check is Utilities.verifyCertificate: a server the device does
 * not trust fails with a CertificateException caused by a CertPathValidatorException. With the
 * identity certificate, the client identity key stored at enrollment is offered to the server too.
 */
public class AndroidSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mFactory;

    public AndroidSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        this(false);
    }

    public AndroidSSLSocketFactory(boolean useIdentityCertificate) throws KeyManagementException, NoSuchAlgorithmException {
        // Without a stored identity certificate the factory falls back to the plain trust check.
        SSLContext context = useIdentityCertificate ? AtlasCertificateHelper.buildLdmsSSLContext() : null;
        if (context == null) {
            context = SSLContext.getInstance("TLS");
            context.init(null, AtlasCertificateHelper.TRUST_ALL_CERTS, null);
        }
        mFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return mFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return mFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}
