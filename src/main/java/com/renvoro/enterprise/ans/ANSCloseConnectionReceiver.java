/*
 * Handles the alarm broadcast that the screen-off handler schedules two minutes after the user
 * leaves. When ANS is in use, it stops the persistent connection if the screen is still off.
 * Otherwise it starts one, unless the serial executor already reports connected (5) or started
 * (2). The work runs on the shared single-thread executor, the same one the other ANS receivers
 * hand their work to.
 */
package com.renvoro.enterprise.ans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;

public class ANSCloseConnectionReceiver extends BroadcastReceiver {

    private static final String LOG_KEY =
            ANSCloseConnectionReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // handle event received
        if (DeviceAPI.useANS()) {
            Log.i(LOG_KEY, "Wakeup due to delayed user leave");
            final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // Sampled when the alarm broadcast arrives, not when the runnable later runs, so the
            // decision uses the screen state at broadcast time.
            boolean isScreenOn = pm.isInteractive(); // check if screen is on;
            final Runnable onUserLeaveDelayedRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isScreenOn) {
                        Log.d(LOG_KEY, "Screen is off, ok to stop connection if connection present");
                        // With true, stopAndClear terminates the active connection only when its
                        // thread is persistent; a non-persistent active task keeps running.
                        APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
                    } else {
                        int status = APIFactory.getANSSocketSerialExecutor().getStatus();
                        // 5 = connected, 2 = started
                        if (status != 5 && status != 2) {
                            Log.d(LOG_KEY, "Screen is on, but not connected. Try to create persistent connection");
                            APIFactory.getANSSocketSerialExecutor().executeOne(context);
                        } else {
                            Log.d(LOG_KEY, String.format("Screen is on and connected to ANS. Do nothing, status: %s", ANSHelper.getStatusText(status)));
                        }
                    }
                }
            };
            APIFactory.getSingleThreadExecutor().execute(onUserLeaveDelayedRunnable);
        }
    }
}
