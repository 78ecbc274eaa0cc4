package com.renvoro.enterprise.data.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

/**
 * A named configuration record with a string value and the time it was last set. Rows loaded from
 * a Cursor carry a database id. Parceling writes all four fields, so name, value, timestamp and id
 * must all be non-null before the object is parceled.
 */
public class Configuration implements Parcelable {
    /**
     * Stays null unless it is set from a Cursor, a Parcel or setId. writeToParcel unboxes it, so a
     * record built from name and value alone needs setId before it can be parceled.
     */
    private Integer _id;
    private String name;
    private String value;
    /**
     * Refreshed by setValue but not by setName. It travels through a Parcel as the text of
     * Timestamp.toString, which Timestamp.valueOf parses back.
     */
    private Timestamp timestamp;

    //region Configurations Names

    /**
     * Name of Phone Number Configuration Item Name
     */
    public static final String NAME_PHONE_NUMBER = "Phone.Number";

    /**
     * Name of Device Name Configuration Item Name
     */
    public static final String NAME_DEVICE_NAME = "DeviceName";

    /**
     * Name of Phone Mfr Configuration Item Name
     */
    public static final String NAME_MFR = "Phone.Mfr";

    /**
     * Name of Phone OS Type Configuration Item Name
     */
    public static final String NAME_OS_TYPE = "Phone.OsType";

    /**
     * Name of Phone OS Version Configuration Item Name
     */
    public static final String NAME_OS_VERSION = "Phone.OsVer";

    /**
     * Name of Phone Hardware Configuration Item Name
     */
    public static final String NAME_HARDWARE = "Phone.Hardware";

    /**
     * Name of Phone IMEI Configuration Item Name
     */
    public static final String NAME_IMEI = "Phone.IMEI";

    /**
     * Name of Phone MEID Configuration Item Name
     */
    public static final String NAME_MEID = "Phone.MEID";

    /**
     * Name of Phone ICCID Configuration Item Name
     */
    public static final String NAME_ICCID = "Phone.ICCID";

    /**
     * Name of Phone Serial Number Configuration Item Name
     */
    public static final String NAME_PHONE_SERIAL_NUMBER = "Phone.SerialNumber";

    /**
     * Name of ModelName Configuration Item Name
     */
    public static final String NAME_MODEL = "ModelName";

    /**
     * Name of SerialNumber Configuration Item Name
     */
    public static final String NAME_DEVICE_ID = "SerialNumber";

    /**
     * Name of Velocity ID Configuration Item Name
     */
    public static final String NAME_VELOCITY_ID = "VelocityId";

    /**
     * Name of Domain/Username Configuration Item Name
     */
    public static final String NAME_DOMAIN_USER = "ExchangeLogin";

    /**
     * Name of Email Configuration Item Name
     */
    public static final String NAME_EMAIL = "ExchangeEmail";

    /**
     * Name of GMS Token Configuration Item Name
     */
    public static final String NAME_GMS_TOKEN = "gms.token";

    /**
     * Name of Enroll Configuration Item Name
     */
    public static final String NAME_ENROLLED = "Enrolled";

    /**
     * Value "false"
     */
    public static final String VALUE_FALSE = "false";

    /**
     * Value "true"
     */
    public static final String VALUE_TRUE = "true";

    /**
     * Value "error"
     */
    public static final String VALUE_ERROR = "error";

    /**
     * Value "timeout"
     */
    public static final String VALUE_TIMEOUT = "timeout";

    /**
     * Value "success"
     */
    public static final String VALUE_SUCCESS = "success";

    /**
     * Value "failure"
     */
    public static final String VALUE_FAILURE = "failure";

    /**
     * Value "LDMS"
     */
    public static final String VALUE_LDMS = "LDMS";

    /**
     * Value "AVALANCHE"
     */
    public static final String VALUE_AVALANCHE = "AVALANCHE";

    /**
     * Name of Enrollment In Progress Configuration Item Name
     */
    public static final String NAME_ENROLLMENT_IN_PROGRESS = "Enrollment.InProgress";

    /**
     * Name of Enrollment Server Configuration Item Name
     */
    public static final String NAME_ENROLLMENT_SERVER = "enrollment.server";

    /**
     * Name of Enrollment Group Configuration Item Name
     */
    public static final String NAME_ENROLLMENT_GROUP = "enrollment.group";

