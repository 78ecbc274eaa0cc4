package com.renvoro.enterprise.messaging;

import android.content.Intent;
import android.os.Environment;

import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The class should be extended by all message processors.
 * It allows to perform initial actions for message processing
 *
 */
public abstract class AbstractMessageProcessor {
    private static Logger mLogger = Logger.getLogger(AbstractMessageProcessor.class);

    AbstractMessageProcessor() {
        // We do nothing
    }

    /**
     * Processes the request using processor-specific logic.
     * @param serverMessage Server notification object
     * @return Broadcast intent to be sent after all other work finishes, or null
     */
    abstract Intent processMessage(MdmServerMessage serverMessage);

    /**
     * Saves incoming message
     * @param message       Message to be stored
     * @param messageFile   File to store a message
     */
    void saveMessage(MdmServerMessage message, String messageFile) {
        // A null or empty file name skips saving entirely, before the XML is built.
        if (Utilities.isNullOrEmpty(messageFile)) {
            return;
        }
        // The XML is built outside the try block, so a null message or null messageData throws to
        // the caller instead of being logged.
        final String messageDataXML = createXML(message);

        OutputStreamWriter oos = null;
        try {
            // Writing happens only while external storage is mounted. Otherwise the message is
            // dropped and only an error is logged.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File root = Environment.getExternalStorageDirectory();
                File file = new File(root.getAbsoluteFile() + "/" + messageFile);
                if (!file.exists()) {
                    file.createNewFile();
                }

                // The file is opened in append mode, so each saved message follows the previous
                // ones in the same file and the file is never truncated here.
                FileOutputStream fos = new FileOutputStream(file, true);
                oos = new OutputStreamWriter(fos);
                oos.write(messageDataXML);

            } else {
                mLogger.error("media not present");
            }
        } catch (Exception exc) {
            // Failures while creating or writing the file are logged, not propagated.
            mLogger.error(exc);
        } finally {
            if (null != oos) {
                try {
                    oos.close();
                } catch (IOException e) {
                    mLogger.error(e);
                }
            }
        }
    }

    private String createXML(MdmServerMessage message) {
        // The date is formatted in the device's default time zone. messageTime is read as epoch
        // milliseconds, which is what Date(long) expects.
        Format dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        sb.append("<Message>");

        String messageTime = dateFormat.format(new Date(message.messageTime));
        sb.append("<MessageDateTime>").append(messageTime).append("</MessageDateTime>");
        sb.append("<MessageSender>").append(message.messageSender).append("</MessageSender>");
        // The body is the Bundle's toString text.
        sb.append("<MessageBody>").append(message.messageData.toString()).append("</MessageBody>");

        sb.append("</Message>");
        return sb.toString();
    }
}
