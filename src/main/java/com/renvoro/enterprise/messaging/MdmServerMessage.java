package com.renvoro.enterprise.messaging;

import android.os.Bundle;

/**
 * This class holds the elements of a notification message from the server
 *
 */
public class MdmServerMessage {
    /**
     * Epoch milliseconds, formatted as a date when the message is saved.
     */
    public long messageTime;
    public String messageType;
    public String messageSender;
    /**
     * Processor-specific payload. For example, the Avalanche processor reads its "argument" key
     * from it.
     */
    public Bundle messageData;
}
