/*
 * Holds an app's package name, display label and icon; toString gives the label, or "null" when it
 * is unset.
 */
package com.renvoro.enterprise.beans;

import android.graphics.drawable.Drawable;

public class AppInfo {
 
	public CharSequence packageName;
	public CharSequence label;
	public Drawable icon;
	
	@Override
	public String toString() {
		
		return label == null ? "null" : label.toString();
	}
}
