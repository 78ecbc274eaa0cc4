/*
 * Answers a REQUESTLOGS request by dumping logcat to a temporary file in the app cache and
 * compressing it into a single-entry zip. The zip goes to UploadDeviceLogsTask along with the
 * device id and a Basic authorization header built from the enrollment credentials. processMessage
 * runs the three private steps in that order and returns null, so nothing is broadcast. The raw
 * log file is deleted in the finally block whether or not the steps succeed.
 */
package com.renvoro.enterprise.messaging;

import android.content.Intent;

import android.util.Base64;
import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.tasks.UploadDeviceLogsTask;
import com.renvoro.enterprise.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class contains the methods to process the server requests to send log files to the server.
 *
 */
public class DeviceLogsProcessor extends AbstractMessageProcessor {
    private final static Logger mLogger = Logger.getLogger(DeviceLogsProcessor.class);

    /**
     * Set while a request is being handled on this instance; a call that sees it true returns at
     * once.
     */
    private volatile boolean _inProcess = false;

    @Override
    public Intent processMessage(MdmServerMessage serverMessage) {
        mLogger.info("Performing REQUESTLOGS command");
        if (_inProcess) {
            mLogger.info("Discarding log request while already working on a previous one");
            return null;
        }

        File logs = null;
        try {
            _inProcess = true;
            logs = createLogFile();
            File zippedLogs = zipLogs(logs);
            new UploadDeviceLogsTask()
                    .execute(
                            DeviceAPI.getDeviceId(),
                            getAuthorizationToken(),
                            zippedLogs);
        } catch (IOException|InterruptedException exc) {
           // A failure while dumping or zipping is only logged, and in that case no upload is
           // started.
           mLogger.error(exc);
        } finally {
            // delete the file - done with it
            if (logs != null && logs.exists()) {
                logs.delete();
            }
            _inProcess = false;
        }
        return null;
    }

    private File createLogFile() throws IOException, InterruptedException {
        mLogger.info("Creating log file");

        //logcat -d -f log_file.txt
        File logs = File.createTempFile("logcat", ".log", RenvoroAgent.getAppContext().getCacheDir());
        mLogger.info(String.format(Locale.US, "Writing logcat to: %s", logs.getPath()));

        // logcat -d dumps the current buffer and exits, and -f writes it to the temp file. waitFor
        // blocks until the process ends, so the file is complete before it is zipped.
        Process p = Runtime.getRuntime().exec("logcat -d -f " + logs.getPath());
        p.waitFor();
        return logs;
    }

    private String getAuthorizationToken() {
        String username = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_ID);
        String password = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_PWD);
        // The header value is "Basic " plus the Base64 of "user:password". NO_WRAP keeps a newline
        // out of it. A null value is concatenated as the text null.
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    private File zipLogs(File file) throws IOException{
        File zippedFile =
                File.createTempFile("logcat", ".zip", RenvoroAgent.getAppContext().getCacheDir());
        mLogger.info("Creating logfile archive...");

        // create stream for zip file
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zippedFile)));

        byte buffer[] = new byte[2048];

        FileInputStream fileInputStream = new FileInputStream(file);
        BufferedInputStream inputStream = new BufferedInputStream(fileInputStream, buffer.length);

        try {
            // add new empty entry to zip file
            zipOutputStream.putNextEntry(new ZipEntry(file.getName()));

            // simply fill the bytes of this zip entry
            int bytesRead;
            // Copies in chunks of up to 2048 bytes; a 5000-byte log may be read as 2048, 2048 and
            // 904 bytes before read returns -1.
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                zipOutputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // close the file and archive
            inputStream.close();
            // Closing the zip stream finishes the archive and writes its central directory, so the
            // file is a valid zip only after this call.
            zipOutputStream.close();
            fileInputStream.close();
        }
        return zippedFile;
    }
}
