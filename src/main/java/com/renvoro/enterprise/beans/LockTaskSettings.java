/*
 * Kiosk package, packages allowed in lock task mode, and a system info flag.
 */
package com.renvoro.enterprise.beans;

public class LockTaskSettings {

	public String kioskPackage;

	public String[] lockTaskPackages;

	public boolean allowSystemInfo;
}