    /**
     * Name of Enrollment ID Configuration Item Name
     */
    public static final String NAME_ENROLLMENT_ID = "enrollment.id";

    /**
     * Name of Enrollment Password Configuration Item Name
     */
    public static final String NAME_ENROLLMENT_PWD = "enrollment.pwd";

    /**
     * Name of Enrollment Automatic Configuration Item Name
     */
    public static final String NAME_ENROLLMENT_AUTOMATIC = "enrollment.automatic";

    /**
     * Name of Device Unlock Token Configuration Item Name
     */
    public static final String NAME_DEVICE_UNLOCK_TOKEN = "deviceunlock.token";

    /**
     * Name of EULA ID Configuration Item Name
     */
    public static final String NAME_EULA_ID = "enrollment.eula.id";

    /**
     * Name of EULA Data Configuration Item Name
     */
    public static final String NAME_EULA_DATA = "enrollment.eula.data";

    /**
     * Name of MDM Token Configuration Item Name
     */
    public static final String NAME_MDM_TOKEN = "mdm.token";

    /**
     * Name of Unenrollment Token Configuration Item Name
     */
    public static final String NAME_UNENROLLMENT_TOKEN = "unenrollment.token";

    /**
     * Name of Unenrollment UUID Configuration Item Name
     */
    public static final String NAME_UNENROLLMENT_UUID = "unenrollment.uuid";

    /**
     * Name of Server Address Configuration Item Name
     */
    public static final String NAME_MDM_SERVER_ADDRESS = "mdm.server.address";

    /**
     * Name of Port HTTP Configuration Item Name
     */
    public static final String NAME_MDM_SERVER_PORT_HTTP = "mdm.server.port.http";

    /**
     * Name of Port HTTPS Configuration Item Name
     */
    public static final String NAME_MDM_SERVER_PORT_HTTPS = "mdm.server.port.https";

    /**
     * Name of Type Configuration Item Name
     */
    public static final String NAME_MDM_SERVER_TYPE = "mdm.server.type";

    /**
     * Name of Version Configuration Item Name
     */
    public static final String NAME_CLIENT_VER = "EnablerVer";

    /**
     * Name of Package Name Configuration Item Name
     */
    public static final String NAME_CLIENT_PACKAGE = "EnablerPackage";

    /**
     * Name of Notification Method Configuration Item Name
     */
    public static final String NAME_NOTIFY_METHOD = "notificationmethod";

    /**
     * Value of the ANS notification method
     */
    public static final String VALUE_NOTIFY_ANS = "ans";

    /**
     * Value of the FCM notification method
     */
    public static final String VALUE_NOTIFY_FCM = "fcm";

    /**
     * Name of Battery Level Configuration Item Name
     */
    public static final String NAME_BATTERY_LEVEL = "wles.BatteryLevel";

    /**
     * Name of Battery Charge Configuration Item Name
     */
    public static final String NAME_BATTERY_CHARGE = "wles.BatteryCharge";

    /**
     * Name of Battery Remaining Configuration Item Name
     */
    public static final String NAME_BATTERY_REMAINING = "wles.BatteryPowerRemaining";

    /**
     * Name of Battery Extra Present Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_PRESENT = "Battery.ExtraPresent";

    /**
     * Name of Battery Extra Level Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_LEVEL = "Battery.ExtraLevel";

    /**
     * Name of Battery Extra Scale Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_SCALE = "Battery.ExtraScale";

    /**
     * Name of Battery Extra Icon Small Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_ICON_SMALL = "Battery.ExtraIconSmall";

    /**
     * Name of Battery Extra Plugged Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_PLUGGED = "Battery.ExtraPlugged";

    /**
     * Name of Battery Extra Voltage Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_VOLTAGE = "Battery.ExtraVoltage";

    /**
     * Name of Battery Extra Temperature Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_TEMPERATURE = "Battery.ExtraTemperature";

    /**
     * Name of Battery Extra Technology Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_TECHNOLOGY = "Battery.ExtraTechnology";

    /**
     * Name of Battery Extra Health Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_HEALTH = "Battery.ExtraHealth";

    /**
     * Name of Battery Extra Battery Low Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_BATTERY_LOW = "Battery.ExtraBatteryLow";

    /**
     * Name of Battery Extra Status Configuration Item Name
     */
    public static final String NAME_BATTERY_EXTRA_STATUS = "Battery.ExtraStatus";

