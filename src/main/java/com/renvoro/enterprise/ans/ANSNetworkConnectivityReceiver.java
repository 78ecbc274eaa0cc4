/*
 * Reacts to network connectivity broadcasts while ANS is in use. When a network is connected and
 * no started connection is in progress, it rebuilds the persistent ANS connection if the screen is
 * on, and drops it if the screen is off. It also drops the connection when the broadcast reports
 * no connectivity at all. All checks run later on the shared single-thread executor rather than
 * inside onReceive.
 */
package com.renvoro.enterprise.ans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;

public class ANSNetworkConnectivityReceiver extends BroadcastReceiver {
    private static final String LOG_KEY =
            ANSNetworkConnectivityReceiver.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (DeviceAPI.useANS()) {
            Log.i(LOG_KEY, "Wakeup due to network connectivity change");
            final Runnable connectivityChangedRunnable = new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Network and screen state are read inside the runnable, so they reflect the
                    // moment the task runs, not the moment the broadcast arrived.
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        Log.d(LOG_KEY, "Connected to network:"  + activeNetwork.getTypeName());
                        if (!APIFactory.getANSSocketSerialExecutor().isStartedConnection()) {  // don't do anything if started connection initiated
                            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                            boolean isScreenOn = pm.isInteractive(); // check if screen is on
                            if (isScreenOn)  {
                                Log.d(LOG_KEY, "Screen is on, rebuild persistent connection");
                                // Stopping first clears the queue and terminates the persistent
                                // active thread. executeOne then finds no live task and queues a
                                // fresh persistent one, rather than keeping the connection opened
                                // on the previous network.
                                APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
                                APIFactory.getANSSocketSerialExecutor().executeOne(context);
                            }
                            else {
                                Log.d(LOG_KEY, "Screen is off, breaking persistent connection, if present");
                                APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
                            }
                        } else {
                            Log.d(LOG_KEY, "Existing connection initiated connection. Do nothing to persistent connection");
                        }
                    }
                    // Not connected to network
                    if (intent.getExtras() != null) {
                        Bundle b = intent.getExtras();
                        if (b.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                            Log.d(LOG_KEY, "Not connected to any network");
                            APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
                        }
                    }
                }
            };
            APIFactory.getSingleThreadExecutor().execute(connectivityChangedRunnable);
        }
    }
}
