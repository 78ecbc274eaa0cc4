/*
 * One property of an enforced policy: its value and the status code from applying it. It can be
 * loaded from a database row.
 */
package com.renvoro.enterprise.beans;

import android.database.Cursor;

import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

public class EnforcedPolicyProperty {

	public Integer mId;
	public Integer mPolicyId;
	public String mName;
	public String mValue;
	public Integer mStatus;

	private static Logger mLogger = Logger.getLogger(EnforcedPolicyProperty.class);

	public EnforcedPolicyProperty(Integer id, Integer policyId, String name, String value, Integer status) {
		mId = id;
		mPolicyId = policyId;
		mName = name;
		mValue = value;
		mStatus = status;
	}

	/**
	 * Columns by position: 0 id, 1 name, 2 value, 3 policy id, 4 status.
	 */
	public EnforcedPolicyProperty(Cursor cursor) {
		this(cursor.getInt(0), cursor.getInt(3), cursor.getString(1),
				cursor.getString(2), cursor.getInt(4));
	}

	/**
	 * Compares name, value and status; the row and policy ids are not part of the match.
	 */
	public boolean equals(EnforcedPolicyProperty otherProperty) {
		if (otherProperty == null) {
			return false;
		}

		if (!Utilities.nullSafeEquals(mName, otherProperty.mName)) {
			return false;
		}

		if (!Utilities.nullSafeEquals(mValue, otherProperty.mValue)) {
			return false;
		}

		if (!Utilities.nullSafeEquals(mStatus, otherProperty.mStatus)) {
			return false;
		}
		return true;
	}

	/**
	 * Null or empty gives false; otherwise Boolean.parseBoolean yields true only for "true" in any
	 * letter case, so "yes" or "1" give false.
	 */
	public boolean getBooleanValue() {
		if(Utilities.isNullOrEmpty(mValue)) {
			return false;
		}

		try{
			return Boolean.parseBoolean(mValue);
		}  catch (Exception ex) {
			mLogger.error(String.format("Unexpected non-boolean value for %s:%s", mName, mValue));
			return false;
		}
	}
	
}
