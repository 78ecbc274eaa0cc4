/*
 * Looks up DNS TXT records for a host and returns an enrollment URL found in them, reporting start
 * and result to an optional callback. onPreExecute calls onStart. doInBackground takes a hostname
 * from the first parameter through Utilities.getEmailHostname and calls the static
 * performDNSLookup. onPostExecute passes the URL, or null, to onFinished. performDNSLookup runs
 * the query up to three times and hands each TXT string to parseEnrollmentURLFromDNSTXTEntry,
 * which splits the string at its first '=' and compares the key part.
 */
package com.renvoro.enterprise.tasks;

import android.os.AsyncTask;

import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import java.util.List;

@SuppressWarnings("unused,deprecation")
public class PerformDNSLookupTask extends AsyncTask<String, Void, String> {

    /**
     * Compared without regard to case, and after trimming, with the text before '=' in each TXT
     * string.
     */
    private final static String DNS_TEXT_ENROLL_KEY = "android-enroll";
    private static final Logger mLogger = Logger.getLogger(PerformDNSLookupTask.class);
    /**
     * May be null, so every callback use checks for it first.
     */
    private PerformDNSLookupTask.Callback mCallback;

    public PerformDNSLookupTask(PerformDNSLookupTask.Callback callBack) {
        mCallback = callBack;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCallback != null)
            mCallback.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is used. Null, missing or empty input logs an error and returns
        // null, which onPostExecute still passes to onFinished.
        if (params == null
                || params.length == 0
                || params[0] == null
                || params[0].isEmpty()) {
            mLogger.error("Empty parameter supplied for DNS TXT lookup");
            return null;
        }

        return performDNSLookup(Type.TXT,
                Utilities.getEmailHostname(params[0]),
                DNS_TEXT_ENROLL_KEY);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mCallback != null)
            mCallback.onFinished(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public interface Callback {

        void onStart();

        void onFinished(String enrollUrl);

    }

    /**
     * Returns the first non-empty value whose key matches. It returns null when an input is
     * missing, when no match turns up in three runs, or when any exception is thrown.
     */
    public static String performDNSLookup(int wantedType, String hostname, String key) {
        if (Utilities.isNullOrEmpty(hostname) || Utilities.isNullOrEmpty(key)) {
            mLogger.error("Missing parameters to method performDNSLookup()");
            return null;
        }

        try {
            Lookup lookup = new Lookup(hostname, wantedType);
            Resolver resolver = new SimpleResolver();
            lookup.setResolver(resolver);
            lookup.setCache(null);

            // Up to three attempts, one second apart
            for (int i = 0; i < 3; i++) {
                // The same Lookup object is run on every attempt, and its records are read only
                // when the result is SUCCESSFUL.
                Record[] records = lookup.run();
                if (lookup.getResult() == Lookup.SUCCESSFUL) {
                    for (Record record : records) {
                        // The cast relies on every returned record being a TXT record. Any other
                        // type throws ClassCastException, which the outer catch turns into a null
                        // result with no further attempts.
                        TXTRecord txt = (TXTRecord) record;
                        List<String> strings = txt.getStrings();
                        for (String foundData : strings) {
                            String url = parseEnrollmentURLFromDNSTXTEntry(key, foundData);
                            if (url != null && !url.isEmpty())
                                return url;
                        }
                    }
                }
                // The pause also follows a successful lookup that had no matching key, and it
                // follows the third attempt as well. A full miss therefore costs about three
                // seconds plus query time. An interrupt only cuts one pause short.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }

        } catch (Exception ex) {
            mLogger.error(ex);
        }

        return null;
    }

    /**
     * Splits at the first '=' only. For example, key "android-enroll" with data " Android-Enroll =
     * abc " yields "abc". Data with no '=', or with another key, yields "" rather than null.
     */
    public final static String parseEnrollmentURLFromDNSTXTEntry(String key, String foundData) {
        String enrollUrl = "";

        if (foundData.contains("=")) {
            String foundKey = foundData.substring(0, foundData.indexOf("="));
            foundKey = foundKey.trim();

            if (foundKey.equalsIgnoreCase(key)) {
                mLogger.debug("Found record for key " + key + ", Data:" + foundData);
                String trimmedData = "";
                try {
                    // Any later '=' characters stay in the value, so "k=a=b" gives "a=b" for key
                    // "k".
                    trimmedData = foundData.substring(foundData.indexOf("=") + 1);
                    enrollUrl = trimmedData.trim();
                } catch (StringIndexOutOfBoundsException ex) {
                }
            }
        }
        return enrollUrl;
    }

}
