/*
 * One named string value belonging to an action, linked to it by actionId and built from plain
 * values or from one cursor row. equals compares only name and value, so two properties with
 * different id or actionId can be equal. findInList searches a list by name, and KEY_DELAY_TIME is
 * one such name.
 */
package com.renvoro.enterprise.beans;

import android.database.Cursor;

import com.renvoro.enterprise.utils.Utilities;

import java.util.List;

public class ActionProperty {
    private Integer id;
    private String name;
    private String value;
    private Integer actionId;

    public static final String KEY_DELAY_TIME = "sd.profile.action.resync.delay.time";
 
    public ActionProperty(Integer id, String name, String value, Integer actionId) {
	this.id = id;
	this.name = name;
	this.value = value;
	this.actionId = actionId;
    }

    /**
     * Reads columns 0 to 3 as id, name, value and actionId, in that order.
     */
    public ActionProperty(Cursor cursor) {
	this(Integer.valueOf(cursor.getInt(0)), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
    }

    public Integer getId() {
	return id;
    }

    public void setId(Integer id) {
	this.id = id;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getValue() {
	return value;
    }

    public void setValue(String value) {
	this.value = value;
    }

    @Override
    public boolean equals(Object o) {
	// The cast comes before the null check: null passes the cast and yields false, while an
	// argument of another type throws ClassCastException.
	ActionProperty that = (ActionProperty) o;
	if (o != null && Utilities.nullSafeEquals(this.name, that.name) && Utilities.nullSafeEquals(this.value, that.value)){
	    return true;
	}
	return false;
    }

    public Integer getActionId() {
	return actionId;
    }

    public void setActionId(Integer actionId) {
	this.actionId = actionId;
    }

    public static ActionProperty findInList(List<ActionProperty> properties, String name) {
	
	// A null or empty list, or a null or empty name, returns null without searching.
	if(properties == null || properties.isEmpty()|| Utilities.isNullOrEmpty(name)) {
	    return null;
	}
	
	// Linear scan; with duplicate names the first match in list order is returned.
	for(ActionProperty ap : properties) {
	    if(Utilities.nullSafeEquals(ap.getName(),name)){
		return ap;
	    }
	}
	
	return null;
    }
}
