/*
 * Queues a full sync with SyncIntentService for SYNC, SYNC_ALL or REPORT requests. All three send
 * SYNC_ALL as the sync type, and null is returned, so nothing is broadcast.
 */
package com.renvoro.enterprise.messaging;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.VelocityUtils;

/**
 * This class schedules a full sync with the server.
 *
 */
public class SyncProcessor extends AbstractMessageProcessor {

    @Override
    public Intent processMessage(MdmServerMessage serverMessage) {
        // This is called on every request, before the work is queued.
        VelocityUtils.updateVelocityId();

        Intent intent = new Intent(RenvoroAgent.getAppContext(), SyncIntentService.class);
        intent.putExtra(SyncIntentService.SYNC_TYPE, "SYNC_ALL");
        JobIntentService.enqueueWork(RenvoroAgent.getAppContext(), SyncIntentService.class, 999, intent);

        return null;
    }
}
