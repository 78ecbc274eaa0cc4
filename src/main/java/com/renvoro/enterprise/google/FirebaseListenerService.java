/*
 * Receives Firebase Cloud Messaging callbacks. A new token is written to the property store. An
 * incoming message must carry a non-empty data map, a command and a messageType equal to "FCM" in
 * any case; it is then wrapped in an MdmServerMessage and handed to NotificationDirector. The
 * remaining callbacks only log and defer to the superclass.
 */
package com.renvoro.enterprise.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.messaging.MdmServerMessage;
import com.renvoro.enterprise.messaging.NotificationDirector;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.Map;
import java.util.concurrent.Semaphore;

public class FirebaseListenerService extends FirebaseMessagingService {

    private static Logger mLogger = Logger.getLogger(FirebaseListenerService.class);

    private static Semaphore mSemaphore = new Semaphore(1, true);

    @Override
    public void onDeletedMessages() {
        mLogger.info("onDeletedMessages()");
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        mLogger.debug("onNewToken()");
        super.onNewToken(token);

        // Written only under the FCM token key, whereas FirebaseUtilities.register writes both the
        // FCM and MDM token keys.
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_TOKEN, token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        mLogger.info("onMessageReceived()");

        if (remoteMessage == null) {
            mLogger.info("onMessageReceived() -- missing RemoteMessage");
            return;
        }

        String sender = remoteMessage.getFrom();
        Map<String, String> dataMap = remoteMessage.getData();

        // Messages without a data payload are dropped here.
        if (dataMap == null || dataMap.isEmpty()) {
            mLogger.info("onMessageReceived() -- missing or empty dataMap");
            return;
        }

        String messageType = dataMap.get("messageType");
        String command = dataMap.get("command");

        mLogger.debug(String.format("onMessageReceived() from: %s, command: %s, messageType: %s",
                sender, command, messageType));

        // Validate message
        if (Utilities.isNullOrEmpty(command)) {
            mLogger.info("onMessageReceived() -- empty command");
            return;
        }
        if (Utilities.isNullOrEmpty(messageType)) {
            mLogger.info("onMessageReceived() -- empty message type");
            return;
        }
        // The match ignores case, so "fcm" is accepted, while any other type such as "gcm" is
        // rejected.
        if (!messageType.equalsIgnoreCase("FCM")) {
            mLogger.info("onMessageReceived() -- unknown message type: " + messageType);
            return;
        }
        MdmServerMessage msg = new MdmServerMessage();

        // The timestamp is the receipt time on the device, and messageType carries the command
        // rather than "FCM".
        msg.messageTime = System.currentTimeMillis();
        msg.messageType = command;
        msg.messageSender = sender;
        // The whole data map is copied, including the messageType and command keys.
        msg.messageData = Utilities.mapToBundle(dataMap);

        NotificationDirector.handleRequest(msg);
    }

    @Override
    public void onMessageSent(String s) {
        mLogger.info(String.format("onMessageSent() messageId: %s", s));
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        mLogger.error(String.format("onSendError() messageId: %s, error: %s", s, e.getMessage() ));
        super.onSendError(s, e);
    }
}
