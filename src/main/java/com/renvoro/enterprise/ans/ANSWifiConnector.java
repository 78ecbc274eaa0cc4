/*
 * Brings up a network connection for ANS when none is active. It turns Wi-Fi on if needed, holds a
 * full Wi-Fi lock, asks Wi-Fi to reconnect, and then polls once per second for an active connected
 * network. enableConnection does this work and leaves the lock held, cleanup releases the lock,
 * and isDidReconnect reports whether a reconnect was requested. All state lives in instance
 * fields, so one instance tracks one lock.
 */
package com.renvoro.enterprise.ans;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class ANSWifiConnector {
    private static final String LOG_KEY =
            ANSWifiConnector.class.getName();

    private static final int WAIT_FOR_WIFI_SEC = 30;
    private static final int WAIT_FOR_NETWORK_SEC = 30;
    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifilock = null;

    private boolean undoWifiEnable = false;
    /**
     * Set once reconnect() has been requested and never reset, so isDidReconnect stays true for
     * the rest of this object's life.
     */
    private boolean didReconnect = false;

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected()){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true at once if a network is already up. Otherwise it can block the calling thread
     * for about 62 seconds (31 one-second sleeps waiting for Wi-Fi, then 31 more waiting for a
     * network), so callers should run it off the UI thread.
     */
    public boolean enableConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected()) {
            if (wifiManager != null) {
                wifiManager.getWifiState();
            }
            connected = true;
        }

        // Wi-Fi is switched on only from DISABLED, DISABLING or ENABLING; ENABLED and UNKNOWN go
        // straight to the lock and reconnect.
        if(!connected) {
            // if wifi is disabled, being disabled or being enabled, enable it and wait for it
            if (wifiManager != null && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING
                    || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)) {
                wifiManager.setWifiEnabled(true);
                undoWifiEnable = true;

                Log.d(LOG_KEY, "Enabled Wifi, waiting for enabled state");
                //wait till actually enabled
                int count = 0;
                while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    try {
                        Thread.sleep(1000);
                        // count starts at 0 and increases after each one-second sleep; the loop
                        // breaks when ++count reaches 31, so the wait lasts about 31 seconds
                        // before the state check below.
                        if (++count > WAIT_FOR_WIFI_SEC) break;
                    } catch (InterruptedException ex) {
                        Log.e(LOG_KEY, String.format("Error waiting for wifi: %s", ex.getMessage()));
                        break;
                    }
                }

                if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    Log.w(LOG_KEY, "Wifi did not get enabled - done waiting");
                    return false;
                }

                Log.d(LOG_KEY, "Wifi successfully enabled");

            } else {
                Log.d(LOG_KEY, "Wifi already enabled");
            }

            // Create Wifi Lock to ensure does not turn wifi off; a lock from an earlier call is released first
            cleanup();
            wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ANS Wifi");
            if (wifilock == null) {
		return false;
            }

            // The lock stays held on every return after this point, including the failure return,
            // so callers must call cleanup to release it.
            wifilock.acquire();

            Log.d(LOG_KEY, "Reconnecting Wifi to network");
            // The loop below accepts any active connected network, not only Wi-Fi; a mobile
            // connection also ends the wait with success.
            wifiManager.reconnect();
            didReconnect = true;

            boolean connectedSuccess = false;
            // wait for network connection up to WAIT_FOR_NETWORK_SEC seconds
            int count = 0;
            while (true) {
                // check if we are connected to network
                activeNetwork = cm.getActiveNetworkInfo();
                if(activeNetwork != null &&
                        activeNetwork.isAvailable() &&
                        activeNetwork.isConnected()) {
                    Log.i(LOG_KEY, "Successfully connected to network");
                    connectedSuccess = true;
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                        if (++count > WAIT_FOR_NETWORK_SEC) break;
                    } catch (InterruptedException ex) {
                        Log.e(LOG_KEY, String.format("Error waiting for network: %s", ex.getMessage()));
                        break;
                    }
                }
            }
            if (true != connectedSuccess) {
                Log.w(LOG_KEY, "Could not connect to network");
                return false;
            }
        }

        return true;
    }

    /**
     * Sets wifilock to null so that a second call does nothing. It does not switch Wi-Fi back off;
     * it only logs when Wi-Fi is still enabled.
     */
    public void cleanup() {
        if (wifilock != null) {
            wifilock.release();
            wifilock = null;
        }

        if(wifiManager != null &&
                wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            Log.d(LOG_KEY, "Wifi state remains enabled");
        }
    }

    public boolean isDidReconnect() {
        return didReconnect;
    }
}
