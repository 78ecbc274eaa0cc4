/*
 * Posts auto-cancelling notifications under a single low-importance channel. showNotification
 * takes its builder from getNotificationBuilder, which on API 26 and above first registers the
 * channel, so the channel id the builder carries exists before anything is posted. The builder
 * method is also public for callers that assemble their own notifications.
 */
package com.renvoro.enterprise.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.renvoro.enterprise.R;

public class NotificationUtil
{
    /**
     * Posting again with the same id replaces the notification already shown under it rather than
     * adding a second one.
     */
    public static final int AVALANCHE_MESSAGE_NOTIFICATION_ID = 12; // id used to identify the notification

    private static final String DEFAULT_CHANNEL_ID = "default_dpc_channel";

    /**
     * titleId is a string resource. The text is set both as the collapsed line and as the expanded
     * big-text body, and tapping fires contentIntent and dismisses the notification.
     */
    public static void showNotification(Context context,
                                        int titleId,
                                        String notificationText,
                                        int notificationId,
                                        PendingIntent contentIntent)
    {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(context);

        Notification n = notificationBuilder
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(context.getString(titleId))
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();

        notificationManager.notify(notificationId, n);
    }

    public static NotificationCompat.Builder getNotificationBuilder(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createDefaultNotificationChannel(context);

        return new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createDefaultNotificationChannel(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence name = context.getString(R.string.app_name);

        NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_DEFAULT);
        // The channel is constructed with default importance and then lowered, so it is registered
        // as low importance.
        defaultChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

        notificationManager.createNotificationChannel(defaultChannel);
    }
}
