/*
 * Holds two values used to label telemetry: a device tag and a SHA-256 hash of the enrollment
 * server address. Both live in static fields and start as null, so callers check the getter and
 * call the matching setter on first use, as the broadcaster does.
 */
package com.renvoro.enterprise.metrics;

import android.os.Build;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class MetricsSettingsHelper {
    private static final Logger mLogger = Logger.getLogger(MetricsSettingsHelper.class);
    private static MetricsSettingsHelper mInstance = null;

    /**
     * These are static, so every instance sees a single value for the life of the process.
     */
    private static String sdsAddressHash;
    private static String randomUuid;
    private SecureRandom secureRandom;
    private int secureRandomInt;


    public static synchronized MetricsSettingsHelper getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new MetricsSettingsHelper();
        }

        return mInstance;
    }

    public String getSdsAddressHash(){
        return sdsAddressHash;
    }

    /**
     * Reads the enrollment server address, or the text unknown when it is missing, and stores its
     * SHA-256 digest as 64 lowercase hex characters. The bytes are taken in the platform default
     * charset.
     */
    public void setSdsAddressHash() {
        String sdsAddress = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_SERVER);

        if (sdsAddress == null) {
            mLogger.warn("Unable to get SDS Address from property store! Metrics data value set to 'unknown'!");
            sdsAddress= "unknown";
        }

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            mLogger.error("No algorithm found to encrypt SDS address!", e);
        }

        digest.update(sdsAddress.getBytes());
        sdsAddressHash = bytesToHex(digest.digest());
    }

    public void setRandomUuiD(){
        secureRandom = new SecureRandom();
        // nextInt(100000000) gives a number from 0 to 99999999, so a tag looks like
        // MANUFACTURER_MODEL_42. Calling this again replaces the stored tag.
        secureRandomInt = secureRandom.nextInt(100000000);

        randomUuid = Build.MANUFACTURER+"_"+Build.MODEL+"_"+secureRandomInt;
    }

    public String getRandomUuid() {
        return randomUuid;
    }

    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // %02x prints each byte as two unsigned hex digits, so 10 becomes 0a and -1 becomes
            // ff.
            String hex = String.format("%02x", hash[i]);
            hexString.append(hex);
        }
        return hexString.toString();
    }

}
