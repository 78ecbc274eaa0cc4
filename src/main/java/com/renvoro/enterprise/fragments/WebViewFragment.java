/*
 * Hosts a WebView that loads the URL supplied through setURL. JavaScript is enabled, and a plain
 * WebViewClient keeps link navigation inside the view. The URL is saved in onSaveInstanceState,
 * restored in onCreateView and loaded in onViewCreated, so it survives recreation.
 */
package com.renvoro.enterprise.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvoro.enterprise.R;
import com.renvoro.enterprise.utils.Utilities;

public class WebViewFragment extends AbstractFragment {

    private static final String P_KEY_LAST_URL = "key-last-url";

    private WebView myWebView;
    /**
     * Holds the URL that was set or restored, not the page the view reached through later in-page
     * navigation.
     */
    private String mURL;

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    public String getURL() {
        return mURL;
    }

    public void setURL(String url) {
        mURL = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_web, container, false);

        myWebView = mFragmentView.findViewById(R.id.web_view);

        WebSettings settings = myWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        myWebView.setWebViewClient(new WebViewClient());

        // A restored value overwrites any URL set before recreation; if the key is absent, mURL is
        // left as it was.
        if (savedInstanceState != null) {
            CharSequence charSequence = savedInstanceState.getCharSequence(P_KEY_LAST_URL);
            if (charSequence != null) {
                mURL = charSequence.toString();
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);

        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null or empty URL leaves the view blank.
        if (!Utilities.isNullOrEmpty(mURL)) {
            myWebView.loadUrl(mURL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null; onCreateView then finds no value and keeps its current mURL.
        outState.putCharSequence(P_KEY_LAST_URL, mURL);

        super.onSaveInstanceState(outState);
    }
}
