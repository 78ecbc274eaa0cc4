/*
 * Reports the default Bluetooth adapter's name, address, presence and enabled state to the device
 * API, writing empty strings or "false" when the device has no adapter.
 */
package com.renvoro.enterprise.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;

public class BluetoothSensor implements ISensor {

  /**
   * Adapter handle; query replaces it on every call, while getBluetoothAdapter only fills it when
   * it is still null.
   */
  private BluetoothAdapter mBluetoothAdapter;


  private static Logger mLogger = Logger.getLogger(BluetoothSensor.class);

  /**
   * Gets the default Bluetooth adapter on the device, caching it.
   */
  private BluetoothAdapter getBluetoothAdapter() {
    if (mBluetoothAdapter == null) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      }

    return mBluetoothAdapter;
  }

  /**
   * Bluetooth Sensor reports the state of the default Bluetooth adapter;
   * the context is not used.
   */
  @Override
  public void query(Context context) {
    mLogger.info("Starting BluetoothSensor query...");

    // Refetched on each query so that the null checks below reflect the current adapter.
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    // Update out variables
    APIFactory.getDeviceAPI().update(Configuration.NAME_BLUETOOTH_NAME,
        mBluetoothAdapter==null ? "" : mBluetoothAdapter.getName());

    APIFactory.getDeviceAPI().update(Configuration.NAME_BLUETOOTH_ADDRESS,
        mBluetoothAdapter==null ? "" : getBluetoothAddress());

    // Capable means only that an adapter exists; whether it is switched on is reported separately.
    APIFactory.getDeviceAPI().update(Configuration.NAME_BLUETOOTH_CAPABLE,
        mBluetoothAdapter==null ? Boolean.FALSE.toString() : String.valueOf(Boolean.TRUE));

    APIFactory.getDeviceAPI().update(Configuration.NAME_BLUETOOTH_ENABLED,
        mBluetoothAdapter==null ? Boolean.FALSE.toString() : String.valueOf(
            mBluetoothAdapter.isEnabled()));


    mLogger.info("BluetoothSensor query finished");
  }

  /**
   * Gets the name Bluetooth
   *
   * @return the Name of the Bluetooth adapter.
   */
  public String getName() {
    BluetoothAdapter bl = getBluetoothAdapter();

    return bl.getName();
  }

  private String getBluetoothAddress() {
    String result = "";

    // An address is read only from an enabled adapter; a disabled one yields the all-zero
    // placeholder, so the caller gets a colon-formatted string in both cases.
    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
      result = mBluetoothAdapter.getAddress();
    } else {
      result = "00:00:00:00:00:00";

    }

    return result;
  }

}
