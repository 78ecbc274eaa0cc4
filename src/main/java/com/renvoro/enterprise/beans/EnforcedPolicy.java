/*
 * A policy as applied on the device: header fields (id, guid, name, description, revision,
 * timestamp) plus a map from property name to EnforcedPolicyProperty, each with its own status
 * code. It can be built from values, from a database row or from a Parcel, but writes only the
 * header fields to a Parcel, so properties do not cross that boundary. Callers record outcomes per
 * property through addOrUpdate and revertSuccess. They read typed values through the
 * getProperty*Value helpers, which fall back to a default when a property is absent.
 */
package com.renvoro.enterprise.beans;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvoro.enterprise.utils.Utilities;

import java.sql.Timestamp;
import java.util.HashMap;

public class EnforcedPolicy implements IPolicy {

	/**
	 * Per-property status codes kept in EnforcedPolicyProperty.mStatus; revertSuccess acts only on
	 * STATUS_SUCCESS.
	 */
	public static final Integer STATUS_SUCCESS = 0;
	public static final Integer STATUS_FAILED_GENERAL = 1;
	public static final Integer STATUS_FAILED_UNMANAGED = 2;
	public static final Integer STATUS_FAILED_API = 4;
	public static final Integer STATUS_FAILED_API_SAVE = 5;
	public static final Integer STATUS_FAILED_OS_SUPPORT = 6;
	public static final Integer STATUS_FAILED_LEGACY_API = 7;
	public static final Integer STATUS_FAILED_INVALID_VALUE = 9;
	public static final Integer STATUS_PENDING_DOWNLOAD = 97;

	private Integer mId;
	private Integer mRevision;
	private String mName;
	private String mDescription;
	private String mGuid;
	private Timestamp mTimestamp;

	private HashMap<String, EnforcedPolicyProperty> mProperties;

	/**
	 * The string goes through Timestamp.valueOf, which throws IllegalArgumentException unless it
	 * is in yyyy-mm-dd hh:mm:ss[.f...] form.
	 */
	public EnforcedPolicy(Integer id, String guid, String name,
	                      String description, Integer revision, String timestamp) {
		this(id, guid, name, description, revision, Timestamp.valueOf(timestamp));
	}

	public EnforcedPolicy(Integer id, String guid, String name,
	                      String description, Integer revision, Timestamp timestamp) {
		// Runs the no-argument constructor first so the property map exists before the fields are
		// set.
		this();
		mId = id;
		mGuid = guid;
		mName = name;
		mDescription = description;
		mRevision = revision;
		mTimestamp = timestamp;
	}

	public EnforcedPolicy() {
		// Every constructor reaches this one, so the map starts empty and non-null.
		mProperties = new HashMap<>(10);
	}

	/**
	 * Column order: 0 id, 1 name, 2 description, 3 revision, 4 guid, 5 timestamp text.
	 */
	public EnforcedPolicy(Cursor cursor) {
		this(cursor.getInt(0), cursor.getString(4), cursor.getString(1),
				cursor.getString(2), cursor.getInt(3), cursor.getString(5));
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the property map comes back
	 * empty because it is never written.
	 */
	private EnforcedPolicy(Parcel in) {
		this();
		mId = in.readInt();
		mName = in.readString();
		mDescription = in.readString();
		mRevision = in.readInt();
		mGuid = in.readString();
		mTimestamp = Timestamp.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		// Name, description and guid are trimmed on write, so a parcelled copy can differ from the
		// source by surrounding whitespace.
		dest.writeString(mName.trim());
		dest.writeString(mDescription.trim());
		dest.writeInt(mRevision);
		dest.writeString(mGuid.trim());
		// Timestamp.toString produces the format Timestamp.valueOf parses, so the value
		// round-trips through the Parcel.
		dest.writeString(mTimestamp.toString());
	}

	public static final Parcelable.Creator<EnforcedPolicy> CREATOR = new Parcelable.Creator<EnforcedPolicy>() {
		public EnforcedPolicy createFromParcel(Parcel in) {
			return new EnforcedPolicy(in);
		}

		public EnforcedPolicy[] newArray(int size) {
			return new EnforcedPolicy[size];
		}
	};

	public Integer getId() {
		return mId;
	}

	public void setId(Integer value) {
		mId = value;
	}

	public Integer getRevision() {
		return mRevision;
	}

	public void setRevision(Integer value) {
		mRevision = value;
	}

	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String value) {
		mGuid = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String value) {
		mDescription = value;
	}

	public Timestamp getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(Timestamp value) {
		mTimestamp = value;
	}

	/**
	 * Returns the live map, so changes the caller makes to it alter this policy.
	 */
	public HashMap<String, EnforcedPolicyProperty> getProperties() {
		return mProperties;
	}

	public void setProperties(HashMap<String, EnforcedPolicyProperty> value) {
		mProperties = value;
	}

	public EnforcedPolicyProperty getProperty(String name)
	{
		if (Utilities.isNullOrEmpty(name) || getProperties() == null || getProperties().isEmpty()) {
			return null;
		}	
		return getProperties().get(name);
	}

	/**
	 * Inserts a new property and returns true, or updates an existing one's value, status and
	 * policy id in place and returns whether the value changed. For example, an existing value "5"
	 * updated to "5" with a new status returns false, even though the status was replaced.
	 */
	public boolean addOrUpdate(String name, String value, Integer status) {
		EnforcedPolicyProperty property = getProperties().get(name);
		boolean changed = true;
		
		if (property == null) {
			property = new EnforcedPolicyProperty(null, getId(), name, value, status);
			getProperties().put(name,property);
		} else {
			changed = !Utilities.nullSafeEquals(value, property.mValue);
			property.mPolicyId = getId();
			property.mValue = value;
			property.mStatus = status;
		}

		return changed;
	}

	/**
	 * Sets the status to statusValue only when the property currently holds STATUS_SUCCESS;
	 * missing properties and other statuses are left alone.
	 */
	public void revertSuccess(String propertyName, Integer statusValue) {
		EnforcedPolicyProperty property = getProperties().get(propertyName);
		if (property != null && Utilities.nullSafeEquals(property.mStatus, EnforcedPolicy.STATUS_SUCCESS)) {
			property.mStatus = statusValue;
		}
	}

	/**
	 * Returns defaultValue when the property is absent; otherwise Utilities.tryParseInt decides,
	 * given the same default.
	 */
	public int getPropertyIntValue(String name, int defaultValue)
	{
		int result = defaultValue;
		EnforcedPolicyProperty property = this.getProperty(name);
		if (property != null) {
			result = Utilities.tryParseInt(property.mValue, defaultValue);
		}
		return result;
	}

	public boolean getPropertyBoolValue(String name, boolean defaultValue)
	{
		boolean result = defaultValue;
		EnforcedPolicyProperty property = this.getProperty(name);
		if (property != null) {
			result = Utilities.tryParseBoolean(property.mValue, defaultValue);
		}
		return result;
	}

	/**
	 * Unlike the int and boolean variants, a present property with a null value returns null, not
	 * defaultValue.
	 */
	public String getPropertyValue(String name, String defaultValue)
	{
		String result = defaultValue;
		EnforcedPolicyProperty property = this.getProperty(name);
		if (property != null) {
			result = property.mValue;
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
