package com.renvoro.enterprise.sensor;

import android.content.Context;

/**
 * A source of device properties, published through the device API each time query runs.
 */
public interface ISensor {

  /**
   * 
   * @param context - context used to query the device, may be null
   */
  void query(Context context);

}
