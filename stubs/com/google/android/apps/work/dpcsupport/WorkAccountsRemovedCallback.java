// Stand-in for the managed Google Play sign-in library (a sign-in service that can't be had
// here): only the members the agent calls. See README.md, "Stand-ins".
package com.google.android.apps.work.dpcsupport;

public abstract class WorkAccountsRemovedCallback {
    public enum Error { EXCEPTION }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
