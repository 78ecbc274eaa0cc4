/*
 * Shuts the agent down: it records a close flag in shared preferences, finishes every activity in
 * the task stack and then ends the process.
 */
package com.renvoro.enterprise.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renvoro.enterprise.messaging.NotificationDirector;
import com.renvoro.enterprise.utils.Logger;

public class CloseActivity extends Activity {

    private static Logger mLogger = Logger.getLogger(CloseActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogger.debug("onCreate is closing agent");
        SharedPreferences.Editor editor = getSharedPreferences(NotificationDirector.SHARED_PREF_CLOSE_ACTIVITY_STATE, MODE_PRIVATE).edit();
        editor.putBoolean(NotificationDirector.CLOSE_ACTIVITY_KEY, true);
        // commit writes synchronously, so the flag reaches storage before System.exit ends the
        // process.
        editor.commit();

        finishAffinity();
        mLogger.debug("Final Exit");
        System.exit(0);
    }

}
