package com.renvoro.enterprise.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;

/**
 * Reports battery state as device properties. Each query publishes a fresh snapshot from the
 * sticky battery-changed intent and from the BatteryManager service.
 */
public class BatterySensor implements ISensor {

  private static final Logger mLogger = Logger.getLogger(BatterySensor.class);

  public BatterySensor() {}

  /**
   * Battery Sensor takes a context as its parameter;
   * the application context is used when it is null.
   */
  @Override
  public void query(Context context) {
    mLogger.info("Starting BatterySensor query...");

    if (context == null) {
      context = RenvoroAgent.getAppContext();
    }
    // Update out variables
    updateBatteryProps(context);
    mLogger.info("BatterySensor query finished");
  }

  /**
   * Get the battery level, the returned value is a string
   * # range: 0 - 100
   * 
   * @param batteryIntent battery change intent return from system
   * @return battery level
   */
  public String getBatteryLevel(Intent batteryIntent) {
    String batteryLevel = "0";

    if ( batteryIntent == null ) {
      return batteryLevel;
    }

    // A missing extra reads as -1, which the positive check below turns into "0".
    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // Calculate the battery percentage and set the string variable with that value.
    float batteryHealthPercent = (level * 100) / scale;
    // The percentage above uses integer division before the float conversion, so the fraction is
    // dropped: level 45 of scale 50 gives 4500 / 50 = 90. A zero or missing level or scale leaves
    // "0".
    if (level > 0 && scale > 0) {
      batteryLevel =  String.valueOf((int)batteryHealthPercent);
    }

    return batteryLevel;
  }

  public void updateBatteryProps(Context aContext) {
    int prop;
    BatteryManager mBatteryManager = (BatteryManager)aContext.getSystemService(
        Context.BATTERY_SERVICE);

    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    // A null receiver registers nothing. The call only returns the current sticky
    // ACTION_BATTERY_CHANGED intent, or null if there is none.
    Intent batteryIntent = aContext.registerReceiver(null, ifilter);

    String batteryCharge = getBatteryLevel(batteryIntent);
    // getBatteryLevel never returns null, so these three are always sent. Both level keys get the
    // same value, and the remaining key adds a percent sign, e.g. "57%".
    if (batteryCharge != null) {
      APIFactory.getDeviceAPI().update(Configuration.NAME_BATTERY_LEVEL, batteryCharge);
      APIFactory.getDeviceAPI().update(Configuration.NAME_BATTERY_CHARGE, batteryCharge);

      String batteryPowerRemaining = batteryCharge+"%";
      APIFactory.getDeviceAPI().update(Configuration.NAME_BATTERY_REMAINING, batteryPowerRemaining);
    }

    if (mBatteryManager != null) {
      // Properties read from the BatteryManager service
      prop = BatteryManager.BATTERY_PROPERTY_CAPACITY;
      // Every property is reported as returned, including whatever value the platform gives for
      // one it does not support.
      reportIntProperty(mBatteryManager, prop, Configuration.NAME_BATTERY_CAPACITY);

      prop = BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER;
      reportIntProperty(mBatteryManager, prop, Configuration.NAME_BATTERY_CHARGE_COUNTER);

      prop = BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE;
      reportIntProperty(mBatteryManager, prop, Configuration.NAME_BATTERY_CURRENT_AVERAGE);

      prop = BatteryManager.BATTERY_PROPERTY_CURRENT_NOW;
      reportIntProperty(mBatteryManager, prop, Configuration.NAME_BATTERY_CURRENT_NOW);

      prop = BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER;
      reportIntProperty(mBatteryManager, prop, Configuration.NAME_BATTERY_ENERGY_COUNTER);

      // BATTERY_PROPERTY_STATUS exists only from API 26.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        prop = BatteryManager.BATTERY_PROPERTY_STATUS;
        reportIntProperty(mBatteryManager, prop, Configuration.NAME_BATTERY_STATUS);
      }
    }

    // Extras carried by the battery changed intent
    if (batteryIntent != null) {

      // EXTRA_BATTERY_LOW exists only from API 28.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        String bat = BatteryManager.EXTRA_BATTERY_LOW;
        reportBooleanExtra(batteryIntent, bat, Configuration.NAME_BATTERY_EXTRA_BATTERY_LOW);
      }

      String health = BatteryManager.EXTRA_HEALTH;       // integer
      reportIntExtra(batteryIntent, health, Configuration.NAME_BATTERY_EXTRA_HEALTH);

      String icon   = BatteryManager.EXTRA_ICON_SMALL;    // integer
      reportIntExtra(batteryIntent, icon, Configuration.NAME_BATTERY_EXTRA_ICON_SMALL);

      String level  = BatteryManager.EXTRA_LEVEL;
      reportIntExtra(batteryIntent, level, Configuration.NAME_BATTERY_EXTRA_LEVEL);

      String plugged = BatteryManager.EXTRA_PLUGGED;
      reportIntExtra(batteryIntent, plugged, Configuration.NAME_BATTERY_EXTRA_PLUGGED);

      String present = BatteryManager.EXTRA_PRESENT;
      reportBooleanExtra(batteryIntent, present, Configuration.NAME_BATTERY_EXTRA_PRESENT);

      String scale = BatteryManager.EXTRA_SCALE;
      reportIntExtra(batteryIntent, scale, Configuration.NAME_BATTERY_EXTRA_SCALE);

