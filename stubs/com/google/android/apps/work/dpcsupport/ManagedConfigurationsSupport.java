// Stand-in for the managed Google Play sign-in library (a sign-in service that can't be had
// here): only the members the agent calls. Managed configurations come from Play, so enabling
// them has nothing to do here. See README.md, "Stand-ins".
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

public class ManagedConfigurationsSupport {
    public ManagedConfigurationsSupport(Context context, ComponentName admin) {
    }

    public void enableManagedConfigurations() {
    }
}
