/*
 * Wipes the app's local state. It clears enrollment data and removes policies first, then deletes
 * files in the internal cache, external cache, databases, shared preferences and files
 * directories, and can end the process. The lazily created singleton holds no state, and every
 * directory cleanup goes through deleteFilesByDirectory.
 */
package com.renvoro.enterprise.utils;

import android.content.Context;
import android.os.Environment;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;

import java.io.File;
import java.util.Objects;

public class ApplicationDataManager {

    private static final String DATABASE = "/databases";
    private static final String SHARED_PREFS = "/shared_prefs";
    private static final Logger mLogger = Logger.getLogger(ApplicationDataManager.class);
    private static ApplicationDataManager _instance = null;

    /**
     * Created on first call; the instance has no fields of its own.
     */
    public static ApplicationDataManager getInstance() {
        if (_instance == null) {
            _instance = new ApplicationDataManager();
        }
        return _instance;
    }

    /**
     * Deletes only direct children and ignores the result of each delete. A non-empty subdirectory
     * is not removed, so nested contents remain.
     */
    private void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            // listFiles returns null when listing fails; in that case nothing is deleted.
            if (directory.listFiles() != null)
                for (File item : Objects.requireNonNull(directory.listFiles()))
                    item.delete();
        }
    }

    private void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    private void cleanDatabases(Context context) {
        deleteFilesByDirectory(new File(context.getDataDir(), DATABASE));
    }

    private void cleanSharedPreference(Context context) {
        deleteFilesByDirectory(new File(context.getDataDir(), SHARED_PREFS));
    }

    private void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }

    private void cleanExternalCache(Context context) {
        // The external cache is cleared only while external storage is mounted; otherwise it is
        // skipped.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    /**
     * A failure to remove policies is logged and swallowed, so cleanApplicationData goes on to the
     * file deletion.
     */
    public void cleanPoliciesData() {
        DeviceAPI.clearEnrollmentData();
        try {
            APIFactory.getPolicyAPI().removeAllPolicies();
        } catch (Exception e) {
            mLogger.error("cleanPoliciesData unEnforce all policies problem", e);
        }
    }

    /**
     * Remove all application related data from device
     */
    public void cleanApplicationData(Context context, boolean needKill) {
        // Enrollment and policy data are cleared before any directory is emptied.
        cleanPoliciesData();
        cleanInternalCache(context);
        cleanExternalCache(context);
        cleanDatabases(context);
        cleanSharedPreference(context);
        cleanFiles(context);
        // System.exit(0) ends the process, so nothing after this call runs.
        if (needKill)
            System.exit(0);
    }

}