      String status = BatteryManager.EXTRA_STATUS;
      reportIntExtra(batteryIntent, status, Configuration.NAME_BATTERY_EXTRA_STATUS);

      String technology = BatteryManager.EXTRA_TECHNOLOGY;
      reportStringExtra(batteryIntent, technology, Configuration.NAME_BATTERY_EXTRA_TECHNOLOGY);

      String temperature = BatteryManager.EXTRA_TEMPERATURE;
      reportIntExtra(batteryIntent, temperature, Configuration.NAME_BATTERY_EXTRA_TEMPERATURE);

      String voltage = BatteryManager.EXTRA_VOLTAGE;
      reportIntExtra(batteryIntent, voltage, Configuration.NAME_BATTERY_EXTRA_VOLTAGE);


      // Zebra-specific battery extras
      reportZebraProps (batteryIntent);
    }
  }

  /**
   * method to report Zebra battery information
   *
   * String mfd - (String) Date of manufacture of battery
   * String partnumber - (String) Part number of battery
   * String serialnumber - (String) Serial number of battery
   * int bkvoltage -(int) Voltage of the backup battery
   * int ratedcapacity - (int) Rated capacity of battery
   *
   * int battery_usage_numb - (int) Battery usage number
   * int cycle - (int) Battery charge cycle count
   * int total_cumulative_charge - (int) Total accumulative battery charge
   * int seconds_since_first_use - (int) Seconds since first use
   *
   * int present_capacity - (int) Present battery capacity
   * int health_percentage - (int) Battery health
   * int time_to_empty - (int) Estimated time to empty
   * int time_to_full - (int) Estimated time to full
   * int present_charge - (int) Present battery charge
   *
   * int battery_decommission
   */
  private void reportZebraProps (Intent batteryIntent) {

    // Extras absent from the intent are skipped, so on devices that do not send them nothing here
    // is reported.
    reportStringExtra (batteryIntent, "mfd", Configuration.NAME_BATTERY_ZEBRA_MANUFACTURE_DATE);
    reportStringExtra (batteryIntent, "partnumber", Configuration.NAME_BATTERY_ZEBRA_PART_NUMBER);
    reportStringExtra (batteryIntent, "serialnumber", Configuration.NAME_BATTERY_ZEBRA_SERIAL_NUMBER);

    reportIntExtra (batteryIntent, "bkvoltage", Configuration.NAME_BATTERY_ZEBRA_BACKUP_VOLTAGE);
    reportIntExtra (batteryIntent, "ratedcapacity", Configuration.NAME_BATTERY_ZEBRA_RATED_CAPACITY);

    reportIntExtra (batteryIntent, "battery_usage_numb", Configuration.NAME_BATTERY_ZEBRA_CHARGE_CYCLES);
    reportIntExtra (batteryIntent, "cycle", Configuration.NAME_BATTERY_ZEBRA_CYCLE_COUNT);
    reportIntExtra (batteryIntent, "total_cumulative_charge", Configuration.NAME_BATTERY_ZEBRA_CUMULATIVE_CHARGE);
    reportIntExtra (batteryIntent, "seconds_since_first_use", Configuration.NAME_BATTERY_ZEBRA_SECONDS_SINCE_FIRST_USE);

    reportIntExtra (batteryIntent, "present_capacity", Configuration.NAME_BATTERY_ZEBRA_PRESENT_CAPACITY);
    reportIntExtra (batteryIntent, "health_percentage", Configuration.NAME_BATTERY_ZEBRA_HEALTH);
    reportIntExtra (batteryIntent, "time_to_empty", Configuration.NAME_BATTERY_ZEBRA_TIME_TO_EMPTY);
    reportIntExtra (batteryIntent, "time_to_full", Configuration.NAME_BATTERY_ZEBRA_TIME_TO_FULL);
    reportIntExtra (batteryIntent, "present_charge", Configuration.NAME_BATTERY_ZEBRA_PRESENT_CHARGE);

    reportIntExtra (batteryIntent, "battery_decommission", Configuration.NAME_BATTERY_ZEBRA_DECOMMISSION_STATUS);
  }

  private void reportStringExtra (Intent batteryIntent, String name, String tag) {
    String propValue = batteryIntent.getStringExtra(name);
    if (propValue != null ) {
      APIFactory.getDeviceAPI().update(tag, propValue);
    }
  }

  /**
   * Always reports, with no check for a missing value.
   */
  private void reportIntProperty (BatteryManager bm, int name, String tag) {
    int propValue = bm.getIntProperty (name);
    APIFactory.getDeviceAPI().update(tag, Integer.toString(propValue));
  }

  /**
   * -1 stands for a missing extra, so an extra whose real value is -1 is never reported.
   */
  private void reportIntExtra (Intent batteryIntent, String name, String tag) {
    int propValue = batteryIntent.getIntExtra(name, -1);
    if (propValue != -1) {
      APIFactory.getDeviceAPI().update(tag, Integer.toString(propValue));
    }
  }

  /**
   * A missing extra is reported as "false", the same as a real false.
   */
  private void reportBooleanExtra (Intent batteryIntent, String name, String tag) {
    boolean propValue = batteryIntent.getBooleanExtra(name, false);
    APIFactory.getDeviceAPI().update(tag, Boolean.toString(propValue));
  }

}
