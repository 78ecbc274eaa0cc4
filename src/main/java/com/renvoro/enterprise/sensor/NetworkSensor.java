/*
 * Reads the current Wi-Fi state, addresses, DHCP values and link speed from WifiManager, and
 * pushes each as a named string to the device API. Query stores a fresh WifiManager in the shared
 * field before the getters run. Most private getters use that field directly, while the public
 * getWifiMACAddress goes through the lazy getter, so it also works when called on its own. Each
 * getter catches any exception, logs it and returns an empty string or false, so one failing value
 * does not stop the rest.
 */
package com.renvoro.enterprise.sensor;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NetworkSensor implements ISensor {

  private static Logger mLogger = Logger.getLogger(NetworkSensor.class);

  /**
   * Shared by all getters; it is set by query or lazily by getmWifiManager.
   */
  private WifiManager mWifiManager;

  private WifiManager getmWifiManager() {
    if (mWifiManager == null) {
     mWifiManager = (WifiManager)RenvoroAgent.getAppContext().getApplicationContext().
        getSystemService(Context.WIFI_SERVICE);
    }

    return mWifiManager;
  }

  /**
   * wifi  Sensor takes a context as its parameter;
   * the application context is used when it is null.
   */
  @Override
  public void query(Context context) {
    mLogger.info("Starting NetworkSensor query...");

    if (context == null) {
      context = RenvoroAgent.getAppContext();
    }

    // Refreshed on every query from the application context of the given or fallback context,
    // replacing any cached manager.
    mWifiManager = (WifiManager) context.getApplicationContext().
            getSystemService(Context.WIFI_SERVICE);

    // Update out variables
    APIFactory.getDeviceAPI().update (Configuration.NAME_WIFI_ENABLED, String.valueOf(isWifiEnabled()));
    APIFactory.getDeviceAPI().update (Configuration.NAME_WIFI_ADDRESS, getWifiMACAddress());

    APIFactory.getDeviceAPI().update (Configuration.NAME_WIFI_IP, getWifiIPAddress());

    // network info
    APIFactory.getDeviceAPI().update(Configuration.NAME_WIFI_SSID, getWifiSSID());
    APIFactory.getDeviceAPI().update(Configuration.NAME_WIFI_BSSID, getWifiBSSID());
    APIFactory.getDeviceAPI().update(Configuration.NAME_WIFI_SUBNET_MASK, getWifiSubnetMask());
    APIFactory.getDeviceAPI().update(Configuration.NAME_WIFI_GATEWAY, getWifiGateway());
    APIFactory.getDeviceAPI().update(Configuration.NAME_WIFI_DNS_PRIMARY, getWifiDnsPrimary());
    APIFactory.getDeviceAPI().update(Configuration.NAME_WIFI_DNS_SECONDARY, getWifiDnsSecondary());

    // Connection Speed
    APIFactory.getDeviceAPI().update(Configuration.NAME_WIFI_RATE, getWifiRate());

    mLogger.info("NetworkSensor query finished");

  }

  private String getWifiBSSID() {
    String result = "";

    try {
      result = mWifiManager.getConnectionInfo().getBSSID();
    } catch (Exception e) {
      mLogger.error(e);
    }

    return (result == null) ? "" : result;
  }

  private String getWifiIPAddress() {
    String result = "";
    try {
      // Utilities.getIpFromInt turns the packed integer from WifiInfo into the reported address
      // string; the DHCP getters below use the same conversion.
      result = Utilities.getIpFromInt (mWifiManager.getConnectionInfo().getIpAddress());
    } catch (Exception e) {
      mLogger.error(e);
    }

    return  result;
  }

  /**
   * Retrieve Wifi MAC address. When the system reports the placeholder
   * address 02:00:00:00:00:00, the address of the wlan0 interface is used
   * if available.
   *
   * @return the MAC address, or an empty string
   */
  public String getWifiMACAddress() {
    String result = "";
    try {
      result = getmWifiManager().getConnectionInfo().getMacAddress();
    } catch (Exception e) {
      mLogger.error(e);
    }

    if (result != null) {
      // Only the placeholder address triggers the interface lookup, and the lookup result replaces
      // it only when non-empty, so the placeholder is reported if wlan0 yields nothing.
      if (result.equals("02:00:00:00:00:00")) {
        String newResult = getWifiMacFromNetwork();
        if (newResult.isEmpty() == false) {
          result = newResult;
        }
      }
    }
    return (result == null) ? "" : result;
  }


  private String getWifiMacFromNetwork() {
    String result = "";

    try {
      // Scans every interface for one named wlan0, ignoring case; no match, a null hardware
      // address or any exception all give an empty string.
      List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : all) {
        if (nif.getName().equalsIgnoreCase("wlan0")) {
          byte[] macBytes = nif.getHardwareAddress();
          if (macBytes == null) {
            return "";
          }

          StringBuilder res1 = new StringBuilder();
          for (byte b : macBytes) {
            // Each byte becomes two uppercase hex digits and a colon; for example, bytes 0x0A,0x1B
            // give 0A:1B: before the trailing colon is removed below.
            res1.append(String.format(Locale.US, "%02X:", b));
          }

          if (res1.length() > 0) {
            res1.deleteCharAt(res1.length() - 1);
          }

          result = res1.toString();
          // Stops at the first wlan0 match.
          break;
        }
      }
    } catch (Exception ex) {
    }
    return result;
  }



  /**
   * Retrieve the connected wifi if exist.
   *
   * @return SSID
   */
  private String getWifiSSID() {
    String result = "";

    try {
      result = mWifiManager.getConnectionInfo().getSSID();
    } catch (Exception e) {
      mLogger.error(e);
    }

    return (result == null) ? "" : result;
  }

  private String getWifiSubnetMask() {
    String result = "";

    try {
      // Netmask, gateway and both DNS values are each fetched with a separate getDhcpInfo call.
      result = Utilities.getIpFromInt(mWifiManager.getDhcpInfo().netmask);
    } catch (Exception e) {
      mLogger.error(e);
    }

    return result;
  }

  private String getWifiGateway() {
    String result = "";

    try {
      result = Utilities.getIpFromInt(mWifiManager.getDhcpInfo().gateway);
    } catch (Exception e) {
      mLogger.error(e);
    }

    return result;
  }

  private String getWifiDnsPrimary() {
    String result = "";

    try {
      result = Utilities.getIpFromInt(mWifiManager.getDhcpInfo().dns1);
    } catch (Exception e) {
      mLogger.error(e);
    }

    return  result;
  }

  private String getWifiDnsSecondary() {
    String result = "";

    try {
      result = Utilities.getIpFromInt(mWifiManager.getDhcpInfo().dns2);
    } catch (Exception e) {
      mLogger.error(e);
    }

    return  result;
  }


  private Boolean isWifiEnabled() {
    Boolean result = false;
    try {
      // Only WIFI_STATE_ENABLED counts as enabled; the enabling, disabling and unknown states
      // report false.
      result = mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    } catch (Exception e) {
      mLogger.error(e);
    }
    return result;
  }

  private String getWifiRate() {
    String result = "";

    try {
      WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
      // Link speed, in Mbps per WifiInfo, is reported only when positive; zero or a negative value
      // leaves an empty string.
      if (mWifiInfo.getLinkSpeed() > 0) {
        result = String.valueOf(mWifiInfo.getLinkSpeed());
      }
    } catch (Exception e) {
      mLogger.error(e);
    }

    return result;
  }


}
