package com.renvoro.enterprise.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class Utilities {
    private static final String DEF_TIMESTAMP_FORMAT = "yyyy.MM.dd HH:mm:ss";

    private static final Logger mLogger = Logger.getLogger(Utilities.class);

    /**
     * Two nulls count as equal; a null never equals a non-null value.
     */
    public static boolean nullSafeEquals(String s1, String s2) {
        if (s1 == null)
            return s2 == null;

        return s1.equals(s2);
    }

    public static boolean nullSafeEquals(Integer s1, Integer s2) {
        if (s1 == null)
            return s2 == null;

        return s1.equals(s2);
    }

    public static boolean nullSafeEquals(Long s1, Long s2) {
        if (s1 == null)
            return s2 == null;

        return s1.equals(s2);
    }

    /**
     * Splits at the first '@', so "a@b@c" gives "b@c". Returns null when there is no '@' or
     * nothing follows it.
     */
    public static String getEmailHostname(String emailAddress) {
        int index = emailAddress.indexOf('@');

        if (index == -1) {
            mLogger.error("Can't split email address, expecting @ :" + emailAddress);
            return null;
        } else {
            String hostname = emailAddress.substring(index + 1);
            if (hostname.length() == 0) {
                mLogger.error("Missing hostname portion of email" + emailAddress);
                return null;
            }

            return hostname;
        }
    }

    /**
     * The caller must pass a string containing '@'. Without one, substring(0, -1) throws.
     */
    public static String getEmailUsername(String emailAddress) {
        int index = emailAddress.indexOf('@');

        return emailAddress.substring(0, index);
    }

    /**
     * Words match case-insensitively, while "1" and "0" must match exactly. There is no trimming,
     * so " true" or "" falls back to defaultValue.
     */
    public static boolean tryParseBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        boolean result = defaultValue;

        try {
            if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y"))
                result = true;
            else if (s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n"))
                result = false;
        } catch (Exception ex) {
            // leave the default value
        }

        return result;
    }

    /**
     * There is no trimming: " 5" and values outside the int range give defaultValue.
     */
    public static int tryParseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        int result = defaultValue;

        try {
            result = Integer.parseInt(s);
        } catch (Exception ex) {
            // leave the default value
        }

        return result;
    }

    /**
     * Any radix Integer.parseInt accepts, e.g. ("ff", 16, d) gives 255.
     */
    public static int tryParseInt(String s, int radix, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        int result = defaultValue;

        try {
            result = Integer.parseInt(s, radix);
        } catch (Exception ex) {
            // leave the default value
        }

        return result;
    }

    public static double tryParseDouble(String s, double defaultValue) {
        if (s == null) {
            return defaultValue;
        }

        double result = defaultValue;

        try {
            // Unlike the int and long variants, Double.parseDouble ignores surrounding whitespace.
            result = Double.parseDouble(s);
        } catch (Exception ex) {
            // leave the default value
        }

        return result;
    }

    /**
     * No null check is needed: Long.parseLong(null) throws NumberFormatException, which lands in
     * the catch.
     */
    public static long tryParseLong(String s, long defaultValue) {
        long result = defaultValue;

        try {
            result = Long.parseLong(s);
        } catch (Exception ex) {
            // leave the default value
        }

        return result;
    }

    public static String getIpFromInt(int ip) {
        String ipAddress = "";
        ipAddress += (ip & 0xFF) + ".";
        ipAddress += ((ip >> 8) & 0xFF) + ".";
        ipAddress += ((ip >> 16) & 0xFF) + ".";
        ipAddress += ((ip >> 24) & 0xFF);
        return ipAddress;
    }

    /**
     * Get the current date and time in the format desired. If format is null or empty, defaults to
     * yyyy.MM.dd HH:mm:ss
     *
     * @param format
     * @return
     */
    public static String getNowInDateFormat(String format) {
        String actualFormat = DEF_TIMESTAMP_FORMAT;
        if(format != null && format.length() > 0) {
            actualFormat = format;
        }

        Date date = new Date();

        // Uses the default locale and time zone. A fresh SimpleDateFormat per call avoids sharing
        // that non-thread-safe class. An invalid pattern throws IllegalArgumentException to the
        // caller.
        SimpleDateFormat sdf = new SimpleDateFormat(actualFormat);

        return sdf.format(date.getTime());
    }

    public static String toString(byte[] bytes) {
        StringBuilder sbuf = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            sbuf.append((char) aByte);
        }
        return sbuf.toString();
    }

    /**
     * Elements appear in the set's iteration order. A null element prints as "null".
     */
    public static String toString(Set<?> set, String separator) {
        StringBuilder sb = new StringBuilder();

        for (Object o : set) {
            if (sb.length() > 0)
                sb.append(separator);

            sb.append(o);
        }

        return sb.toString();
    }

    /**
     * Always 8 bytes long: longer input is cut to its first 8 bytes, and shorter input is
     * zero-padded, e.g. 3 bytes followed by 5 zeros.
     */
    public static byte[] byteSizeTo8(byte[] bytes) {
        byte[] result = new byte[8];

        for (int count = 0; count < 8; count++) {
            if (count < bytes.length)
                result[count] = bytes[count];
            else
                result[count] = (byte)0;
        }

        return result;
    }

    public static String bytesToString(byte[] bytes) {
        byte[] sized = new byte[bytes.length + 1];
        // The 0x01 prefix keeps the number positive and stops leading zero bytes from vanishing.
        // {0x00} becomes 256, shown as "74" in base 36; an empty array gives "1".
        sized[0] = 0x01;
        System.arraycopy(bytes,0, sized, 1, bytes.length);
        BigInteger number = new BigInteger(sized);
        return number.toString(36);
    }

    /**
     * The 62 letters and digits plus 10 symbols, including the non-ASCII '£'.
     */
    private static final String _randomStringData = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz|!£$%&/=@#";
    private static final String _randomIntegerData = "0123456789";

    private static final Random _random = new Random();

    public static double randomDouble() {
        return _random.nextDouble();
    }

    /**
     * Generate a random String (with integers and letters) of the length specified
     *
     * @param length length of random String to produce
     * @return Produced String with integers and letters in it
     */
    public static String randomString(int length) {
        // Each character is drawn independently from the 72-character alphabet. A negative length
        // throws when the builder is allocated.
        StringBuilder result = new StringBuilder(length);

        for (int count = 0; count < length; count++) {
            int selected = _random.nextInt(_randomStringData.length());

            result.append(_randomStringData.charAt(selected));
        }

        return result.toString();
    }

    /**
     * Generate a random String (with integers only) of the length specified
     *
     * @param length length of random String to produce
     * @return Produced String with integers only in it
     */
    public static String randomIntegerString(int length) {
        if (length > 0) {
            StringBuilder result = new StringBuilder(length);

            int selected = _random.nextInt(_randomIntegerData.length());

            // Redrawing until nonzero keeps a leading zero out, so length 3 always lies between
            // 100 and 999.
            while (selected == 0) {
                selected = _random.nextInt(_randomIntegerData.length());
            }

            result.append(_randomIntegerData.charAt(selected));

            for (int count = 1; count < length; count++) {
                selected = _random.nextInt(_randomIntegerData.length());

                result.append(_randomIntegerData.charAt(selected));
            }

            return result.toString();
        } else {
            return "";
        }
    }

    /**
     * The key is the text before the first '=', trimmed and compared case-insensitively. The value
     * is everything after that '=', trimmed, so "KEY = a=b" gives "a=b". An empty string means no
     * match.
     */
    public static final String parseEnrollmentURLFromDNSTXTEntry(String lookFor, String data) {
        String result = "";

        if (data.contains("=")) {
            String key = data.substring(0, data.indexOf("="));
            if (key.trim().equalsIgnoreCase(lookFor)) {
                mLogger.debug("Found record for key " + lookFor + ", Data:" + data);
                try {
                    result = data.substring(data.indexOf("=") + 1);
                    result = result.trim();
                } catch (StringIndexOutOfBoundsException se) {
                    // if this happened, then the record looks fully matched but something strange with the data
                    // so just return empty string.
                }
            }
        }
        return result;
    }

    /**
     * Parse an Integer from a String. If no valid Integer is present, null will be returned.
     */
    public static Integer parseInteger(String s) {
        // Blank input, including whitespace-only, gives null.
        if (isNullOrEmpty(s)) {
            return null;
        }

        // Only plain digit strings are accepted.
        for (int idx = 0; idx < s.length(); ++idx) {
            // This rejects signs and spaces, so "-5" and " 5" give null. Character.isDigit also
            // accepts non-ASCII digits, which Integer.parseInt accepts as well.
            if (!Character.isDigit(s.charAt(idx))) {
                return null;
            }
        }

        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // out of int range
            return null;
        }
    }

    public static PackageInfo getPackageInfo(Context context, String packageName){

        PackageInfo result = null ;
        // Returns null for a null context, a blank name or a package that is not installed. Flags
        // 0 requests no extra details.
        if (context != null && !isNullOrEmpty(packageName)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                result = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                System.err.println(e.getMessage());
            }
        }
        return result;
    }

    public static boolean isCorrectDomainUserFormat(String domainUser){
        boolean result;
        if(domainUser.length() == 0){ // If domain and user is empty it is still correct
            result = true;
        } else if(domainUser.contains("\\")) {
            String[] pieces = domainUser.split("\\\\");
            if (pieces.length > 1) {
                String domain = pieces[0];
                String user = pieces[1];
                if (domain.length() > 0 && user.length() > 0) {
                    result = true;
                } else {
                    mLogger.error("Domain and user incorrectly specified: " + domainUser);
                    result = false;
                }
            } else {
                mLogger.error("Domain and user incorrect after backslash separation: " + domainUser);
                result = false;
            }
        } else {
            mLogger.info("Domain and user missing backslash separator: " + domainUser);
            result = false;
        }

        return result;
    }

    public static final boolean isNullOrEmpty(String value) {
        // Whitespace-only strings count as empty.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Check whether the given URL seems valid
     * @param url
     * @return {@code true} if the URL is of a valid format, {@code false} otherwise
     */
    public static boolean isValidUrl(String url) {
        // The whole string must match Patterns.WEB_URL. A null argument throws.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            mLogger.error("URL is not valid:" + url);
            return false;
        }
        return true;
    }

    /**
     * Check whether the given certificate is self-signed, by comparing its issuer and subject.
     * @param certificate
     * @return {@code true} if the certificate is self-signed, {@code false} otherwise
     */
    public static boolean isSelfSignedCertificate(X509Certificate certificate) {
        if (certificate == null) {
            return false;
        }

        String issuerName = certificate.getIssuerX500Principal().getName();
        String subjectName = certificate.getSubjectX500Principal().getName();
        if (issuerName == null || subjectName == null) {
            return false;
        }

        return issuerName.equals(subjectName);
    }

    /**
     * Only the first character changes; the rest is kept as given. Null and "" both give "".
     */
    public static String capitalize(String str) {
        String result = "";

        if (str == null || str.length() == 0) {
            return "";
        } else {
            result = str;
            char firstChar = str.charAt(0);
            if (!Character.isUpperCase(firstChar)) {
                result = Character.toUpperCase(firstChar) + str.substring(1);
            }
        }
        return result;
    }

    /**
     * Delete the specified directory/file.
     *
     * @param dir The directory/file to delete.
     * @return {@code true} if the directory/file was successfully deleted, {@code false} otherwise.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; children != null && i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Case-sensitive compare of two strings, with null being OK to pass in. Null sorts after a non-null string.
     */
    public static int compareStrings(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return 0;
        } else if (s1 == null) {
            return 1;
        } else if (s2 == null) {
            return -1;
        } else {
            return s1.compareTo(s2);
        }
    }

    public static boolean isValidEmail(String emailAddress) {
        // The TLD must be two or more letters, so "user@localhost" fails. '+' is allowed only in
        // the local part before its first dot.
        boolean result = emailAddress.matches("^[a-zA-Z0-9_\\-\\+]+(\\.[a-zA-Z0-9_\\-]+)*@[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9]+)*(\\.[a-zA-Z]{2,})$");

        if (!result) {
            mLogger.info("Email address is invalid:" + emailAddress);
        }

        return result;
    }

    /**
     *
     * @param context Context
     * @param title Title
     * @param timeStamp Time Stamp
     * @param contentIntent Content Intent
     * @return Notification
     */
    public static Notification createNotification(Context context, CharSequence title, long timeStamp, PendingIntent contentIntent) {
        Notification n;
        // API 15 and below use the compat builder; newer versions use the platform builder. The
        // small icon is set on both paths.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
            nb.setContentIntent(contentIntent);
            nb.setContentTitle(title);
            nb.setSmallIcon(R.drawable.notification);
            nb.setWhen(timeStamp);
            n = nb.build();
        }
        else{
            Notification.Builder nb = new Notification.Builder(context);
            nb.setContentIntent(contentIntent);
            nb.setContentTitle(title);
            nb.setSmallIcon(R.drawable.notification);
            nb.setWhen(timeStamp);
            n = nb.build();
        }
        return n;
    }

    /**
     * Show an error message to the user
     * @param context Context used to display the AlertDialog
     * @param message The message to display
     */
    public static void showErrorMessage(Context context, String message) {
        mLogger.error("User presented with popup:" + message);
        // The context must be able to host a dialog, normally an Activity, and this must run on
        // the UI thread.
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(context.getString(R.string.error));
        ab.setMessage(message);
        ab.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ab.create().show();
    }

    /**
     * Show an informational message to the user
     * @param context Context used to display the AlertDialog
     * @param message The message to display
     */
    public static void showInfoMessage(Context context, String message) {
        mLogger.info("User presented with popup:" + message);
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(context.getString(R.string.information));
        ab.setMessage(message);
        ab.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ab.create().show();
    }

    /**
     * Displays Permission Request Dialog
     * @param activity Calling Activity
     * @param messageId Message Id
     * @param okListener Click Listener
     */
    public static void showPermissionRequestDialog(final Activity activity, final int messageId,
                                            final DialogInterface.OnClickListener okListener) {

        // Posts to the UI thread, so this can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.permission_request_title))
                        .setMessage(messageId)
                        .setPositiveButton(R.string.ok, okListener)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Displays permission failure dialog
     * @param activity Calling Activity
     * @param messageId Message Id
     */
    public static void showPermissionFailureDialog(final Activity activity, int messageId,
                                            final boolean exitApp) {
        // Unlike the request dialog, this builds on the calling thread, so the caller must be on
        // the UI thread.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.permission_request_failed))
                .setMessage(messageId)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishes the activity, then sends the user to the home screen. The
                        // process itself is left running.
                        if(exitApp){
                            activity.finish();
                            exitApplication(activity);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Parses permission request result and returns true if access granted
     * @param grantResults Grant results
     * @return User Permission
     */
    public static boolean userGrantedPermission(int[] grantResults) {
        // True only for exactly one granted result. A multi-permission request returns false even
        // if all were granted.
        return (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Starts the home screen; NEW_TASK is needed to launch it outside the caller's task.
     */
    public static void exitApplication(final Activity caller){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        caller.startActivity(intent);
    }

    /**
     * Verify if the certificate was issued by the official CA's
     * @param cert certificate (chain)
     * @return boolean verification result
     */
    public static boolean verifyCertificate(X509Certificate[] cert) throws Exception {
        // cert[0] is taken as the leaf; an empty array throws.
        X509Certificate x509Cert = cert[0];
        String issuerName = x509Cert.getIssuerX500Principal().getName();
        String subjectName = x509Cert.getSubjectX500Principal().getName();

        if (issuerName == null || subjectName == null)
            return false;

        if (!issuerName.equals(subjectName)) {
            // This is NOT a self-signed certificate so it is not expected to be in the AndroidCAStore
            return verifyCACertificate(cert);
        }

        try {
            KeyStore keystore = KeyStore.getInstance("AndroidCAStore");
            keystore.load(null, null);
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only entries without the "system:" prefix are compared against a self-signed
                // certificate.
                if (alias.startsWith("system:"))
                    // ignore the trusted certificates embedded with the system, they are always trusted!
                    continue;

                X509Certificate ksCert = (X509Certificate) keystore.getCertificate(alias);

                String ksCertIssuerName = ksCert.getIssuerX500Principal().getName();
                String ksCertSubjectName = ksCert.getSubjectX500Principal().getName();
                if (ksCertIssuerName.equals(ksCertSubjectName) && ksCertSubjectName.equals(subjectName)) {
                    // trusted CA certificate found!
                    x509Cert.verify(ksCert.getPublicKey());

                    return true;
                }
            }
        } catch (IOException e) {
            mLogger.error(e);
        }

        return false;
    }

    private static boolean verifyCACertificate(X509Certificate[] certs) {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidCAStore");
            keystore.load(null, null);

            // Returns true at the first certificate that verifies against a store entry whose
            // subject equals its issuer, once each certificate before it has been verified against
            // the next one in the chain. A failed verify() throws out of both loops, so the result
            // is false without trying further entries.
            X509Certificate previous = null;
            for (X509Certificate cert : certs) {
                if (previous != null) {
                    previous.verify(cert.getPublicKey());
                }
                previous = cert;
                X500Principal issuerX500Principal = cert.getIssuerX500Principal();

                // check if we have the CA certificate in this certificate's trust path
                Enumeration<String> aliases = keystore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate ksCert = (X509Certificate) keystore.getCertificate(aliases.nextElement());

                    if (ksCert.getSubjectX500Principal().equals(issuerX500Principal)) {
                        cert.verify(ksCert.getPublicKey());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            mLogger.error(e);
        }

        return false;
    }


    /**
     * Get the public download directory
     * @return the download directory if it exists, {@code null} otherwise
     */
    public static File getDownloadDirectory() {
        // Returns null when the directory is missing as well as when the platform returns none.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if(dir != null && dir.exists()) {
            return dir;
        }
        return null;
    }

    /**
     * Store the files in app specific storage
     * @param fileName
     * @param inputStream
     * @return <ul>
     *     <li><code>File</code> If storing succeeded</li>
     *     <li><code>null</code> if storing failed</li>
     * </ul>
     */
    public static final File storeFile(final String fileName, final InputStream inputStream) {
        if (fileName == null || fileName.trim().isEmpty()) {
            // without a filename we can't continue
            return null;
        }

        if (inputStream == null) {
            // without an inputStream we can't continue
            return null;
        }

        // MODE_PRIVATE overwrites any existing file of that name. A name with a path separator
        // makes openFileOutput throw, which ends in null. The input stream is read to its end but
        // not closed, so the caller keeps ownership.
        try (final FileOutputStream fos = RenvoroAgent.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }

            fos.flush();

            return RenvoroAgent.getAppContext().getFileStreamPath(fileName);
        } catch (final Exception e) {
            mLogger.error(e);
            return null;
        }
    }

    /** Schedules a persisted job with the given latency and deadline
     *
     * @param context
     * @param componentName
     * @param id job id
     * @param minLatencyMillis Latency millis
     * @param overrideDeadLineMillis dead line
     */
    public static void scheduleJob(final Context context, final ComponentName componentName, final int id, final long minLatencyMillis,  final long overrideDeadLineMillis ) {
        try {
            // Scheduling with an id already in use replaces that job. setPersisted requires the
            // boot-completed permission. Every failure is only logged.
            final JobInfo.Builder builder = new JobInfo.Builder(id, componentName);
            builder.setMinimumLatency(minLatencyMillis);
            builder.setOverrideDeadline(overrideDeadLineMillis);
            builder.setPersisted(true);
            final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
        catch(Exception ex)  {
            mLogger.error("Exception in scheduleJob()", ex);
        }

    }

    /** Cancel job for the specified ID
     *
     * @param context Context
     * @param id
     */
    public static void cancelJob(final Context context, final int id ) {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(id);
    }

    /**
     * Create a Bundle with the content of map.
     * @param serverCapabilityMap
     * @return
     */
    public static final Bundle mapToBundle(final Map<String,String> serverCapabilityMap) {
        // A null map gives an empty Bundle. Null values are stored as null strings.
        final Bundle result = new Bundle();

        if (serverCapabilityMap != null) {
            for (Map.Entry<String, String>entry : serverCapabilityMap.entrySet()) {
                result.putString(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * Note: No trimming nor checking is done on the given input.
     * @param value
     * @return quoted version of the value
     */
    public static final String getQuotedString(String value) {
        // Inner quotes are not escaped, and null gives "\"null\"".
        return "\"" + value + "\"";
    }

    public static final String stripLeadingAndTrailingSlashes(String path) {
        if (isNullOrEmpty(path)) {
            return path;
        }

        String result = path;

        // Each slash kind is stripped in one pass, so mixed runs are only partly removed: "/\/a"
        // becomes "/a". Null and blank input are returned unchanged.
        while (result.startsWith("/")) {
            result = result.substring(1);
        }

        while (result.startsWith("\\")) {
            result = result.substring(1);
        }

        while (result.endsWith("/"))
        {
            result = result.substring(0, result.length()-1);
        }

        while (result.endsWith("\\")) {
            result = result.substring(0, result.length()-1);
        }
        return result;
    }

    /**
     * Runs the provided string through HTML.fromHtml to ensure that it is sanitized before displaying.
     *
     * @param toSanitize
     * @return sanitized string
     */
    public static String sanitizeString(String toSanitize) {
        if (isNullOrEmpty(toSanitize)) {
            return toSanitize;
        }

        // Tags are dropped and entities decoded, so "&lt;b&gt;" becomes "<b>".
        return Html.fromHtml(toSanitize).toString();
    }


}
