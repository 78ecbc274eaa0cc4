/*
 * Supplies default methods that replace percent-delimited device tokens in a string with
 * identifiers read from the device. getDeviceProperty first asks the device API's property map and
 * falls back to the sensor classes when that value is null or empty. substitute calls it once per
 * token and chains the replacements, so any implementing class gets both methods without extra
 * code.
 */
package com.renvoro.enterprise.utils;

import android.content.Context;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.sensor.BluetoothSensor;
import com.renvoro.enterprise.sensor.DeviceSensor;
import com.renvoro.enterprise.sensor.NetworkSensor;

import java.util.regex.Matcher;

public interface ICustomVariables  {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger.
     */
    Logger mLogger = Logger.getLogger(CustomVariables.class);

    /**
     * An unrecognized property name falls through the switch and yields an empty string, as does
     * any lookup that finds nothing, so callers never get null.
     */
    default String getDeviceProperty(String property) {
        String result = null;
        DeviceSensor mDeviceSensor = new DeviceSensor();
        Context context = RenvoroAgent.getAppContext();

        switch (property) {
            case Configuration.NAME_PHONE_SERIAL_NUMBER:
                result = APIFactory.getDeviceAPI().getProperties().get(Configuration.NAME_PHONE_SERIAL_NUMBER);
                if (result == null || result.isEmpty())
                    result = mDeviceSensor.getSerialNumber();
                break;
            case Configuration.NAME_IMEI:
                result = APIFactory.getDeviceAPI().getProperties().get(Configuration.NAME_IMEI);
                if (result == null || result.isEmpty())
                    result = mDeviceSensor.getIMEI(context);
                break;
            // Device name tries three sources in order: the device API map, the device sensor,
            // then the Bluetooth name.
            case Configuration.NAME_DEVICE_NAME:
                result = APIFactory.getDeviceAPI().getProperties().get(Configuration.NAME_DEVICE_NAME);
                if( result == null || result.isEmpty() )
                    result = mDeviceSensor.getDeviceName(context);
                if( result == null || result.isEmpty() )
                {
                    BluetoothSensor bs = new BluetoothSensor();
                    result = bs.getName();
                }
                break;
            // ICCID skips the device API map and is read from the sensor only.
            case Configuration.NAME_ICCID:
                result = mDeviceSensor.getICCID(context);
                break;
            case Configuration.NAME_WIFI_ADDRESS:
                result = APIFactory.getDeviceAPI().getProperties().get(Configuration.NAME_WIFI_ADDRESS);

                if (result == null || result.isEmpty()) {
                    NetworkSensor mNetworkSensor = new NetworkSensor();
                    result = mNetworkSensor.getWifiMACAddress();
                }

                break;
        }

        if (result == null)
            result = "";

        return result;
    }

    /**
     * All five properties are looked up on every call, even when the input holds no tokens. The
     * patterns are regexes, but none of their characters are special, and quoteReplacement keeps
     * any "$" or "\" in a value literal. For example, "dev-%IMEI%" with IMEI "123" becomes
     * "dev-123", while an unknown token such as "%FOO%" is left as is.
     */
    default String substitute(String input) {

        mLogger.debug("replacing tokens in " + input);

        String res = input
                .replaceAll("%ICCID%", Matcher.quoteReplacement(getDeviceProperty(Configuration.NAME_ICCID)))
                .replaceAll("%IMEI%", Matcher.quoteReplacement(getDeviceProperty(Configuration.NAME_IMEI)))
                .replaceAll("%ESN%", Matcher.quoteReplacement(getDeviceProperty(Configuration.NAME_PHONE_SERIAL_NUMBER)))
                .replaceAll("%WIFI-MAC%", Matcher.quoteReplacement(getDeviceProperty(Configuration.NAME_WIFI_ADDRESS)))
                .replaceAll("%DEVICE-NAME%", Matcher.quoteReplacement(getDeviceProperty(Configuration.NAME_DEVICE_NAME)));

        mLogger.debug("result of replacements: " + res);

        return res;

    }
}
