// Stand-in for the managed Google Play sign-in library (a sign-in service that can't be had
// here): only the members the agent calls. The work environment is always ready, a non-empty
// token gives a managed account, and every callback runs on the main thread. See README.md,
// "Stand-ins".
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AndroidForWorkAccountSupport {
    static final String ACCOUNT_TYPE = "com.google.work";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
    }

    public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
        mMainHandler.post(() -> {
            callback.onProgressChange(1.0f);
            callback.onSuccess();
        });
    }

    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        mMainHandler.post(() -> {
            if (token == null || token.isEmpty()) {
                callback.onFailure(WorkAccountAddedCallback.Error.EMPTY_TOKEN);
            } else {
                String name = "managed-play-account";
                callback.onAccountReady(new Account(name, ACCOUNT_TYPE), name);
            }
        });
    }

    public void removeAllAndroidForWorkAccounts(WorkAccountsRemovedCallback callback) {
        mMainHandler.post(callback::onSuccess);
    }
}
