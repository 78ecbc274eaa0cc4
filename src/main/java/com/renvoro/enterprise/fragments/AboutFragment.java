package com.renvoro.enterprise.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.utils.LocaleUtils;

import java.util.Calendar;

public class AboutFragment extends AbstractFragment {

    /**
     * Use this factory method to create a new instance.
     *
     * @return A new instance of fragment AboutFragment.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mFragmentView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView version = mFragmentView.findViewById(R.id.text_version);
        String versionString = getString(R.string.app_version);
        // The app_version resource is used as a format string; its placeholder takes the version
        // reported by RenvoroAgent.
        versionString = String.format(versionString, RenvoroAgent.getAppVersion());
        version.setText(versionString);

        TextView copyright = mFragmentView.findViewById(R.id.text_copyright);
        copyright.setText(getCopyrightMessage());

        Button privacyPolicyButton = mFragmentView.findViewById(R.id.button_privacy_policy);
        // The data array starts with the interaction token, and the privacy description string
        // follows it as the second element.
        privacyPolicyButton.setOnClickListener(v -> fireOnFragmentInteraction(new String[]{FRAGMENT_INTERACTION_SHOW_WEB_VIEW, getString(R.string.about_privacy_desc)}));
        // Must come after mFragmentView is assigned, because the base onCreateView calls
        // customizeView, which does nothing while the view is null.
        super.onCreateView(inflater, container, savedInstanceState);
        return mFragmentView;
    }

    private String getCopyrightMessage() {
        final String company = getString(R.string.copyright_renvoro);
        String copyrightMessage;

        if (company.contains("%d")) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            // The year is formatted with the device locale, so its digits follow the user's locale
            // settings.
            copyrightMessage = String.format(LocaleUtils.getDeviceLocale(), company, year);
        } else {
            copyrightMessage = company;
        }

        return copyrightMessage;
    }

}
