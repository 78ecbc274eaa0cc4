package com.renvoro.enterprise.ans;

import android.content.Context;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

/**
 * Runs at most one socket task at a time on the given executor and keeps at most one queued
 * persistent task. The methods that change the queue or the active task are synchronized.
 */
public class ANSSocketSerialExecutor implements IANSSocketSerialExecutor {
    private static Logger mLogger = Logger.getLogger(ANSSocketSerialExecutor.class);

    private final ConcurrentLinkedQueue<ANSSocketThreadItemRunnable> tasks =
            new ConcurrentLinkedQueue<>();
    private final ExecutorService executor;
    private ANSSocketThreadItemRunnable active;
    /**
     * Copied into each task's thread when the task is constructed, so a change affects only tasks
     * created afterwards.
     */
    private boolean sslInsecureMode;
    // 1 = disconnected
    private int lastSocketStatus = 1;

    public ANSSocketSerialExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void executeOne(Context applicationContext) {
        if (! (DeviceAPI.isEnrolled() && DeviceAPI.useANS())) {
            return;
        }

        // Attempt to obtain current host
        String mNewHostName = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_SERVER);
        // An empty host counts as missing, so it never triggers a host change.
        if (mNewHostName != null && mNewHostName.length() == 0) mNewHostName = null;

        // Check for an existing task
        if (active != null) {
            if (!active.isFinished()) {
                // Existing active task exists
                if (active.getThread().isPersistent()) {

                    String oldHostName = active.getThread().getCurrentHost();

                    // If the host has changed, then we'll stop the existing
                    // task and start a new one.  If the host has not changed,
                    // then we can just ignore this call
                    boolean connectionChanged = (mNewHostName != null && oldHostName != null && !mNewHostName.equals(oldHostName)) ? true : false;
                    // A null host on either side counts as unchanged, so the running task is kept
                    // and marked connected (5).
                    if (!connectionChanged) {
                        mLogger.debug("Cannot execute new persistent task because one is in progress");
                        // 5 = connected
                        active.getThread().setStatus(5);
                        return;
                    } else {
                        mLogger.debug(String.format("Host has changed from %s to %s. Stopping existing persistent task and starting a new one", oldHostName, mNewHostName));
                        // The thread here is persistent, so terminateConnection(true) stops it and
                        // returns true.
                        if (terminateConnection(true)) {
                            active = null;
                        }
                    }
                }
            } else {
                mLogger.debug("Last active task is finished");
                active = null;
            }
        } else {
            mLogger.debug("No active task");
        }

        // If we can find a queued persistent task, let's use it
        ANSSocketThreadItemRunnable queuedTask = null;
        // Only the first queued persistent task survives; anything else in the queue is dropped by
        // the clear below.
        for (ANSSocketThreadItemRunnable task : tasks) {
            if (task.getThread().isPersistent()) {
                queuedTask = task;
                break;
            }
        }

        // Remove the other items from the queue (there should only be 1 task at a time!)
        tasks.clear();

        if (queuedTask != null) {
            mLogger.debug(String.format("Using previously queued %s task for upcoming execution", "persistent"));
            tasks.offer(queuedTask);
        } else {
            mLogger.debug(String.format("Creating %s task for upcoming execution", "persistent"));

            // Create a new ANS socket thread
            AbstractPrioritizedANSSocketThread socketThread = new PersistentANSSocketThread(applicationContext);

            // Queue up the task
            tasks.offer(new ANSSocketThreadItemRunnable(socketThread, this));
        }

