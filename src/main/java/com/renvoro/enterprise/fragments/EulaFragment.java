/*
 * Shows the EULA HTML held in the configuration store inside a WebView, with JavaScript disabled.
 * Accept stores a EULA id, built from VALUE_EULA_ID_FORMAT with the enrollment server and
 * enrollment id, and fires the "EULA accepted" token. Decline sets the EULA id to an empty string
 * and fires "EULA declined". The base onCreateView runs after mFragmentView is set, so the
 * customization policy colors apply.
 */
package com.renvoro.enterprise.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Logger;

import java.util.Locale;

/**
 * This fragment displays the EULA (End-User License Agreement). It offers Accept / Decline options.
 * The fragment layout is provided by '/res/layout/fragment_eula.xml'.
 * The parent Activity should implement the OnFragmentInteractionListener interface.
 */
public class EulaFragment extends AbstractFragment {

    private static final Logger mLogger = Logger.getLogger(EulaFragment.class);

    /**
     * Use this factory method to create a new instance.
     *
     * @return A new instance of fragment EulaFragment.
     */
    public static EulaFragment newInstance() {
        return new EulaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mFragmentView = inflater.inflate(R.layout.fragment_eula, container, false);

        WebView eulaView = mFragmentView.findViewById(R.id.eula_text);
        WebSettings eulaViewSettings = eulaView.getSettings();
        // The HTML comes from stored configuration; with JavaScript disabled, any scripts in it do
        // not run.
        eulaViewSettings.setJavaScriptEnabled(false);
        eulaViewSettings.setDefaultTextEncodingName("utf-8");

        // The stored string is passed in as-is, not Base64-encoded, and is declared as UTF-8 HTML,
        // matching the default text encoding set above.
        eulaView.loadData(
                APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_EULA_DATA),
                "text/html; charset=utf-8",
                "utf-8");

        Button acceptButton = mFragmentView.findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(v -> {
            mLogger.info("EULA accepted by the user");
            // Locale.US keeps the stored id's formatting the same whatever the device locale is.
            APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_EULA_ID,
                    String.format(Locale.US, Configuration.VALUE_EULA_ID_FORMAT,
                            APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_SERVER),
                            APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_ID)));
            fireOnFragmentInteraction(new String[]{AbstractFragment.FRAGMENT_INTERACTION_EULA_ACCEPTED});
        });

        Button declineButton = mFragmentView.findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(v -> {
            mLogger.info("EULA declined by the user");
            // The id is overwritten with an empty string rather than removed, so it holds "" after
            // a decline.
            APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_EULA_ID, "");
            fireOnFragmentInteraction(new String[]{AbstractFragment.FRAGMENT_INTERACTION_EULA_DECLINED});
        });

        // Placed after mFragmentView is assigned, so that customizeView has a view to color.
        super.onCreateView(inflater, container, savedInstanceState);
        return mFragmentView;
    }
}
