package com.renvoro.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.google.android.material.navigation.NavigationView;
import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2, J14-J16: the administrator's screens reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void drawer(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAboutHelpAndPrivacy() throws Exception {
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            drawer(activity, R.id.nav_settings);
            SettingsFragment settings = (SettingsFragment) Host.shown(activity);
            EditTextPreference email = settings.findPreference("ExchangeEmail");
            assertFalse(email.callChangeListener("not an e-mail"));
            assertEquals(activity.getString(R.string.pref_email_email_invalid),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(email.callChangeListener("admin@example.test"));
            EditTextPreference login = settings.findPreference("ExchangeLogin");
            assertTrue(login.callChangeListener("admin"));
            assertEquals("admin@example.test", APIFactory.getPropertyStore().getConfigurationValue("ExchangeEmail"));
            assertEquals("admin", APIFactory.getPropertyStore().getConfigurationValue("ExchangeLogin"));

            drawer(activity, R.id.nav_about);
            assertEquals(activity.getString(R.string.app_version, "1.0.0"),
                    ((TextView) Host.shown(activity).getView().findViewById(R.id.text_version)).getText().toString());
            Host.shown(activity).getView().findViewById(R.id.button_privacy_policy).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            WebView privacy = Host.shown(activity).getView().findViewById(R.id.web_view);
            assertEquals(activity.getString(R.string.about_privacy_desc), shadowOf(privacy).getLastLoadedUrl());

            drawer(activity, R.id.nav_help);
            WebView help = Host.shown(activity).getView().findViewById(R.id.help_view);
            assertTrue(shadowOf(help).getLastLoadedUrl().endsWith("/1.0/AndroidEnterpriseEnabler_Home.htm"));
        }
    }
}