    /**
     * Name of Battery Capacity Configuration Item Name
     */
    public static final String NAME_BATTERY_CAPACITY = "Battery.BatteryPropertyCapacity";

    /**
     * Name of Battery Charge Counter Configuration Item Name
     */
    public static final String NAME_BATTERY_CHARGE_COUNTER = "Battery.BatteryPropertyChargeCounter";

    /**
     * Name of Battery Current Average Configuration Item Name
     */
    public static final String NAME_BATTERY_CURRENT_AVERAGE = "Battery.BatteryPropertyCurrentAverage";

    /**
     * Name of Battery Current Now Configuration Item Name
     */
    public static final String NAME_BATTERY_CURRENT_NOW = "Battery.BatteryPropertyCurrentNow";

    /**
     * Name of Battery Energy Counter Configuration Item Name
     */
    public static final String NAME_BATTERY_ENERGY_COUNTER = "Battery.BatteryPropertyEnergyCounter";

    /**
     * Name of Battery Status Configuration Item Name
     */
    public static final String NAME_BATTERY_STATUS = "Battery.BatteryPropertyStatus";

    /**
     * Name of Zebra Serial Number Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_SERIAL_NUMBER = "Battery.Zebra.SerialNumber";

    /**
     * Name of Zebra Part Number Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_PART_NUMBER = "Battery.Zebra.PartNumber";

    /**
     * Name of Zebra Battery Manufacture Date Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_MANUFACTURE_DATE = "Battery.Zebra.ManufactureDate";

    /**
     * Name of Zebra Charge Cycles Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_CHARGE_CYCLES = "Battery.Zebra.UsageNumber";

    /**
     * Name of Zebra Health Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_HEALTH = "Battery.Zebra.Health";

    /**
     * Name of Zebra Cycle Count Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_CYCLE_COUNT = "Battery.Zebra.CycleCount";

    /**
     * Name of Zebra Present Capacity Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_PRESENT_CAPACITY = "Battery.Zebra.PresentCapacity";

    /**
     * Name of Zebra Seconds Since First Use Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_SECONDS_SINCE_FIRST_USE = "Battery.Zebra.SecondsSinceFirstUse";

    /**
     * Name of Zebra Time To Empty Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_TIME_TO_EMPTY = "Battery.Zebra.TimeToEmpty";

    /**
     * Name of Zebra Present Charge Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_PRESENT_CHARGE = "Battery.Zebra.PresentCharge";

    /**
     * Name of Zebra Rated Capacity Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_RATED_CAPACITY = "Battery.Zebra.RatedCapacity";

    /**
     * Name of Zebra Backup Voltage Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_BACKUP_VOLTAGE = "Battery.Zebra.BackUpVoltage";

    /**
     * Name of Zebra Time To Full Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_TIME_TO_FULL = "Battery.Zebra.TimeToFull";

    /**
     * Name of Zebra Cumulative Charge Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_CUMULATIVE_CHARGE = "Battery.Zebra.CumulativeCharge";

    /**
     * Name of Zebra Decommission Status Configuration Item Name
     */
    public static final String NAME_BATTERY_ZEBRA_DECOMMISSION_STATUS = "Battery.Zebra.DecommissionStatus";

    /**
     * Name of Bluetooth Enabled Item Name
     */
    public static final String NAME_BLUETOOTH_ENABLED = "Bluetooth.Enabled";

    /**
     * Name of Bluetooth Name Item Name
     */
    public static final String NAME_BLUETOOTH_NAME = "Bluetooth.Name";

    /**
     * Name of Bluetooth Address Item Name
     */
    public static final String NAME_BLUETOOTH_ADDRESS = "Bluetooth.Address";

    /**
     * Name of Bluetooth Capable Item Name
     */
    public static final String NAME_BLUETOOTH_CAPABLE = "Bluetooth.Capable";

    /**
     * Name of Wi-Fi Enabled Item Name
     */
    public static final String NAME_WIFI_ENABLED = "Wifi.Enabled";

    /**
     * Name of Wi-Fi IP Item Name
     */
    public static final String NAME_WIFI_IP = "Wifi.IP";

