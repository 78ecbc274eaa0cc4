/*
 * Holds the Firebase Cloud Messaging settings for one Android client: project details plus its app
 * id, OAuth client and API key. parse decodes a Base64 string into google-services.json text and
 * hands it to the constructor. The constructor reads the project_info block and then the first
 * client entry whose package_name matches. store writes all eight fields into the property store
 * under the FCM configuration names, and load reads them back into a fresh instance, so a parsed
 * configuration can be compared with the saved one through equals.
 */
package com.renvoro.enterprise.beans;

import android.util.Base64;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseConfiguration {

    public String databaseUrl;

    public String projectId;

    public String storageBucket;

    public String projectNumber;

    public String appId;

    public String clientId;

    public String clientType;

    public String apiKey;

    private static Logger mLogger = Logger.getLogger(FirebaseConfiguration.class);

    public FirebaseConfiguration() {}

    /**
     * Extracts important information from the google-services.json: project_number, firebase_url, project_id,
     * storage_bucket and, for the client matching the package name, mobilesdk_app_id, client_id, client_type, current_key
     *
     * @param packageName package name of the client to pick
     * @param content required json string
     * @throws IllegalArgumentException if content is invalid
     */
    public FirebaseConfiguration(String packageName, String content) throws IllegalArgumentException {

        // Null or empty content returns at once with every field null, without throwing.
        if (Utilities.isNullOrEmpty(content)) {
            return;
        }

        // Any JSONException from a missing key or wrong type lands in the catch below and surfaces
        // as IllegalArgumentException.
        try {
            JSONObject root = new JSONObject(content);

            // All four project_info keys are required; getString throws if any is absent.
            JSONObject projectInfo = root.getJSONObject("project_info");
            projectNumber = projectInfo.getString("project_number");
            databaseUrl = projectInfo.getString("firebase_url");
            projectId = projectInfo.getString("project_id");
            storageBucket = projectInfo.getString("storage_bucket");

            JSONArray clients = root.getJSONArray("client");
            if (clients == null) {
                String message = "Invalid FCM configuration received";
                mLogger.error(message);
                throw new IllegalArgumentException(message);
            }
            // Clients are tried in order and the loop stops at the first package match, so later
            // entries with the same package are ignored.
            int cLen = clients.length();
            for (int i = 0; i < cLen; i++) {
                JSONObject client = clients.getJSONObject(i);
                JSONObject clientInfo = client.getJSONObject("client_info");
                if (clientInfo == null) {
                    String message = "Invalid FCM configuration, client information is missing";
                    mLogger.error(message);
                    throw new IllegalArgumentException(message);
                }
                JSONObject android = clientInfo.getJSONObject("android_client_info");
                String cPackageName = null;
                if (android != null) {
                    cPackageName = android.getString("package_name");
                }
                // If no client matches, the loop ends without error and appId, clientId,
                // clientType and apiKey stay null.
                if (cPackageName != null && cPackageName.equals(packageName)) {
                    // The matched package name is saved before the API key and app id are checked,
                    // so it stays stored even if the check below throws.
                    APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_PACKAGE_NAME, cPackageName);
                    appId = clientInfo.getString("mobilesdk_app_id");

                    JSONArray oauth_clients = client.getJSONArray("oauth_client");
                    if (oauth_clients != null && oauth_clients.length() > 0) {
                        // Only the first OAuth client is used; its numeric client_type becomes a
                        // string, for example 3 becomes "3".
                        clientId = oauth_clients.getJSONObject(0).getString("client_id");
                        clientType = oauth_clients.getJSONObject(0).getInt("client_type") + "";
                    }

                    JSONArray api_keys = client.getJSONArray("api_key");
                    if (api_keys != null && api_keys.length() > 0) {
                        // Only the first API key entry is read.
                        apiKey = api_keys.getJSONObject(0).getString("current_key");
                    }

                    if ((apiKey == null) || (appId == null)) {
                        String message = "Invalid FCM configuration, package name mismatch " + cPackageName;
                        mLogger.error(message);
                        throw new IllegalArgumentException(message);
                    }

                    mLogger.debug("FCM configurations loaded successfully");

                    break;
                }
            }
        } catch (JSONException ex) {
            mLogger.error(ex);
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Compares all eight configuration fields and nothing else.
     */
    public boolean equals(FirebaseConfiguration other) {
        if (other == null) {
            return false;
        }

        if (!Utilities.nullSafeEquals(apiKey, other.apiKey)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(appId, other.appId)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(clientId, other.clientId)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(clientType, other.clientType)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(databaseUrl, other.databaseUrl)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(projectId, other.projectId)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(projectNumber, other.projectNumber)) {
            return false;
        }

        if (!Utilities.nullSafeEquals(storageBucket, other.storageBucket)) {
            return false;
        }

        return true;
    }

    /**
     * Loads stored fcm configuration
     * @return FirebaseConfiguration
     */
    public final static FirebaseConfiguration load() {
        // Reads the same eight keys that store writes, so a saved configuration can be checked
        // against a newly parsed one.
        FirebaseConfiguration fc = new FirebaseConfiguration();
        fc.apiKey = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_API_KEY);
        fc.appId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_APP_ID);
        fc.clientId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_CLIENT_ID);
        fc.clientType = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_CLIENT_TYPE);
        fc.databaseUrl = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_DATABASE_URL);
        fc.projectId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_PROJECT_ID);
        fc.projectNumber = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_PROJECT_NUMBER);
        fc.storageBucket = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_FCM_STORAGE_BUCKET);
        return fc;
    }

    /**
     * Stores important information into the property store.
     */
    public boolean store() {
        // Writes every field, null ones included, and returns true in every case; the package name
        // is saved separately by the constructor.
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_PROJECT_NUMBER, projectNumber);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_DATABASE_URL, databaseUrl);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_PROJECT_ID, projectId);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_STORAGE_BUCKET, storageBucket);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_APP_ID, appId);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_CLIENT_ID, clientId);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_CLIENT_TYPE, clientType);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_FCM_API_KEY, apiKey);
        return true;
    }

    public final static FirebaseConfiguration parse(String packageName, String content) throws IllegalArgumentException {
        // Flag 0 is Base64.DEFAULT. Malformed Base64 makes decode throw IllegalArgumentException,
        // the same type the constructor throws for bad JSON. The decoded bytes are read as UTF-8
        // text.
        byte[] decodedBytes = Base64.decode(content.getBytes(), 0);
        content = new String(decodedBytes, StandardCharsets.UTF_8);
        return new FirebaseConfiguration(packageName, content);
    }

}
