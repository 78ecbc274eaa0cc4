package com.renvoro.enterprise.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.utils.LocaleUtils;

/**
 * The Help Fragment displays the help documentation within a webView control.
 *
 * The fragment offers no interactions so there is no need for this fragment's parent activity or
 * fragment to implement any listener interface.
 *
 */
public class HelpFragment extends AbstractFragment {

    private WebView mHelpView;

    /**
     * Use this factory method to create a new instance.
     *
     * @return A new instance of fragment HelpFragment.
     */
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mFragmentView = inflater.inflate(R.layout.fragment_help, container, false);

        // Initialize the webView for the help page navigation.
        mHelpView = mFragmentView.findViewById(R.id.help_view);
        WebSettings webViewSettings = mHelpView.getSettings();
        // JavaScript is enabled for the remote help pages. The plain WebViewClient keeps link
        // navigation inside this WebView instead of opening a browser.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDefaultTextEncodingName("utf-8");
        webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mHelpView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mHelpView.setWebViewClient(new WebViewClient());

        super.onCreateView(inflater, container, savedInstanceState);
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so mHelpView is already set.
        super.onActivityCreated(savedInstanceState);

        // Fill the placeholders of the help URL template with locale, major.minor version and help page id.
        String lang = LocaleUtils.getDeviceLocale().toString();
        String appVersion = RenvoroAgent.getAppVersion();
        String versionID = appVersion.substring(0, appVersion.indexOf(".", appVersion.indexOf(".") + 1));
        String helpID = "AndroidEnterpriseEnabler_Home";
        // Placeholders are replaced as literal text. Any placeholder missing from the template is
        // simply skipped.
        String helpURLString = getString(R.string.default_help_url)
                .replace("{language code}", lang)
                .replace("{version}", versionID)
                .replace("{helpID}", helpID);

        mHelpView.loadUrl(helpURLString);
    }
}
