package com.renvoro.enterprise.beans;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvoro.enterprise.utils.Utilities;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

/**
 * Policy with a list of named properties. It can be built from either policy payload type, a
 * database row or a Parcel, and is compared by name, description and property values.
 */
public class AssignedPolicy implements IPolicy {

    @SerializedName("id")
    private Integer mId;
    @SerializedName("immutableId")
    private String mGuid;
    @SerializedName("name")
    private String mName;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("revision")
    private Integer mRevision;
    @SerializedName("priority")
    private Integer mPriority;
    @SerializedName("properties")
    private ArrayList<AssignedPolicyProperty> mProperties;
    private Timestamp mTimestamp;

    public AssignedPolicy() {
        // Every constructor leaves the list non-null, but setProperties can store null, so readers
        // check for it.
        mProperties = new ArrayList<>(10);
    }

    /**
     * Initializes a new instance of Policy class.
     * 
     * @param id
     * @param guid
     * @param name
     * @param description
     * @param revision
     * @param priority
     * @param timestamp
     *            as string
     */
    public AssignedPolicy(Integer id, String guid, String name, String description, Integer revision, Integer priority, String timestamp) {
        // The string must be in JDBC timestamp format, e.g. "2020-01-31 13:45:00.0". Any other
        // string, including null, throws IllegalArgumentException.
        this(id, guid, name, description, revision, priority, Timestamp.valueOf(timestamp));
    }

    /**
     * Initializes a new instance of Policy class.
     * 
     * @param id
     * @param guid
     * @param name
     * @param description
     * @param revision
     * @param priority
     * @param timestamp
     */
    public AssignedPolicy(Integer id, String guid, String name, String description, Integer revision, Integer priority, Timestamp timestamp) {
        this();
        mId = id;
        mGuid = guid;
        mName = name;
        mDescription = description;
        mRevision = revision;
        mPriority = priority;
        mTimestamp = timestamp;
    }

    /**
     * Initializes a new instance of Policy class.
     * 
     * @param policy
     */
    public AssignedPolicy(AvalanchePolicies.Policy policy) {
        // A null policy leaves every field null except this empty list.
        mProperties = new ArrayList<AssignedPolicyProperty>();
        if (policy != null) {
            mId = policy.id;
            mGuid = policy.immutableId;
            mName = policy.name;
            mDescription = policy.description;
            mRevision = policy.revision;
            mPriority = policy.priority;
            // The timestamp is the construction time, not a value from the payload.
            mTimestamp = new Timestamp(System.currentTimeMillis());
            if (policy.properties != null) {
                for (AvalanchePolicies.Property property : policy.properties) {
                    AssignedPolicyProperty p = new AssignedPolicyProperty(property);
                    mProperties.add(p);
                }
            }
        }
    }

    /**
     * Initializes a new instance of Policy class.
     * 
     * @param policy
     */
    public AssignedPolicy(AtlasPolicies.Policy policy) {
        mProperties = new ArrayList<>();
        if (policy != null) {
            // This source gives no id, so mId stays null and priority is fixed at 0. Property
            // order follows the map's iteration order.
            this.mGuid = policy.guid;
            this.mName = policy.name;
            this.mDescription = policy.description;
            this.mRevision = policy.revision;
            this.mPriority = 0;
            this.mTimestamp = new Timestamp(System.currentTimeMillis());

            if (policy.properties != null) {
                for (Map.Entry<String, String> entry : policy.properties.entrySet()) {
                    AssignedPolicyProperty prop = new AssignedPolicyProperty(entry.getKey(), entry.getValue());
                    mProperties.add(prop);
                }
            }
        }
    }

    /**
     * Initializes a new instance of Policy class.
     * 
     * @param cursor
     */
    public AssignedPolicy(Cursor cursor) {
        // Column mapping: 0 id, 1 name, 2 description, 3 revision, 4 guid, 5 priority, 6 timestamp
        // string.
        this(Integer.valueOf(cursor.getInt(0)),
                cursor.getString(4),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getInt(5),
                cursor.getString(6));
    }

