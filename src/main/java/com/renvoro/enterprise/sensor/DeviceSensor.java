/*
 * Collects device identity, hardware, OS, telephony and agent settings, and pushes each as a named
 * value to the device API during query. Query falls back to the application context when given
 * null, then calls the getters in a fixed order. The telephony getters share a lazily created
 * TelephonyManager; getMEID and getPhoneNumber read that field directly, so they return data only
 * after getIMEI has created it. Identifier getters fall back to the Android ID when the radio
 * identifier is unavailable. Several values are copied from the property store instead of being
 * read from the system.
 */
package com.renvoro.enterprise.sensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.List;

public class DeviceSensor implements ISensor {

  private static final Logger mLogger = Logger.getLogger(DeviceSensor.class);

  /**
   * Both managers are created on first use from the application context, not from the context
   * passed to query.
   */
  private TelephonyManager mTelephonyManager;
  private SubscriptionManager mSubscriptionManager;

  private SubscriptionManager getSubscriptionManager() {
    // Stays null below LOLLIPOP_MR1; getICCID checks the same level before calling this.
    if (mSubscriptionManager == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
      mSubscriptionManager = (SubscriptionManager) RenvoroAgent.getAppContext().getSystemService(android.content.Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }
    return mSubscriptionManager;
  }

  private TelephonyManager getTelephonyManager() {
    if (mTelephonyManager == null) {
      mTelephonyManager = (TelephonyManager) RenvoroAgent.getAppContext().getSystemService(
          Context.TELEPHONY_SERVICE);
    }

    return mTelephonyManager;
  }

  /**
   * Device Sensor takes a context as its parameter;
   * the application context is used when it is null.
   */
  @Override
  public void query(Context ctx) {
    mLogger.info("Starting DeviceSensor query...");

    if (ctx == null) {
      ctx = RenvoroAgent.getAppContext();
    }

    // Update out variables
    APIFactory.getDeviceAPI().update(Configuration.NAME_DEVICE_ID, getAndroidId(ctx));
    APIFactory.getDeviceAPI().update(Configuration.NAME_PHONE_SERIAL_NUMBER, getSerialNumber());

    // The package name is always taken from the application context, even when a non-null context
    // was passed.
    APIFactory.getDeviceAPI().update(Configuration.NAME_CLIENT_PACKAGE, RenvoroAgent.getAppContext().getPackageName());
    APIFactory.getDeviceAPI().update(Configuration.NAME_CLIENT_VER, RenvoroAgent.getAppVersion());
    APIFactory.getDeviceAPI().update(Configuration.NAME_HARDWARE, getHardware());
    APIFactory.getDeviceAPI().update(Configuration.NAME_MFR, getManufacturer());
    APIFactory.getDeviceAPI().update(Configuration.NAME_MODEL, getModel());
    APIFactory.getDeviceAPI().update(Configuration.NAME_OS_TYPE, getOsType());
    APIFactory.getDeviceAPI().update(Configuration.NAME_OS_VERSION, getOsVersion());
    APIFactory.getDeviceAPI().update(Configuration.NAME_DEVICE_NAME, getDeviceName(ctx));

    APIFactory.getDeviceAPI().update(Configuration.NAME_IMEI, getIMEI(ctx));
    APIFactory.getDeviceAPI().update(Configuration.NAME_MEID, getMEID(ctx));
    APIFactory.getDeviceAPI().update(Configuration.NAME_ICCID, getICCID(ctx));
    APIFactory.getDeviceAPI().update(Configuration.NAME_PHONE_NUMBER, getPhoneNumber(ctx));

    // Reports the last stored location value from the property store rather than querying a
    // location provider.
    APIFactory.getDeviceAPI().update(Configuration.NAME_GPS, getLastLocation());

    // Domain user, email and velocity ID are not sensed; they are echoed from the property store
    // back into the device values.
    APIFactory.getDeviceAPI().update(Configuration.NAME_DOMAIN_USER, APIFactory.getPropertyStore()
            .getConfigurationValue(Configuration.NAME_DOMAIN_USER));

    APIFactory.getDeviceAPI().update(Configuration.NAME_EMAIL, APIFactory.getPropertyStore()
            .getConfigurationValue(Configuration.NAME_EMAIL));

    APIFactory.getDeviceAPI().update(Configuration.NAME_VELOCITY_ID, APIFactory.getPropertyStore()
            .getConfigurationValue(Configuration.NAME_VELOCITY_ID));

    APIFactory.getDeviceAPI().update(Configuration.NAME_ENABLER_CAPABILITIES, getCapabilities());

    // ANS is the default; FCM replaces it only when DeviceAPI.useFirebase() is true.
    String method = Configuration.VALUE_NOTIFICATION_ANS;
    if (DeviceAPI.useFirebase()) {
      method = Configuration.VALUE_NOTIFICATION_FCM;
    }
    APIFactory.getDeviceAPI().update(Configuration.NAME_NOTIFY_METHOD, method);

    // System Update
    APIFactory.getDeviceAPI().update(Configuration.NAME_SUP_STATUS,
        APIFactory.getPolicyAPI().getSystemUpdatePolicyHandler().getStatus());

    mLogger.info("DeviceSensor query finished");
  }

  private String getAndroidId(Context ctx) {
    return Settings.Secure.getString(ctx.getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }

  /**
   * Builds the comma separated list of capability codes.
   */
  private String getCapabilities() {
    StringBuilder result = new StringBuilder();
    // Example: a device owner on API 24 or later gets RB,FP,ESD,GL,AMS; a non-owner gets GL,AMS,
    // since only GL and AMS are unconditional.
    boolean isDO = APIFactory.getDeviceAPI().isDeviceOwner();

    // RB -> Reboot
    if (isDO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      result.append("RB").append(',');
    }

    if (isDO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      result.append("FP").append(',');
    }

    if (isDO) {
      result.append("ESD").append(',');
    }

    result.append("GL").append(',');

    result.append("AMS").append(',');

    // Every code is appended with a trailing comma, so the last comma is removed here.
    String s = result.toString().trim();
    if (s.endsWith(",")) {
      s = s.substring(0, s.length() - 1);
    }

    return s;
  }

  public String getSerialNumber() {
    String serialNumber = "";
    // From API 26 the serial requires a permission; on SecurityException the error is logged and
    // an empty string is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        serialNumber = Build.getSerial();
      } catch (SecurityException ex) {

        mLogger.error("Error missing READ_PHONE_STATE permission!");
      }
    } else {
      serialNumber = Build.SERIAL;
    }
    return serialNumber;
  }

