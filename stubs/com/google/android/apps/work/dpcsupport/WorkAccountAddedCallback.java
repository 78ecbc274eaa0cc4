// Stand-in for the managed Google Play sign-in library (a sign-in service that can't be had
// here): only the members the agent calls. See README.md, "Stand-ins".
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {
    public enum Error { EXCEPTION_ADDING_ACCOUNT, EMPTY_TOKEN, FAILED_PRECONDITION }

    public abstract void onAccountReady(Account account, String accountName);

    public abstract void onFailure(Error error);
}
