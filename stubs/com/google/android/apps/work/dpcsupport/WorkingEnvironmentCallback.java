// Stand-in for the managed Google Play sign-in library (a sign-in service that can't be had
// here): only the members the agent calls. See README.md, "Stand-ins".
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {
    public enum Error {
        PLAY_STORE_NOT_FOUND, PLAY_STORE_OUTDATED, PLAY_STORE_SIGNATURE_MISMATCH, PLAY_STORE_DOWNLOAD_FAILED,
        PLAY_STORE_DOWNLOAD_TIMEOUT, PLAY_STORE_INSTALL_FAILED, PLAY_SERVICES_NOT_FOUND, PLAY_SERVICES_OUTDATED,
        EXCEPTION, FAILED_PRECONDITION, PLAY_SERVICES_SESSION_NOT_FOUND, PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
        PLAY_SERVICES_UPDATE_FAILED_TO_START, PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
        PLAY_SERVICES_UPDATE_REMOTE_FAILURE, PLAY_SERVICES_UPDATE_TIMEOUT, FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API,
        ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT, FAILED_TO_REMOVE_ENROLLER_ACCOUNT
    }

    public abstract void onSuccess();

    public abstract void onProgressChange(float progress);

    public abstract void onFailure(Error error);

    public abstract void onFailure(Error error, Throwable throwable);
}