    /**
     * Initializes a new instance of Policy class. Used by Parcelable
     * 
     * @param in
     */
    private AssignedPolicy(Parcel in) {
        this();
        // Reads must mirror writeToParcel exactly: id, name, description, revision, guid,
        // priority, timestamp. Properties are not in the parcel, so a restored policy has an empty
        // list.
        mId = (Integer) in.readValue(Integer.class.getClassLoader());
        mName = in.readString();
        mDescription = in.readString();
        mRevision = in.readInt();
        mGuid = in.readString();
        mPriority = in.readInt();
        mTimestamp = Timestamp.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id may be null, as in a policy built from AtlasPolicies. Every other field must be
        // set: a null revision or priority throws on unboxing, and a null name, description or
        // guid throws at trim.
        dest.writeValue(mId);
        dest.writeString(mName.trim());
        dest.writeString(mDescription.trim());
        dest.writeInt(mRevision);
        dest.writeString(mGuid.trim());
        dest.writeInt(mPriority);
        // toString produces the JDBC format that Timestamp.valueOf reads back.
        dest.writeString(mTimestamp.toString());
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof AssignedPolicy) {
            AssignedPolicy thatPolicy = (AssignedPolicy) that;
            if (!this.mName.equals(thatPolicy.getName()) || !this.mDescription.equals(thatPolicy.getDescription()) || this.getPropertyCount() != thatPolicy.getPropertyCount()) {
                return false;
            }

            for (AssignedPolicyProperty thisProp : this.mProperties) {
                String val = thisProp.mValue;
                AssignedPolicyProperty thatProp = thatPolicy.getProperty(thisProp.mName);
                if (thatProp == null || !Utilities.nullSafeEquals(val, thatProp.mValue)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the Enabled property of the policy. If there is no such property,
     * then the policy is considered always enabled.
     * @return true if the policy is enabled
     */
    public boolean isEnabled() {
        AssignedPolicyProperty enabledProp = getProperty(NAME_ENABLED);
        if (enabledProp == null) {
            return true;
        }

        // Only "false" in any case or "0" disables the policy; any other value, even empty, counts
        // as enabled. A null value throws NullPointerException.
        return !enabledProp.mValue.equalsIgnoreCase("false") && !enabledProp.mValue.equals("0");
    }

    /**
     * Returns whether the policy description is one of the unary policy types.
     * @param policy
     * @return true or false
     */
    public final static boolean isUnaryPolicy(AssignedPolicy policy) {
        boolean value = false;
        if (policy != null && policy.getDescription() != null && !policy.getDescription().isEmpty()) {
            // Exact, case-sensitive match on the description.
            value = policy.getDescription().equals(TYPE_PASSCODE) ||
                    policy.getDescription().equals(TYPE_LEGACY_PASSCODE) ||
                    policy.getDescription().equals(TYPE_CLIENT_BEHAVIOR) ||
                    policy.getDescription().equals(TYPE_APP_RESTRICTIONS) ||
                    policy.getDescription().equals(TYPE_CUSTOMIZATION) ||
                    policy.getDescription().equals(TYPE_EMAIL_FOR_WORK);
        }

        return value;
    }

    /**
     * Returns the policy ID
     * 
     * @return policy ID
     */
    public Integer getId() {
        return mId;
    }

    /**
     * Sets the policy ID
     * 
     * @param mId
     */
    public void setId(Integer mId) {
        this.mId = mId;
    }

    /**
     * Returns the policy revision
     * 
     * @return revision (int)
     */
    public Integer getRevision() {
        return mRevision;
    }

    /**
     * Sets the policy revision
     * 
     * @param revision
     */
    public void setRevision(Integer revision) {
        this.mRevision = revision;
    }

    /**
     * Returns the policy priority
     * 
     * @return priority (int)
     */
    public Integer getPriority() {
        return mPriority;
    }

    /**
     * Sets the policy priority
     * 
     * @param priority
     */
    public void setPriority(Integer priority) {
        this.mPriority = priority;
    }

    /**
     * Returns the policy GUID
     * 
     * @return policy GUID (string)
     */
    public String getGuid() {
        return mGuid;
    }

    /**
     * Sets the policy GUID
     * 
     * @param guid
     */
    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    /**
     * Returns the policy name (string)
     * 
     * @return policy name (string)
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the policy name
     * 
     * @param name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Returns the policy description (string)
     * 
     * @return policy description (string)
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the policy description
     * 
     * @param description
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Returns the PolicyProperty object with the provided name. If not found,
     * it returns 'null'.
     * 
     * @param propertyName
     * @return the matching property or null
     */
    public AssignedPolicyProperty getProperty(String propertyName) {
        if (Utilities.isNullOrEmpty(propertyName)) {
            return null;
        }
        if (mProperties != null && !mProperties.isEmpty()) {
            for (AssignedPolicyProperty p : mProperties) {
                // The first property with the name wins when names repeat.
                if (propertyName.equals(p.mName)) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Returns the number of properties for this policy (int)
     * 
     * @return properties count (int)
     */
    public int getPropertyCount() {
        // A null list counts as zero properties.
        return (mProperties != null) && !mProperties.isEmpty() ? mProperties.size() : 0;
    }

    /**
     * Returns the list of policy properties.
     * @return policy properties
     */
    public ArrayList<AssignedPolicyProperty> getProperties() {
        return mProperties;
    }

    /**
     * Sets the policy properties
     * 
     * @param properties
     */
    public void setProperties(ArrayList<AssignedPolicyProperty> properties) {
        this.mProperties = properties;
    }

    /**
     * Returns the policy timestamp
     * 
     * @return timestamp {@link Timestamp}
     */
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    /**
     * Sets the policy timestamp
     * 
     * @param timestamp
     */
    public void setTimestamp(Timestamp timestamp) {
        this.mTimestamp = timestamp;
    }

    /**
     * Returns the value of the policy property (int), if found. If not found,
     * returns the <b> defaultValue</b> parameter.
     * 
     * @param propertyName
     * @param defaultValue
     * @return property value as integer
     */
    public int getPropertyIntValue(String propertyName, int defaultValue) {
        int intValue = defaultValue;
        AssignedPolicyProperty prop = getProperty(propertyName);
        if (prop != null) {
            intValue = Utilities.tryParseInt(prop.mValue, defaultValue);
        }

        return intValue;
    }

    /**
     * Returns the value of the policy property (long), if found. If not found,
     * returns the <b> defaultValue</b> parameter.
     *
     * @param propertyName
     * @param defaultValue
     * @return property value as long
     */
    public long getPropertyLongValue(String propertyName, long defaultValue) {
        long longValue = defaultValue;
        AssignedPolicyProperty prop = getProperty(propertyName);
        if (prop != null) {
            longValue = Utilities.tryParseLong(prop.mValue, defaultValue);
        }

        return longValue;
    }

    /**
     * Returns the value of the policy property (boolean), if found. If not
     * found, returns the <b> defaultValue</b> parameter.
     * 
     * @param propertyName
     * @param defaultValue
     * @return property value as bool
     */
    public boolean getPropertyBoolValue(String propertyName, boolean defaultValue) {
        boolean boolValue = defaultValue;
        AssignedPolicyProperty prop = getProperty(propertyName);

        if (prop != null) {
            boolValue = Utilities.tryParseBoolean(prop.mValue, defaultValue);
        }

        return boolValue;
    }

    /**
     * Returns the value of the policy property (string), if found. If not
     * found, returns the <b> defaultValue</b> parameter.
     * 
     * @param propertyName
     * @param defaultValue
     * @return property value as string
     */
    public String getPropertyValue(String propertyName, String defaultValue) {
        String strValue = defaultValue;
        AssignedPolicyProperty prop = getProperty(propertyName);
        if (prop != null) {
            // An existing property returns its stored value even if null or empty; the default
            // applies only when the property is absent.
            strValue = prop.mValue;
        }

        return strValue;
    }

    /**
     * Defines the Parcelable creator
     */
    public static final Parcelable.Creator<AssignedPolicy> CREATOR = new Parcelable.Creator<AssignedPolicy>() {
        public AssignedPolicy createFromParcel(Parcel in) {
            return new AssignedPolicy(in);
        }

        public AssignedPolicy[] newArray(int size) {
            return new AssignedPolicy[size];
        }
    };

}
