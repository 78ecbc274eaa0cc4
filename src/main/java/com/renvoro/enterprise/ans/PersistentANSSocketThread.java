/*
 * Runs one persistent connection attempt on its own thread: it makes sure the network is up,
 * enabling Wi-Fi through ANSWifiConnector if needed, then sets up the socket, connects and finally
 * closes the stream and connection. Failures are reported as status codes on the base class, not
 * thrown. The connector is cleaned up on every path by the finally block. Heartbeat and keep
 * behaviour come from the overridden hooks.
 */
package com.renvoro.enterprise.ans;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class PersistentANSSocketThread extends AbstractPrioritizedANSSocketThread {

    private static final String LOG_KEY = PersistentANSSocketThread.class.getName();

    private static final int RECEIVE_SOCKET_TIMEOUT_MS_DIV_100MS = 1000;

    public PersistentANSSocketThread(Context context) {
        super(context);
    }

    @Override
    protected int checkForPulse() {
        // Pulse checks here just send a heartbeat and pass its result back.
        return issueHeartBeat();
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Avalanche ANS Persistent Connection");

        Log.i(LOG_KEY, "Persistent ANS connection process starting...");

        ANSWifiConnector wificonnector = new ANSWifiConnector();

        try {
            boolean connectionEstablished = false;
            boolean retry = false;
            // retry marks that the network was down at start, and only then is enableConnection
            // called.
            if (!wificonnector.isNetworkConnected(context)) {
                Log.d(LOG_KEY, "Network is not connected, attempting to enable wifi");
                retry = true;
            }

            if (retry)
                connectionEstablished = wificonnector.enableConnection(context);

            if (retry && !connectionEstablished) {
                Log.e(LOG_KEY, "Unable to enable or connect to network");
                setStatus(3);
            } else {
                // didReconnect is set only when Wi-Fi had to be enabled here and the connector
                // reports a reconnect.
                if (retry) {
                    if (wificonnector.isDidReconnect())
                        didReconnect = true;
                }
                // A network already up counts as established, but checkNetworkConnectivity below
                // still gates the socket work.
                connectionEstablished = true;
            }

            if (connectionEstablished && checkNetworkConnectivity()) {
                try {
                    socketSetup();
                    // socketSetup may leave socket null, and then no connect is tried and status 4
                    // is set.
                    if (socket != null)
                        connectToServer();
                    else
                        setStatus(4);
                } catch (Exception ex) {
                    Log.e(LOG_KEY, "Unexpected exception in Persistent ANS connection",
                            ex);
                    setStatus(4);
                } // end try
                if (socket != null) {
                    try {
                        // If closing in throws, terminateConnection is skipped, but "Closed
                        // socket" is still logged.
                        this.in.close();
                        terminateConnection();
                    } catch (IOException ex) {
                        Log.e(LOG_KEY, String.format(
                                "Unexpected exception terminating persistent ANS connection "
                                        + "Cause: %s", ex.getMessage()));
                    }
                    Log.d(LOG_KEY, "Closed socket");
                }
                // A finished connection goes back to idle, also when it was closed elsewhere
                if (getStatus() == 5)
                    setStatus(1);
            } // end if
        } finally {
            // This runs even when an exception escapes the try, so the connector is always
            // released.
            wificonnector.cleanup();
        }
        Log.i(LOG_KEY, "Persistent ANS connection process finished.");
    } // end run()

    @Override
    protected int getMaxTime() {
        return RECEIVE_SOCKET_TIMEOUT_MS_DIV_100MS;
    }

    @Override
    protected boolean getKeep() {
        return true;
    }

}
