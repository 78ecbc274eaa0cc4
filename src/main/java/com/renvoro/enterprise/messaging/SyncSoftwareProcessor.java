/*
 * Queues a combined hardware and software sync for a SYNC_HARDWARE_SOFTWARE request. It uses the
 * same service and job id 999 as the other sync processors and returns null.
 */
package com.renvoro.enterprise.messaging;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.service.SyncIntentService;
import com.renvoro.enterprise.utils.VelocityUtils;

public class SyncSoftwareProcessor extends AbstractMessageProcessor {

    @Override
    public Intent processMessage(MdmServerMessage serverMessage) {
        VelocityUtils.updateVelocityId();
        Intent syncIntent = new Intent(RenvoroAgent.getAppContext(), SyncIntentService.class);
        // The extra carries the request name as the sync type for the service to read.
        syncIntent.putExtra(SyncIntentService.SYNC_TYPE, "SYNC_HARDWARE_SOFTWARE");
        JobIntentService.enqueueWork(RenvoroAgent.getAppContext(), SyncIntentService.class, 999, syncIntent);
        return null;
    }
}
