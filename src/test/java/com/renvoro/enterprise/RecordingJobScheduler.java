package com.renvoro.enterprise;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The platform's job scheduler as far as the agent's JobIntentService work needs it: the work that
 * is enqueued is kept, and runWork() delivers it to its service as the system would
 * (robolectric.properties: shadows=...).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> sWork = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (sWork) {
            sWork.add(new Object[]{job, work});
        }
        return super.enqueue(job, work);
    }

    static void clear() {
        synchronized (sWork) {
            sWork.clear();
        }
    }

    /** Runs every enqueued piece of work on its service, oldest first; returns how many ran. */
    static int runWork() throws Exception {
        List<Object[]> work;
        synchronized (sWork) {
            work = new ArrayList<>(sWork);
            sWork.clear();
        }
        for (Object[] item : work) {
            Class<?> type = Class.forName(((JobInfo) item[0]).getService().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
            Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            // The work runs on a worker thread, as JobIntentService runs it, while the main looper turns.
            Exception[] failure = new Exception[1];
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(controller.get(), ((JobWorkItem) item[1]).getIntent());
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            worker.start();
            Host.waitFor("work of " + type.getSimpleName(), () -> !worker.isAlive());
            controller.destroy();
            if (failure[0] != null) {
                throw failure[0];
            }
        }
        return work.size();
    }
}