        // Schedule the next task
        scheduleNext();
    }

    @Override
    public synchronized void checkForPulse(Context applicationContext) {
        if (! (DeviceAPI.isEnrolled() && DeviceAPI.useANS())) {
            mLogger.debug(String.format("checkForPulse: Not ANS"));
            return;
        }

        // If we're not active, this is a really bad sign...
        if (active == null) {
            mLogger.debug(String.format("checkForPulse: Not active"));

            performSessionRecovery(applicationContext);
            return;
        }

        // We're only interested in persistent sessions
        if (!active.getThread().isPersistent()) {
            mLogger.info(String.format("checkForPulse: Not persistent session"));
            return;
        }

        // Check the socket status (5 = connected, 2 = started)
        int status = getStatus();
        if (status != 5 && status != 2) {
            mLogger.debug(String.format("checkForPulse: Not ANS_CONN_STATUS_CONNECTED/ANS_CONN_STATUS_STARTED"));

            performSessionRecovery(applicationContext);
            return;
        }

        // Probe the status from the inner thread
        int pulseStatus = active.getThread().probeANSConnection();
        if (pulseStatus != 0) {
            mLogger.debug(String.format("checkForPulse: Pulse status %d, need session recovery", pulseStatus));
            performSessionRecovery(applicationContext);
            return;
        }
    }

    /**
     * Called only from checkForPulse, which holds the lock. Java monitors are reentrant, so the
     * synchronized stopAndClear and executeOne can be called here on the same thread.
     */
    private void performSessionRecovery(Context applicationContext) {
        mLogger.debug(String.format("checkForPulse: Establishing new ANS connection (Recovery)"));

        // Terminate any existing connection and start a new one
        stopAndClear(true);

        // Kick off a new connection task
        executeOne(applicationContext);
    }

    @Override
    public synchronized void stopAndClear(boolean isPersistentConnection) {
        if (!DeviceAPI.useANS()) {
            mLogger.debug("Unable to stop task because not using ANS");
            return;
        }

        // Remove remaining tasks
        tasks.clear();

        // Attempt to terminate connection
        if (active != null) {
            // We have an active task, attempt to terminate it's connection
            if (terminateConnection(isPersistentConnection)) {
                active = null;
            }
        }
    }

    /**
     * The caller must ensure active is non-null. Returns true when active may be dropped: it had
     * finished, its thread was stopped, or it has no thread. Returns false only when a
     * persistent-only stop meets a non-persistent thread.
     */
    private boolean terminateConnection(boolean isPersistentConnection) {
        mLogger.debug("Terminating thread and its connection");
        if (active.isFinished()) {
            mLogger.warn("Thread has already died, Nothing to stop.");
            return true;
        }

        AbstractPrioritizedANSSocketThread thread = active.getThread();
        if (thread != null) {
            if (!isPersistentConnection || thread.isPersistent()) {
                thread.terminateConnection();
            } else {
                mLogger.warn("Unable to terminate connection because it isn't persistent");
                return false;
            }
        }

        return true;
    }

    @Override
    public synchronized boolean isStartedConnection() {
        if (active == null || active.isFinished()) {
            return false;
        }
        AbstractPrioritizedANSSocketThread thread = active.getThread();
        if (thread != null) {
            return thread.isStartedConnection();
        }
        return false;
    }

    // Called from this class and by each socket task once it has finished running.
    @Override
    public synchronized void scheduleNext() {
        if (tasks.size() > 0) {
            ANSSocketThreadItemRunnable next = null;
            mLogger.debug("Attempting to run next socket task");

            // Take items up to the first persistent one we find; the last one taken is run.
            int skipped = 0;
            // active doubles as the loop variable. A natural end of the loop leaves it null, so it
            // is reset to next below.
            while ((active = tasks.poll()) != null) {
                skipped++;
                next = active;
                if (active.getThread() instanceof PersistentANSSocketThread) {
                    // Ok we found a persistent task.  Discard everything queued after it
                    // (we only allow one at a time)
                    while (tasks.poll() != null) skipped++;
                    break;
                }

            }

            active = next;

            if (next != null) {
                mLogger.debug("Obtained task from queue, added to executor");
                // skipped also counts the task that runs, so it is decremented first. Example:
                // with three queued and the second persistent, skipped reaches 3 and 2 are
                // reported discarded.
                if (--skipped > 0) {
                    mLogger.warn(String.format("Discarded %d queued socket tasks\n", skipped));
                }

                executor.execute(active);
            } else {
                mLogger.warn("Unable to find a task in the queue!");
            }
        } else {
            mLogger.debug("Can't schedule task to run, no items in queue. Waiting for next socket task to be added");
        }
    }

    @Override
    public void setSSLInsecureMode(boolean sslInsecureMode) {
        this.sslInsecureMode = sslInsecureMode;
    }

    @Override
    public boolean getSSLInsecureMode() {
        return sslInsecureMode;
    }

    @Override
    public void setLastSocketStatus(int sts) {
        this.lastSocketStatus = sts;
        mLogger.debug(String.format("Set last socket status: %s", ANSHelper.getStatusText(sts)));
    }

    @Override
    public int getStatus() {
        int sts;
        if (active != null) {
            active.getThread().getId();
            sts = active.getThread().getStatus();
            mLogger.debug(String.format("Returning thread status: %s", ANSHelper.getStatusText(sts)));
        } else {
            // Active task is not set
            sts = lastSocketStatus;
            mLogger.debug(String.format("Returning last socket status: %s", ANSHelper.getStatusText(sts)));
        }

        return sts;
    }
}