  public String getDeviceName(Context ctx) {
    String deviceName;

    // Tries the global PhoneName setting first, then the Wi-Fi Direct device name; the first
    // non-empty one is capitalized, otherwise an empty string is returned.
    deviceName = Settings.Global.getString(ctx.getContentResolver(), "PhoneName");
    if (deviceName != null && !deviceName.isEmpty()) {
      return Utilities.capitalize(deviceName);
    }

    deviceName = Settings.Global.getString(ctx.getContentResolver(), "wifi_p2p_device_name");
    if (deviceName != null && !deviceName.isEmpty()) {
      return Utilities.capitalize(deviceName);
    }

    return "";
  }

  private String getHardware() {
    String result = Build.HARDWARE;
    if (result == null) {
      result = "UNKNOWN";
    }
    return result;
  }

  public String getIMEI(Context ctx) {
    String result = null;
    int permissionCheck = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE);
    // The IMEI is read only with READ_PHONE_STATE on API 26 or later; this call also creates the
    // shared TelephonyManager.
    if ((permissionCheck == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
      result = getTelephonyManager().getImei();
    }
    // Null or blank results fall back to the Android ID, so a missing IMEI is reported as the
    // Android ID.
    if (result == null || result.trim().isEmpty()) {
      result = getAndroidId(ctx);
    }
    return result;
  }

  public String getMEID(Context ctx) {
    String result = null;
    int permissionCheck = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE);
    // Uses the cached field, which is set only after getIMEI has run with the permission on API 26
    // or later; otherwise the result falls back to the Android ID.
    if ((mTelephonyManager != null) && (permissionCheck == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
      result = mTelephonyManager.getMeid();
    }
    if (result == null || result.trim().isEmpty()) {
      result = getAndroidId(ctx);
    }
    return result;
  }

  public String getICCID(Context ctx) {
    String result = "";
    int permissionCheck = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE);
    if ((permissionCheck == PackageManager.PERMISSION_GRANTED) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
      // Only the first active subscription is used; a null or empty list leaves the result empty.
      List<SubscriptionInfo> subscriptionInfoList = getSubscriptionManager().getActiveSubscriptionInfoList();
      if (subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
        SubscriptionInfo subInfo = subscriptionInfoList.get(0);
        result = subInfo.getIccId();
      }
    }
    return result;
  }

  private String getLastLocation() {
    return APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_GPS);
  }

  private String getManufacturer() {
    String result = Build.MANUFACTURER;
    // A missing or "unknown" manufacturer is reported as "Android" before capitalizing.
    if (result == null || result.equals("unknown")) {
      result = "Android";
    }
    return Utilities.capitalize(result);
  }

  private String getModel() {
    String result = Build.MODEL;
    // A missing model or the value "sdk" becomes "GENERIC".
    if (result == null || result.equals("sdk")) {

      result = "GENERIC";
    }
    return Utilities.capitalize(result);
  }

  private String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  private String getPhoneNumber(Context ctx) {
    String result = null;
    int permissionCheck = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE);
    // Like getMEID, this depends on the TelephonyManager created by getIMEI; a null number is
    // reported as an empty string.
    if ((mTelephonyManager != null) && (permissionCheck == PackageManager.PERMISSION_GRANTED)) {
      result = mTelephonyManager.getLine1Number();
    }
    if (result == null) {
      result = "";
    }
    return result;
  }

  private String getOsType() {
    return "Android";
  }
}