    /**
     * Name of Wi-Fi Address Item Name
     */
    public static final String NAME_WIFI_ADDRESS = "Wifi.Address";

    /**
     * Name of Wi-Fi Primary DNS Item Name
     */
    public static final String NAME_WIFI_DNS_PRIMARY = "Enabler.PrimaryDNS";

    /**
     * Name of Wi-Fi Secondary DNS Item Name
     */
    public static final String NAME_WIFI_DNS_SECONDARY = "Enabler.SecondaryDNS";

    /**
     * Name of Wi-Fi Default Gateway Item Name
     */
    public static final String NAME_WIFI_GATEWAY = "Enabler.DefaultGateway";

    /**
     * Name of Wi-Fi Link Speed Item Name
     */
    public static final String NAME_WIFI_RATE = "Enabler.LinkSpeed";

    /**
     * Name of Wi-Fi BSSID Name Item Name
     */
    public static final String NAME_WIFI_BSSID = "Enabler.APBSSID";

    /**
     * Name of Wi-Fi SSID Name Item Name
     */
    public static final String NAME_WIFI_SSID = "Enabler.NetworkSSID";

    /**
     * Name of Wi-Fi Subnet Mask Item Name
     */
    public static final String NAME_WIFI_SUBNET_MASK = "Enabler.SubnetMask";

    /**
     * Name of Current SUP Status Configuration Item Name
     */
    public static final String NAME_SUP_STATUS = "stats.sup.now";

    /**
     * Name of Current GPS Snapshot Configuration Item Name
     */
    public static final String NAME_GPS = "wles.GPS.snapshot";

    /**
     * Name of Default Runtime Permission Configuration Item Name
     */
    public static final String NAME_DEFAULT_RUNTIME_PERMISSION = "Default.Runtime.Permission";

    /**
     * Name of AFE App Type Configuration Item Name
     */
    public static final String NAME_POLICY_AFE_APP_TYPE = "policy.software.application.type";

    /**
     * Name of Runtime permissions Configuration Item Name
     */
    public static final String NAME_POLICY_AFE_APP_RUNTIME_PERMISSIONS = "policy.software.application.afe.runtimepermissions";

    /**
     * Per-app runtime permission values. These strings are the same as the
     * VALUE_AFE_DEFAULT_RUNTIMEPERMISSION_* constants below, so a value stored under one set
     * compares equal to the matching constant of the other.
     */
    public static final String NAME_AFE_APP_RUNTIMEPERMISSION_ALLOW = "allow";

    public static final String NAME_AFE_APP_RUNTIMEPERMISSION_DENY = "deny";

    /**
     * The per-app default is the same string as the "prompt" default value, not a separate marker.
     */
    public static final String NAME_AFE_APP_RUNTIMEPERMISSION_DEFAULT = "prompt";

    /**
     * Values for the device-wide default runtime permission. They use the same literals as the
     * per-app constants above.
     */
    public static final String VALUE_AFE_DEFAULT_RUNTIMEPERMISSION_DENY = "deny";

    public static final String VALUE_AFE_DEFAULT_RUNTIMEPERMISSION_ALLOW = "allow";

    public static final String VALUE_AFE_DEFAULT_RUNTIMEPERMISSION_PROMPT = "prompt";

    /**
     * Name of AFE App Launch Install Configuration Item Name
     */
    public static final String NAME_POLICY_AFE_APP_LAUNCH_ON_INSTALL = "policy.software.application.afe.launch.install";

    /**
     * Name of AFE App Launch Reboot Configuration Item Name
     */
    public static final String NAME_POLICY_AFE_APP_LAUNCH_ON_REBOOT = "policy.software.application.afe.launch.reboot";

    /**
     * Name of AFE App Package Id Configuration Item Name
     */
    public static final String NAME_POLICY_AFE_APP_PACKAGE_ID = "policy.software.application.afe.productid";

    /**
     * Name of AFE APP Disable Doze Configuration Item Name
     */
    public static final String NAME_POLICY_AFE_APP_DISABLE_DOZE = "policy.software.application.afe.disableDoze";

    /**
     * Name of AFE APP Package Version Configuration Item Name
     */
    public static final String NAME_POLICY_AFE_APP_PACKAGE_VERSION = "policy.software.application.package.version";


    /**
     * Name of Notification Service Configuration Item Name
     */
    public static final String NAME_NOTIFICATION_SERVICE = "notification.service";

