/*
 * Server certificate path and default ports, inherited by AvalancheDecoderEncoder through
 * implementing this interface.
 */
package com.renvoro.enterprise.network;

public interface IAvalancheConstants {

    public static final String SERVER_CERTIFICATE_PATH = "/mdm/wam/server.crt";
    // The default port number is 8888
    public static final int DEFAULT_PORT_HTTP = 8888;
    public static final int DEFAULT_PORT_HTTPS = 443;
}
