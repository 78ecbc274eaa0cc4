/*
 * Turns a COSUENABLE or COSUDISABLE server request into a toggle broadcast for the activities.
 * processMessage stores the requested lock-task state on the agent and sends a status update with
 * no progress indicator through LocalBroadcastManager at once. It then returns the toggle intent
 * for its caller to broadcast, so the status update goes out before the toggle.
 */
package com.renvoro.enterprise.messaging;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.activities.AbstractCoreActivity;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.Locale;

/**
 *
 * Class handles COSU disable/enable request from the server and broadcasts the requested COSU state
 *
 */
class CosuToggleProcessor extends AbstractMessageProcessor {
    private static Logger mLogger = Logger.getLogger(CosuToggleProcessor.class);

    @Override
    Intent processMessage(MdmServerMessage serverMessage) {
        // A null message or an empty type returns null, so nothing is broadcast.
        if (serverMessage == null) {
            mLogger.error("Received request with no message");
            return null;
        }

        if (Utilities.isNullOrEmpty(serverMessage.messageType)) {
            mLogger.error("Received request with no message type");
            return null;
        }

        Intent receiverIntent = null;
        // Matching is exact and case-sensitive against the wire values, so a type such as
        // "cosudisable" falls to the error branch.
        if (serverMessage.messageType.equals(NotificationDirector.Requests.COSU_DISABLE)) {
            receiverIntent = new Intent(AbstractCoreActivity.ACTION_TOGGLE_COSU);
            receiverIntent.putExtra(AbstractCoreActivity.COSU_STATE_ENABLED, false);

            // The flag is stored on the agent before the intent is returned, so it already holds
            // the new state when the returned intent is broadcast.
            RenvoroAgent.getInstance().setLockTaskNeedsEnabled(false);

            // The status text is localized and says the change came from the server.
            Intent statusIntent = new Intent(SyncIntentService.UPDATE_STATUS);
            statusIntent.putExtra(SyncIntentService.UPDATE_STATUS_SHOW_PROGRESS, false);
            statusIntent.putExtra(SyncIntentService.UPDATE_STATUS_MESSAGE, RenvoroAgent.getAppContext().getString(R.string.status_cosu_disabled_remote));
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(statusIntent);

        } else if (serverMessage.messageType.equals(NotificationDirector.Requests.COSU_ENABLE)) {
            receiverIntent = new Intent(AbstractCoreActivity.ACTION_TOGGLE_COSU);
            receiverIntent.putExtra(AbstractCoreActivity.COSU_STATE_ENABLED, true);

            RenvoroAgent.getInstance().setLockTaskNeedsEnabled(true);

            Intent statusIntent = new Intent(SyncIntentService.UPDATE_STATUS);
            statusIntent.putExtra(SyncIntentService.UPDATE_STATUS_SHOW_PROGRESS, false);
            statusIntent.putExtra(SyncIntentService.UPDATE_STATUS_MESSAGE, RenvoroAgent.getAppContext().getString(R.string.status_cosu_enabled_remote));
            LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(statusIntent);

        } else  {
            // An unknown type leaves receiverIntent null, so the caller has nothing to broadcast.
            mLogger.error(String.format(Locale.US, "Received unrecognized messageType: %s", serverMessage.messageType));
        }

        return receiverIntent;
    }
}