    /**
     * Value of Notification Service ANS Value
     */
    public static final String VALUE_NOTIFICATION_ANS = "0";

    /**
     * Value of Notification Service FCM Value
     */
    public static final String VALUE_NOTIFICATION_FCM = "2";

    /**
     * Name of Blackout Status Configuration Item Name
     */
    public static final String NAME_BLACKOUT_STATUS = "blackout.status";

    /**
     * Name of AFE Software Prerequisite count in configuration
     */
    public static final String NAME_POLICY_AFE_APP_PREREQUISITE_COUNT = "policy.software.application.prerequisite.count";

    /**
     * Name format of AFE Software Prerequisite Key
     */
    public static final String NAME_POLICY_AFE_APP_PREREQUISITE_FORMAT_KEY = "policy.software.application.prerequisite.%d.key";

    /**
     * Name format of AFE Software Prerequisite Operator
     */
    public static final String NAME_POLICY_AFE_APP_PREREQUISITE_FORMAT_OPERATOR = "policy.software.application.prerequisite.%d.operator";

    /**
     * Name format of AFE Software Prerequisite Version
     */
    public static final String NAME_POLICY_AFE_APP_PREREQUISITE_FORMAT_VERSION = "policy.software.application.prerequisite.%d.version";


    /**
     * Name for os update error codes
     */
    public static final String NAME_OS_UPDATE_ERROR_CODE = "osupdate.status.errorcode";


    /**
     * Name of enrollment identity certificate data item name
     */
    public static final String NAME_IDENTITY_CERT_DATA = "identity.certificate.data";

    /**
     * Name of enrollment identity certificate password item name
     */
    public static final String NAME_IDENTITY_CERT_PWD = "identity.certificate.pwd";

    /**
     * Name of the phone FCM token
     */
    public static final String NAME_FCM_TOKEN = "mdm.token.fcm";

    /**
     * Name of FCM API Key Configuration Item Name
     */
    public static final String NAME_FCM_API_KEY = "Fcm.Api.Key";

    /**
     * Name of FCM App Id Configuration Item Name
     */
    public static final String NAME_FCM_APP_ID = "Fcm.App.Id";

    /**
     * Name of FCM Client Id Configuration Item Name
     */
    public static final String NAME_FCM_CLIENT_ID = "Fcm.Client.Id";

    /**
     * Name of FCM Client Type Configuration Item Name
     */
    public static final String NAME_FCM_CLIENT_TYPE = "Fcm.Client.Type";

    /**
     * Name of FCM Database URL Configuration Item Name
     */
    public static final String NAME_FCM_DATABASE_URL = "Fcm.Database.Url";

    /**
     * Name of FCM Package Name Configuration Item Name
     */
    public static final String NAME_FCM_PACKAGE_NAME = "Fcm.Package.Name";

    /**
     * Name of FCM Project Id Configuration Item Name
     */
    public static final String NAME_FCM_PROJECT_ID = "Fcm.Project.Id";

    /**
     * Name of FCM Project Number Configuration Item Name
     */
    public static final String NAME_FCM_PROJECT_NUMBER = "Fcm.Project.Number";

    /**
     * Name of FCM Storage Bucket Configuration Item Name
     */
    public static final String NAME_FCM_STORAGE_BUCKET = "Fcm.Storage.Bucket";

    /**
     * Name of Enabler Capabilities item.
     */
    public static final String NAME_ENABLER_CAPABILITIES = "Enabler.capabilities";

    /**
     * Value for android device owner mode
     */
    public static final String VALUE_DEVICE_MODE_DEVICEOWNER = "dom";

    /**
     * Value for android work profile
     */
    public static final String VALUE_DEVICE_MODE_PROFILEOWNER = "wpm";

    /**
     * Value for all device mode including android device owner and work profile
     */
    public static final String VALUE_DEVICE_MODE_ALL = "all";



    /**
     * Name of Configuration Item For Compliant status
     */
    public static final String NAME_COMPLIANCE_STATUS = "Compliance.compliant";

    /**
     * Configuration Item Format for EULA ID
     */
    public static final String VALUE_EULA_ID_FORMAT = "%s/%s";

    //endregion

