/*
 * Wraps one ANS socket thread as a task for the serial executor. Running it calls the thread's
 * run() on the executor's worker thread and records the resulting status back in the executor. It
 * then asks the executor to schedule the next queued task.
 */
package com.renvoro.enterprise.ans;

import android.util.Log;

public class ANSSocketThreadItemRunnable implements Runnable {
    private static final String LOG_KEY = ANSSocketThreadItemRunnable.class.getName();

    private final AbstractPrioritizedANSSocketThread thread;
    private final IANSSocketSerialExecutor serialExecutor;
    private boolean finished = false;

    public ANSSocketThreadItemRunnable(AbstractPrioritizedANSSocketThread thread, IANSSocketSerialExecutor serialExecutor) {
        this.thread = thread;
        // The executor's SSL mode is read once here, so later setSSLInsecureMode calls do not
        // reach tasks that are already built.
        thread.setSSLInsecureMode(serialExecutor.getSSLInsecureMode());
        this.serialExecutor = serialExecutor;
    }

    public AbstractPrioritizedANSSocketThread getThread() {
        return thread;
    }

    public boolean isFinished() {
        return finished;
    }

    public void run() {
        try {

            // Execute socket thread.
            thread.run();

            // Set last socket status
            serialExecutor.setLastSocketStatus(thread.getStatus());

        } catch (Exception ex) {
            Log.e(LOG_KEY, "Unexpected exception in socket thread:", ex);
            // Set last socket status (4 = connection failure)
            serialExecutor.setLastSocketStatus(4);
        } finally {
            // In finally so that success and failure both mark the task finished and advance the
            // queue; otherwise queued tasks would wait for the next executeOne.
            finished = true;
            serialExecutor.scheduleNext();
        }
    }
}
