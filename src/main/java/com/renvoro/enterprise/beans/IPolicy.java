/*
 * Common read-only view of a policy, parcelable so it can be passed between Android components. It
 * also holds shared constants: policy property keys, policy type names, the Enabled property name
 * and integer task result codes.
 */
package com.renvoro.enterprise.beans;

import android.os.Parcelable;

import java.sql.Timestamp;

public interface IPolicy extends Parcelable {

	String KEY_TASK_IDS = "policy.taskIdList";
	String KEY_DEVICE_MODE_DISCRIMINATOR = "policy.devicemode.discriminator";

	String WEBFS_TOKEN = "policy.webfs.accesstoken";

	String TYPE_LEGACY_SOFTWARE = "Software";
	String TYPE_LEGACY_PASSCODE = "Passcode Policy";
	String TYPE_EMAIL_FOR_WORK = "Email For Work";
	String TYPE_SYSTEM_UPDATE = "Android System Update";

	String TYPE_APP_RESTRICTIONS = "AE Restrictions";
	String TYPE_CUSTOMIZATION = "AE Customization";
	String TYPE_PASSCODE = "AE Passcodes";
	String TYPE_FILE = "AE File";
	String TYPE_SOFTWARE = "AE Software";
	String TYPE_CLIENT_BEHAVIOR = "AE Client Behavior";
	String TYPE_WIFI = "AE WiFi";
	String TYPE_CERTIFICATE = "Android Certificate";

	String NAME_ENABLED = "Enabled";

	/**
	 * Task result codes, separate from the per-property status codes in EnforcedPolicy.
	 */
	Integer TASK_STATUS_SUCCESS = 2;
	Integer TASK_STATUS_FAILED = 3;

	Integer getId();
	Integer getRevision();
	String getGuid();
	String getName();
	String getDescription();
	Timestamp getTimestamp();
}