    /**
     * Parcelable Creator.
     */
    public static final Parcelable.Creator<Configuration> CREATOR = new Parcelable.Creator<Configuration>() {
        // Rebuilds the record through the private Parcel constructor. That constructor reads
        // fields in the order writeToParcel writes them.
        @Override
        public Configuration createFromParcel(Parcel source) {
            return new Configuration(source);
        }

        @Override
        public Configuration[] newArray(int size) {
            // Only allocates the array. Every slot starts as null.
            return new Configuration[size];
        }
    };

    /**
     * Constructor
     * @param name Record Name
     * @param value Record Value
     *
     * This method will set the Timestamp for the record to the time when this called.
     */
    public Configuration(String name, String value) {
        // Stamps the record with the wall-clock time at construction, in milliseconds since the
        // epoch.
        this(name,value,new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Constructor
     * @param name Record Name
     * @param value Record Value
     * @param timestamp String Representation of the Timestamp when this record was set
     *
     * Converts the timestamp string to a Timestamp type
     */
    public Configuration(String name, String value, String timestamp) {
        // Timestamp.valueOf accepts only the JDBC form "yyyy-[m]m-[d]d hh:mm:ss[.f...]", for
        // example "2021-03-04 05:06:07.0". Any other form, or null, throws
        // IllegalArgumentException.
        this(name,value, Timestamp.valueOf(timestamp));
    }

    /**
     * Constructor
     * @param name Record Name
     * @param value Record Value
     * @param timestamp Timestamp when this record was set
     */
    public Configuration(String name, String value, Timestamp timestamp) {
        // Stores the arguments as given, with no null checks or trimming. Trimming happens only
        // when the record is written to a Parcel.
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * Constructor that accepts a configuration Cursor record
     * @param record database record
     */
    public Configuration(Cursor record){
        // Expects the columns in the order 0 = id, 1 = name, 2 = value, 3 = timestamp text in the
        // Timestamp.valueOf format. A timestamp column in any other format makes this constructor
        // throw.
        this(record.getString(1), record.getString(2), record.getString(3));
        // Assigned after the delegating call, because this(...) must be the first statement.
        this._id = record.getInt(0);
    }

    /**
     * Constructor that accepts a parcel
     */
    private Configuration(Parcel parcel){
        // Must read in exactly the order writeToParcel writes: int id, then name, value and
        // timestamp as strings. Reordering either side shifts every later field.
        this._id = parcel.readInt();
        this.name = parcel.readString();
        this.value = parcel.readString();
        // Parses the text written by Timestamp.toString. Nanoseconds survive the round trip, for
        // example "2021-03-04 05:06:07.123".
        this.timestamp = Timestamp.valueOf(parcel.readString());
    }

    /**
     * Get Timestamp for the record
     * @return Time when record was created/updated
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Set Timestamp for the record
     * @param timestamp Time when record was created/updated
     */
    public void setTimestamp(Timestamp timestamp) {
        // Changes only the time. The value is left as it is.
        this.timestamp = timestamp;
    }

    /**
     * The name of the record.
     * @return Record Name
     */
    public String getName() {
        return name;
    }

    /**
     * The name of the record.
     * @param name Record Name
     */
    public void setName(String name) {
        // Leaves the timestamp unchanged, unlike setValue.
        this.name = name;
    }

    public Integer getId() {return this._id;}

    /**
     * Passing null here makes a later writeToParcel fail when it unboxes the id.
     */
    public void setId(Integer id){this._id = id;}

    /**
     * The record value
     * @return Record Value
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the record value.
     *
     * This method will set the Timestamp for the record to the time when this called.
     *
     * @param value Record Value
     */
    public void setValue(String value) {
        // Assigns the value before refreshing the timestamp, so the timestamp marks this change.
        this.value = value;
        // Runs on every call, even when the new value equals the old one.
        this.setTimestamp(new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public int describeContents() {
        // Zero: the record carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes _id, so a null id throws here.
        dest.writeInt(this._id);
        // Name and value are trimmed on the way out. A parceled copy therefore differs from the
        // source when either had surrounding whitespace, and a null name or value throws here.
        dest.writeString(this.name.trim());
        dest.writeString(this.value.trim());
        // Timestamp.toString always yields the format the Parcel constructor reads back with
        // Timestamp.valueOf.
        dest.writeString(this.timestamp.toString());
    }
}
