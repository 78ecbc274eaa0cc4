/*
 * Contract for the serial ANS socket executor that the receivers and socket task runnables call to
 * start, probe, stop and schedule socket tasks and to read or record connection status codes.
 */
package com.renvoro.enterprise.ans;

import android.content.Context;

public interface IANSSocketSerialExecutor {
    void executeOne(Context context);
    void checkForPulse(Context applicationContext);
    void stopAndClear(boolean force);
    boolean isStartedConnection();
    void scheduleNext();
    boolean getSSLInsecureMode();
    void setSSLInsecureMode(boolean isInsecureMode);
    int getStatus();
    void setLastSocketStatus(int sts);
}
