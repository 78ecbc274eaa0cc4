/*
 * Describes an installed app: package, label, version name and code, size, and an icon that is
 * transient and so left out of serialization.
 */
package com.renvoro.enterprise.beans;

import android.graphics.drawable.Drawable;

import com.renvoro.enterprise.utils.Utilities;

public class Software {

    public String packageName;

    public String appName;

    public transient Drawable icon;

    public String version;

    /**
     * Starts at 0 and is not set by either constructor.
     */
    public long size = 0;

    public int versionCode;

    public Software() {

    }

    public Software(String packageName, String appName, String version, int versionCode) {
        this.packageName = packageName;
        this.appName = appName;
        this.version = version;
        this.versionCode = versionCode;
    }

    /**
     * Matches on package name, app name and version through Utilities.compareStrings, plus size.
     * versionCode and icon do not count, so two builds with the same version name but different
     * codes compare equal.
     */
    public boolean equals(Software other) {
        if (Utilities.compareStrings(packageName, other.packageName) != 0) {
            return false;
        }

        if (Utilities.compareStrings(appName, other.appName) != 0) {
            return false;
        }

        if (Utilities.compareStrings(version, other.version) != 0) {
            return false;
        }

        if (size != other.size) {
            return false;
        }

        return true;
    }

}
