/*
 * Sets up, registers and unregisters Firebase Cloud Messaging using values read from the property
 * store. initializeFirebase builds the default FirebaseApp from six stored settings. register
 * fetches a token for the project number and stores it under both the FCM and MDM token keys; it
 * relies on FirebaseInstanceId, so initialization should come first. unregister deletes the
 * instance ID. Every step requires Google Play services, and register and unregister also need a
 * stored project number.
 */
package com.renvoro.enterprise.google;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.IOException;

public class FirebaseUtilities {

    private static Logger mLogger = Logger.getLogger(FirebaseUtilities.class);

    public static void initializeFirebase(Context context) {

        String projectId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_PROJECT_ID);
        String dbUrl = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_DATABASE_URL);
        String storageBucket = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_STORAGE_BUCKET);
        String projectNumber = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_PROJECT_NUMBER);
        String apiKey = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_API_KEY);
        String appId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_APP_ID);

        // All six values are required, and only the first missing one is logged; if both
        // projectNumber and appId are missing, only projectNumber is reported.
        if (Utilities.isNullOrEmpty(projectNumber)) {
            mLogger.error("Missing FCM projectNumber");
            return;
        }
        if (Utilities.isNullOrEmpty(projectId)) {
            mLogger.error("Missing FCM projectId");
            return;
        }
        if (Utilities.isNullOrEmpty(apiKey)) {
            mLogger.error("Missing FCM apiKey");
            return;
        }
        if (Utilities.isNullOrEmpty(appId)) {
            mLogger.error("Missing FCM appId");
            return;
        }
        if (Utilities.isNullOrEmpty(storageBucket)) {
            mLogger.error("Missing FCM storageBucket");
            return;
        }
        if (Utilities.isNullOrEmpty(dbUrl)) {
            mLogger.error("Missing FCM databaseUrl");
            return;
        }

        try {
            // Without Play services nothing is initialized; the method only logs an error.
            if(GoogleUtilities.isGooglePlayAvailable(context)) {

                // The project number doubles as the GCM sender ID.
                FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setApplicationId(appId)
                        .setGcmSenderId(projectNumber)
                        .setProjectId(projectId)
                        .setApiKey(apiKey)
                        .setStorageBucket(storageBucket)
                        .setDatabaseUrl(dbUrl)
                        .build());


                mLogger.info("FCM initialization completed");
            }
            else {
                mLogger.error("The device does not support FCM, missing Google Play");
            }
        }
        catch (IllegalStateException ex) {
            mLogger.debug("App has already been initialized for FCM " + ex.getMessage());
        }
    }

    public static void unregister(Context context) {

        String projectNumber = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_PROJECT_NUMBER);

        try {
            if(GoogleUtilities.isGooglePlayAvailable(context) && !Utilities.isNullOrEmpty(projectNumber)) {

                try {
                    // deleteInstanceId blocks and may throw IOException, which the outer catch
                    // handles; IllegalStateException, raised when Firebase is not initialized, is
                    // swallowed here.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                }
                catch (IllegalStateException e) {
                    // Ignored: Firebase may not be initialized
                }

                // Also logged when the IllegalStateException above was swallowed.
                mLogger.info("FCM unregistered successfully");
            }
        }
        catch (IOException ex) {
            mLogger.debug("Unable to unregister FCM " + ex.getMessage());
        }
    }

    /**
     * Blocking; getToken's IOException propagates to the caller. If Play services or the project
     * number is missing, the method only logs, and no token is stored.
     */
    public static void register(Context context) throws IOException {

        String projectNumber = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_PROJECT_NUMBER);

        if(GoogleUtilities.isGooglePlayAvailable(context) && !Utilities.isNullOrEmpty(projectNumber)) {
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();

            // Requests a token with the project number as the authorized entity and "FCM" as the
            // scope.
            String token = instanceID.getToken(projectNumber, "FCM");

            APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_TOKEN, token);
            // The same token is stored under the MDM token key, so the two stored values match.
            APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_TOKEN, token);

            mLogger.debug("FCM Registration completed!");
        }
        else {
            mLogger.error("FCM configurations error");
        }

    }
}
