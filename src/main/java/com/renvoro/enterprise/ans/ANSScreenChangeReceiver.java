/*
 * Reacts to screen on and off broadcasts while ANS is in use. Screen on starts a persistent
 * connection unless the executor is already connected (5) or started (2). Screen off with such a
 * connection sets a wake-up alarm, which hands the close decision to ANSCloseConnectionReceiver
 * two minutes later, so a short screen-off keeps the connection.
 */
package com.renvoro.enterprise.ans;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;

public class ANSScreenChangeReceiver extends BroadcastReceiver {
    private static final String LOG_KEY =
            ANSScreenChangeReceiver.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // handle event received
        if (DeviceAPI.useANS()) {
            final Runnable onScreenChangedRunnable = new Runnable() {
                @Override
                public void run() {
                    // Read once before the action is checked; any action other than screen on or
                    // off takes neither branch.
                    int status = APIFactory.getANSSocketSerialExecutor().getStatus();
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        Log.i(LOG_KEY, "Wakeup due to user arrival");
                        // 5 = connected, 2 = started
                        if (status != 5
                                && status != 2) {
                            Log.d(LOG_KEY, "Attempting persistent connection");
                            APIFactory.getANSSocketSerialExecutor().executeOne(context);
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        // User leave
                        if (status == 5
                                || status == 2) {
                            Log.i(LOG_KEY, "Wakeup due to user leave. Setting timer for later closing of persistent connection");
                            Intent alarmIntent = new Intent(context, ANSCloseConnectionReceiver.class);
                            // FLAG_CANCEL_CURRENT with request code 0 cancels the earlier
                            // PendingIntent, so only the newest alarm can fire. Turning the screen
                            // on does not cancel it; the close receiver rechecks the screen when
                            // the alarm fires.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                            // close the connection two minutes from now
                            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000L, pendingIntent);
                        } else {
                               Log.i(LOG_KEY, String.format("Wakeup due to user leave. Not connected, nothing to do, status %s", ANSHelper.getStatusText(status)));
                        }
                    }
                }
            };

            APIFactory.getSingleThreadExecutor().execute(onScreenChangedRunnable);
        }
    }
}
