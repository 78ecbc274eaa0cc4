/*
 * Holds one name/value setting of an assigned policy, with an optional row id and policy id. It
 * can be built from plain values, from a server policy property, or from a database row. Equality
 * and lookup use only the name and value, so properties read from different rows still match.
 */
package com.renvoro.enterprise.beans;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.renvoro.enterprise.utils.Utilities;

import java.util.List;

public class AssignedPolicyProperty{

    public Integer mId;

    public Integer mPolicyId;

    @SerializedName("name")
    public String mName;

    @SerializedName("value")
    public String mValue;

    public AssignedPolicyProperty(String name, String value)
    {
        this(null, null, name, value);
    }


    public AssignedPolicyProperty(Integer id, Integer policyId, String name, String value)
    {
        mId = id;
        mPolicyId = policyId;
        mName = name;
        mValue = value;
    }


    /**
     * A null source property gives an instance whose name and value are both null, rather than
     * throwing.
     */
    public AssignedPolicyProperty(AvalanchePolicies.Property property)
    {
        this(property == null ? null : property.name, property == null ? null : property.value);
    }


    /**
     * Reads columns by position: 0 id, 1 name, 2 value, 3 policy id, so the query must select them
     * in that order.
     */
    public AssignedPolicyProperty(Cursor cursor)
    {
        this(cursor.getInt(0), cursor.getInt(3), cursor.getString(1), cursor.getString(2));
    }


    /**
     * Compares only name and value; the row and policy ids are ignored.
     */
    public boolean equals(AssignedPolicyProperty otherProperty)
    {
        if (otherProperty == null) {
            return false;
        }

        if (!Utilities.nullSafeEquals(mName, otherProperty.mName)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(mValue, otherProperty.mValue)) {
            return false;
        }
        return true;
    }


    /**
     * Returns the first entry whose name matches, or null when the list is null or empty, the name
     * is null or empty, or nothing matches.
     */
    public static AssignedPolicyProperty findInList(List<AssignedPolicyProperty> properties, String propertyName)
    {
        if (properties == null || properties.isEmpty() || Utilities.isNullOrEmpty(propertyName)) {
            return null;
        }

        for (AssignedPolicyProperty property : properties) {
            if (Utilities.nullSafeEquals(property.mName, propertyName)) {
                return property;
            }
        }
        return null;
    }

}
