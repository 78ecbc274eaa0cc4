/*
 * An action record with an id, catalog id, type, status, start time and a map of named properties,
 * built from plain values or from one database cursor row. execute dispatches on the type: a
 * reboot becomes a REBOOT request handed to NotificationDirector, a resync runs a new
 * SyncProcessor, and an app invocation launches the package named in a property through the
 * PackageManager. equals compares only the type and the properties, ignoring id, catalog id,
 * status and start time.
 */
package com.renvoro.enterprise.beans;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.messaging.MdmServerMessage;
import com.renvoro.enterprise.messaging.NotificationDirector;
import com.renvoro.enterprise.messaging.SyncProcessor;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Action {
    /**
     * STATUS_ values describe progress and ACTION_TYPE_ values select the branch that execute
     * takes.
     */
    public static final int STATUS_NOT_RUN = 0;
    public static final int STATUS_DONE = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int ACTION_TYPE_REBOOT = 1;
    public static final int ACTION_TYPE_INVOKE_APP = 2;
    public static final int ACTION_TYPE_RESYNC = 3;

    private Integer id;
    private String catalogId;
    private Integer type;
    private Integer status;
    private Long startTime;
    /**
     * Keyed by property name; execute finds the package id of an app invocation by looking up its
     * name here.
     */
    private Map<String, ActionProperty> properties = new HashMap<String, ActionProperty>();

    private static Logger _logger = Logger.getLogger(Action.class);

    public Action(Integer id, String catalogId, Integer type, Integer status, Long startTime) {
	this.id = id;
	this.catalogId = catalogId;
	this.type = type;
	this.status = status;
	this.startTime = startTime;
    }

    /**
     * Reads columns 0 to 4 as id, catalogId, type, status and startTime, so the query must select
     * them in that order and the cursor must sit on a row.
     */
    public Action(Cursor cursor) {
	this(Integer.valueOf(cursor.getInt(0)), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
		cursor.getLong(4));
    }

    public Integer getId() {
	return id;
    }

    public void setId(Integer id) {
	this.id = id;
    }

    public String getCatalogId() {
	return catalogId;
    }

    public void setCatalogId(String catalogId) {
	this.catalogId = catalogId;
    }

    public Integer getType() {
	return type;
    }

    public void setType(Integer type) {
	this.type = type;
    }

    public Integer getStatus() {
	return status;
    }

    public void setStatus(Integer status) {
	this.status = status;
    }

    public Long getStartTime() {
	return startTime;
    }

    public void setStartTime(Long startTime) {
	this.startTime = startTime;
    }

    /**
     * If setProperties stored null, a fresh empty map is created here, so this getter never
     * returns null.
     */
    public Map<String, ActionProperty> getProperties() {
	if (properties == null) {
	    properties = new HashMap<String, ActionProperty>();
	}

	return properties;
    }

    public void setProperties(Map<String, ActionProperty> properties) {
	this.properties = properties;
    }

    @Override
    public boolean equals(Object o) {
	// The argument is cast without a type check, so it must be an Action or null; null falls
	// through to false.
	Action that = (Action) o;
	if (that != null && this.type == that.type) {

	    if (this.properties.size() == that.properties.size()) {
		// Two actions of the same type with no properties are equal.
		if (this.properties.size() == 0 && that.properties.size() == 0)
		    return true;
		for (String key : this.properties.keySet()) {
		    // A key present here but absent from the other map gives null from get, and
		    // ActionProperty.equals(null) returns false, so the actions differ.
		    if (!this.properties.get(key).equals(that.properties.get(key)))
			return false;
		}
		return true;
	    }
	}

	return false;
    }
    
    public void execute() {
        // type is unboxed, so a null type throws NullPointerException; unknown types fall through
        // and do nothing.
        switch(type) {
            case ACTION_TYPE_REBOOT:
            {
                // The REBOOT command's processor does the reboot.
                MdmServerMessage reboot = new MdmServerMessage();
                reboot.messageTime = System.currentTimeMillis();
                reboot.messageType = NotificationDirector.Requests.REBOOT;
                reboot.messageSender = "Action";
                NotificationDirector.handleRequest(reboot);
            }
            return;
            case ACTION_TYPE_RESYNC:
            {
                SyncProcessor sync = new SyncProcessor();
                // Passes no message; the resync runs on the processor's own terms.
                sync.processMessage(null);
            }
            return;
            case ACTION_TYPE_INVOKE_APP:
                ActionProperty appProperty = properties.get(Configuration.NAME_POLICY_AFE_APP_PACKAGE_ID);
                // An absent property or an empty value logs an error and launches nothing.
                if (appProperty == null || Utilities.isNullOrEmpty(appProperty.getValue())) {
                    _logger.error("Failed to launch app -- missing package ID");
                    return;
                }

                String packageID = appProperty.getValue();
                PackageManager pm = RenvoroAgent.getAppContext().getPackageManager();
                if (pm == null) {
                    _logger.error(String.format(Locale.US, "Failed to invoke app: %s -- unable to get the PackageManager", packageID));
                    return;
                }

                // A value such as "app: com.example.x" becomes "com.example.x"; the trim applies
                // only when the prefix is present.
                if (packageID.startsWith("app:")) {
                    packageID = packageID.substring("app:".length()).trim();
                }

                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, which leads to the error branch.
                Intent launchIntent = pm.getLaunchIntentForPackage(packageID);

                if (launchIntent != null) {
                    _logger.info(String.format(Locale.US, "Invoking app: %s", packageID));
                    RenvoroAgent.getAppContext().startActivity(launchIntent);
                } else {
                    _logger.error(String.format(Locale.US, "Failed to invoke app: %s -- unable to get launch intent", packageID));
                }
                return;
        }
    }
}
