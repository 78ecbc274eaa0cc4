/*
 * Builds a preference screen whose username and email entries read and write through the property
 * store from APIFactory instead of shared preferences. onCreatePreferences loads the XML and
 * attaches that store and this listener to each entry it finds; displayValue then fills in each
 * entry's text and summary. onDisplayPreferenceDialog reloads the stored text before a dialog
 * opens. onPreferenceChange validates emails, stores the new text and refreshes the summary.
 */
package com.renvoro.enterprise.fragments;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;

import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Utilities;

/**
 * Streamlined settings UI for email-related information.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.general_preferences);

        // find preferences and set listeners
        Preference epe = findPreference(Configuration.NAME_DOMAIN_USER);

        // findPreference returns null when the XML lacks the key, so each entry is wired only if
        // it is present.
        if (epe != null) {
            // set property store
            epe.setPreferenceDataStore(APIFactory.getPropertyStore());
            // With persistence on, setText writes through the attached data store.
            epe.setPersistent(true);
            epe.setOnPreferenceChangeListener(this);
            displayValue(epe);
        }

    	epe = findPreference(Configuration.NAME_EMAIL);
        if (epe != null) {
        	// set property store
            epe.setPreferenceDataStore(APIFactory.getPropertyStore());
            epe.setPersistent(true);
            epe.setOnPreferenceChangeListener(this);
            displayValue(epe);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference != null) {
            // lookup the value in the store
            PreferenceDataStore ds = preference.getPreferenceDataStore();
            if (ds != null) {
                ((EditTextPreference) preference).setText(ds.getString(preference.getKey(), ""));
            }
        }
        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * Update the display to show the summary info and the value
     *
     * @param preference the preference to update the display
     */
    private void displayValue(Preference preference) {
        if (preference != null) {
            PreferenceDataStore ds = preference.getPreferenceDataStore();
            if (ds != null && preference instanceof EditTextPreference) {
                String value = ds.getString(preference.getKey(), "");
                ((EditTextPreference) preference).setText(value);

                // A stored value becomes the summary. An empty one falls back to a hint string
                // chosen by key, and any other key gets an empty summary.
                if ((value != null) && !value.isEmpty()) {
                    preference.setSummary(value);
                } else {
                    String summary = "";
		            if (preference.getKey().equals(Configuration.NAME_DOMAIN_USER)) {
			            summary = getResources().getString(R.string.pref_email_username_summary);
                    } else if (preference.getKey().equals(Configuration.NAME_EMAIL)) {
                        summary = getResources().getString(R.string.pref_email_email);
                    }
                    preference.setSummary(summary);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object v) {
        if (p instanceof EditTextPreference && v instanceof String) {

            // Both branches call setText before displayValue, and displayValue reads the value
            // back from the store, so the summary shows the new text.
            String newVal = (String) v;
            EditTextPreference etp = (EditTextPreference) p;

            // Email Address
            if (p.getKey().equals(Configuration.NAME_EMAIL)) {
                // Empty input is accepted so that the email can be cleared. Other input must pass
                // isValidEmail after trimming, although the untrimmed text is what gets stored.
                if (Utilities.isNullOrEmpty(newVal) || Utilities.isValidEmail(newVal.trim())) {
                    etp.setText(newVal);
                } else {
                    Utilities.showErrorMessage(getContext(), getString(R.string.pref_email_email_invalid));
                    // Returning false rejects the change and leaves the stored value as it was.
                    return false;
                }
            } else {
                etp.setText(newVal);
            }

            // Update the display
            displayValue(p);
            return true;
        }
        return false;
    }
}
