/*
 * Queues a hardware-only sync for a SYNC_HARDWARE request by enqueueing SyncIntentService work. It
 * returns null, so nothing is broadcast.
 */
package com.renvoro.enterprise.messaging;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.VelocityUtils;

/**
 * This class schedules a hardware sync with the server.
 *
 */
public class SyncHardwareProcessor extends AbstractMessageProcessor {

    @Override
    public Intent processMessage(MdmServerMessage serverMessage) {
        VelocityUtils.updateVelocityId();

        Intent intent = new Intent(RenvoroAgent.getAppContext(), SyncIntentService.class);
        intent.putExtra(SyncIntentService.SYNC_TYPE, "SYNC_HARDWARE");
        // Job id 999 matches the other sync processors, since JobIntentService expects one id per
        // service class.
        JobIntentService.enqueueWork(RenvoroAgent.getAppContext(), SyncIntentService.class, 999, intent);

        return null;
    }
}
