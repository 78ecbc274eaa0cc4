/*
 * Holds a set of provisioning settings (a name, Wi-Fi network details, an auto-enroll flag, an
 * address, enrollment credentials and a host URL) and carries them between Android components as a
 * Parcelable. Every field starts as an empty string or false, so constructors that set only some
 * fields leave the rest at those defaults rather than null. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.renvoro.enterprise.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProvisioningConfiguration implements Parcelable {
    /**
     * These defaults remain for any field a constructor does not set; for example, the
     * three-argument constructor leaves autoEnroll false and hostUrl as "".
     */
    private String name = "";
    private String wifiSSID = "";
    private boolean wifiIsHidden = false;
    private String wifiPassword = "";
    private boolean autoEnroll = false;
    private String sdsAddress = "";
    private String enrollmentId = "";
    private String enrollmentPassword = "";
    private String hostUrl = "";

    public ProvisioningConfiguration(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing the order on only
     * one side would shift every later field. Booleans come back from single bytes, and any
     * nonzero byte counts as true.
     */
    protected ProvisioningConfiguration(Parcel in) {
        name = in.readString();
        wifiSSID = in.readString();
        wifiIsHidden = in.readByte() != 0;
        wifiPassword = in.readString();
        autoEnroll = in.readByte() != 0;
        sdsAddress = in.readString();
        enrollmentId = in.readString();
        enrollmentPassword = in.readString();
        hostUrl = in.readString();
    }

    /**
     * Sets only the name, SSID and password, so the network counts as not hidden and the
     * enrollment fields stay empty.
     */
    public ProvisioningConfiguration(String name, String wifiSSID, String wifiPassword) {
        this.name = name;
        this.wifiSSID = wifiSSID;
        this.wifiPassword = wifiPassword;
    }

    /**
     * Passing null for any string replaces its empty default with null, and Parcel writes and
     * reads that null back unchanged.
     */
    public ProvisioningConfiguration(String name, String wifiSSID, boolean wifiIsHidden, String wifiPassword,
                                     boolean autoEnroll, String sdsAddress, String enrollmentId, String enrollmentPassword,
                                     String hostUrl) {
        this.name = name;
        this.wifiSSID = wifiSSID;
        this.wifiIsHidden = wifiIsHidden;
        this.wifiPassword = wifiPassword;
        this.autoEnroll = autoEnroll;
        this.sdsAddress = sdsAddress;
        this.enrollmentId = enrollmentId;
        this.enrollmentPassword = enrollmentPassword;
        this.hostUrl = hostUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public boolean isWifiIsHidden() {
        return wifiIsHidden;
    }

    public void setWifiIsHidden(boolean wifiIsHidden) {
        this.wifiIsHidden = wifiIsHidden;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public boolean isAutoEnroll() {
        return autoEnroll;
    }

    public void setAutoEnroll(boolean autoEnroll) {
        this.autoEnroll = autoEnroll;
    }

    public String getSdsAddress() {
        return sdsAddress;
    }

    public void setSdsAddress(String sdsAddress) {
        this.sdsAddress = sdsAddress;
    }

    public String getEnrollmentId() {
        return enrollmentId;
    }

    public void setEnrollmentId(String enrollmentId) {
        this.enrollmentId = enrollmentId;
    }

    public String getEnrollmentPassword() {
        return enrollmentPassword;
    }

    public void setEnrollmentPassword(String enrollmentPassword) {
        this.enrollmentPassword = enrollmentPassword;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(wifiSSID);
        // A Parcel has no single boolean write here, so each flag is stored as a byte of 1 or 0
        // and decoded with != 0.
        dest.writeByte((byte) (wifiIsHidden ? 1 : 0));
        dest.writeString(wifiPassword);
        dest.writeByte((byte) (autoEnroll ? 1 : 0));
        dest.writeString(sdsAddress);
        dest.writeString(enrollmentId);
        dest.writeString(enrollmentPassword);
        dest.writeString(hostUrl);
    }

    /**
     * Lets the platform recreate single instances and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<ProvisioningConfiguration> CREATOR = new Creator<ProvisioningConfiguration>() {
        @Override
        public ProvisioningConfiguration createFromParcel(Parcel in) {
            return new ProvisioningConfiguration(in);
        }

        @Override
        public ProvisioningConfiguration[] newArray(int size) {
            return new ProvisioningConfiguration[size];
        }
    };
}
