/*
 * Routes a checked server message to a newly created processor chosen by its type and runs it on
 * the calling thread. Any intent the processor returns is sent through LocalBroadcastManager, so
 * only receivers in this process see it. The class also holds the shutdown path:
 * disableAdminAndCloseApp can check a shared-preferences flag, then clears application data,
 * removes this app as an active device admin and starts CloseActivity in a fresh task.
 */
package com.renvoro.enterprise.messaging;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.activities.CloseActivity;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.ApplicationDataManager;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.Locale;

/**
 * The NotificationDirector is responsible for determining correct behavior for the given message
 * passed to it. It sends the message to the correct processor and broadcasts the intent the
 * processor returns, if any.
 *
 */
public class NotificationDirector {
    /**
     * These are the values matched against messageType. Some constant names differ from their wire
     * text; COSU_ENABLE, for example, matches "COSUENABLE". GET_CONTENT, UPDATE_OS, ENCRYPT and
     * DECRYPT have no case in handleRequest, so they reach the default branch and get no
     * processor.
     */
    public interface Requests {
        String REQUESTLOGS = "REQUESTLOGS";

        String SYNC = "SYNC";
        String SYNC_ALL = "SYNC_ALL";
        String SYNC_HARDWARE = "SYNC_HARDWARE";
        String SYNC_HARDWARE_SOFTWARE = "SYNC_HARDWARE_SOFTWARE";
        String REPORT = "REPORT";
        String REBOOT = "REBOOT";
        String WIPE = "WIPE";
        String LOCK = "LOCK";

        String COSU_ENABLE  = "COSUENABLE";
        String COSU_DISABLE = "COSUDISABLE";

        String AVA_MESSAGE = "MESSAGE";

        String UNLOCK = "UNLOCK";
        String GET_CONTENT = "GETCONTENT";
        String UPDATE_OS = "UPDATEOS";
        String ENCRYPT = "ENCRYPT";
        String DECRYPT = "DECRYPT";
        String UN_ENROLL = "UNENROLL";
    }

    private static Logger mLogger = Logger.getLogger(NotificationDirector.class);

    /**
     * Process an incoming message
     *
     * @param serverMessage Server message
     * @return Processor that processed the request
     */
    public static AbstractMessageProcessor handleRequest(MdmServerMessage serverMessage) {
        // A message without a type or a sender is rejected before any processor is created, and
        // null is returned.
        if (serverMessage == null
                || Utilities.isNullOrEmpty(serverMessage.messageType)
                || Utilities.isNullOrEmpty(serverMessage.messageSender)) {
            mLogger.error("Invalid notification request");
            return null;
        }

        mLogger.info(String.format(Locale.US, "Received messageType: %s", serverMessage.messageType));

        AbstractMessageProcessor processor = null;
        // The string switch is exact and case-sensitive. SYNC, SYNC_ALL and REPORT share one
        // processor class, and so do both COSU types.
        switch (serverMessage.messageType) {
            case Requests.SYNC:
            case Requests.SYNC_ALL:
            case Requests.REPORT:
                processor = new SyncProcessor();
                break;
            case Requests.WIPE:
                processor = new WipeProcessor();
                break;
            case Requests.LOCK:
                processor = new LockProcessor();
                break;
            case Requests.REQUESTLOGS:
                processor = new DeviceLogsProcessor();
                break;
            case Requests.SYNC_HARDWARE:
                processor = new SyncHardwareProcessor();
                break;
            case Requests.SYNC_HARDWARE_SOFTWARE:
                processor = new SyncSoftwareProcessor();
                break;
            case Requests.REBOOT:
                processor = new RebootProcessor();
                break;
            case Requests.AVA_MESSAGE:
                processor = new AvalancheMessageProcessor();
                break;
            case Requests.COSU_ENABLE:
            case Requests.COSU_DISABLE:
                processor = new CosuToggleProcessor();
                break;
            case Requests.UNLOCK:
                processor = new UnLockProcessor();
                break;
            case Requests.UN_ENROLL:
                processor = new UnenrollProcessor();
                break;
            default:
                // We don't want to throw an unknown request exception on this, just log the unknown
                // request type for now
                break;
        }

        if (processor != null) {
            // This call runs synchronously, so the returned intent, if any, is broadcast only
            // after processMessage has done its own work.
            Intent broadcastIntent = processor.processMessage(serverMessage);
            if (broadcastIntent != null) {
                LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(broadcastIntent);
            }
        } else {
            mLogger.error(String.format("Processor not found for notification request '%s'", serverMessage.messageType));
        }
        // Null here means the message was invalid or its type had no processor.
        return processor;
    }


    /**
     * These name the preferences file and the boolean key that disableAdminAndCloseApp reads to
     * learn whether the other panel already got the close command; this class only reads them.
     */
    public static final String SHARED_PREF_CLOSE_ACTIVITY_STATE = "CloseActivityState";
    public static final String CLOSE_ACTIVITY_KEY = "CloseActivityKey";

    /**
     * Cleans all the data, disables device admin and finishes the agent.
     *
     * @param context       {@link android.content.Context}
     * @param okCloseCheck  is a flag to whether check if other panel received close intent.
     */
    public static synchronized void disableAdminAndCloseApp(Context context, boolean okCloseCheck) {
        mLogger.debug("Shutdown begins PID=" + android.os.Process.myPid());
        // When okCloseCheck is true and the flag is unset or false, CloseActivity is started here
        // and again at the end, so it may be launched twice.
        if (okCloseCheck) {
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_CLOSE_ACTIVITY_STATE, Context.MODE_PRIVATE);
            boolean received = pref.getBoolean(CLOSE_ACTIVITY_KEY, false);
            if (received) {
                mLogger.debug("Other panel received close command, all good");
            } else {
                mLogger.debug("Other panel has not received close command, sending intent");
                sendCloseIntent(context);
            }
        } else {
            mLogger.debug("okCloseCheck is false");
        }

        // Data is cleared before the admin component is removed, and the close intent is sent
        // last.
        ApplicationDataManager.getInstance().cleanApplicationData(context, false);

        DevicePolicyManager manager =
                (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Removes DeviceOwnerReceiver as an active admin of this app.
        manager.removeActiveAdmin(new ComponentName(context, DeviceOwnerReceiver.class));

        // Now close this agent
        sendCloseIntent(context);
    }

    private static void sendCloseIntent(Context context) {
        mLogger.debug("About to send closing intent");
        Intent intent = new Intent(context, CloseActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
        // removes any existing activities in that task, so CloseActivity starts alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
