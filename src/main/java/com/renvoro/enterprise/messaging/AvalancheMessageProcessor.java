package com.renvoro.enterprise.messaging;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.NotificationUtil;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The AvalancheMessageProcessor is responsible for decoding a standard avalanche message
 * and parsing out the title for the notification.  It stores all messages in a persisted
 * collection held in the shared prefs.
 *
 */
class AvalancheMessageProcessor extends AbstractMessageProcessor {
    private static final Logger mLogger = Logger.getLogger(AvalancheMessageProcessor.class);

    @Override
    Intent processMessage(MdmServerMessage serverMessage) {

        // retrieve arguments
        String argument = serverMessage.messageData.getString("argument");
        // A missing or blank "argument" ends processing: nothing is stored and no notification is
        // shown. messageData itself must be non-null.
        if (argument == null || argument.trim().isEmpty()) {
            return null;
        }

        // decode the avalanche message content
        byte[] decoded = Base64.decode(argument.getBytes(), Base64.DEFAULT);
        // The argument is Base64 text. The decoded bytes are read as UTF-8.
        String message = new String(decoded, StandardCharsets.UTF_8);

        mLogger.debug(String.format(Locale.US, "Received message: %s", message));

        // retrieve JSON formatted collection
        String key = RenvoroAgent.KEY_MESSAGE_LIST;
        String empty = "";
        SharedPreferences prefs = RenvoroAgent.getSharedPreferences();
        // When nothing is stored yet, this returns the empty string. Gson parses that to null,
        // hence the null check below.
        String json = prefs.getString(key, empty);

        // de-serialize collection or create new one
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {}.getType();
        List<String> messages = gson.fromJson(json, type);
        if (messages == null) {
            messages = new ArrayList<>();
        }

        // add avalanche message to collection
        messages.add(message);

        // serialize collection back to persisted store
        String updated = gson.toJson(messages);
        // The whole list is rewritten on every message, and nothing here removes entries. apply()
        // commits in memory at once and writes to disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, updated);
        editor.apply();

        // Display notification for received message when app is in the background and not in COSU mode
        if (RenvoroAgent.getInstance().isAppIsInBackground() && !APIFactory.getDeviceAPI().isCosu()) {
            // With notifications disabled the message is still stored; only the notification is
            // skipped.
            if (!NotificationManagerCompat.from(RenvoroAgent.getAppContext()).areNotificationsEnabled()) {
                mLogger.debug("Notifications are disabled");
            } else {
                String title = empty;
                // The title is the text before the first ';'. For example, "Shift;Report at 8"
                // gives "Shift". Without a ';' the title stays empty.
                if (message.contains(";")) {
                    title = message.split(";", 2)[0];
                }
                showMessageNotification(title);
            }
        }

        // This always returns null, so the director broadcasts nothing for this request.
        return null;
    }

    /**
     * Show an Android notification that there is a new avalanche message.
     *
     * @param messageTitle  Title of the message which will be displayed on the notification.
     */
    private void showMessageNotification(String messageTitle) {
        // show notification
        Intent messageIntent = new Intent(RenvoroAgent.getAppContext(), MainActivity.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every message reuses and updates the same
        // PendingIntent rather than creating a new one.
        PendingIntent messagePendingIntent =
                PendingIntent.getActivity(
                        RenvoroAgent.getAppContext(),
                        0,
                        messageIntent, 
                        PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtil.showNotification(
                RenvoroAgent.getAppContext(),
                R.string.message_title,
                messageTitle,
                12,
                messagePendingIntent);
    }
}
