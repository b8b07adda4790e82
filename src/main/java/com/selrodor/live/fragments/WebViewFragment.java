/*
 * Displays a web page inside the fragment, with a toolbar title above it. The Factory stores the
 * URL and title in the arguments Bundle. onViewCreated reads both back, sets the title, configures
 * the WebView and loads the URL. The URL is mandatory and its absence throws, while the title may
 * be absent.
 */
package com.selrodor.live.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.selrodor.live.MenuDrawableRes;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;

public final class WebViewFragment extends BaseCueDataFragment {
    public static final Factory FACTORY = new Factory();

    private final String getUrl() {
        Bundle arguments = getArguments();

        // A missing Bundle and a missing key are treated the same way, and both end in the
        // exception below.
        String url = arguments == null ? null : arguments.getString("arg:url");

        if (url == null) {
            // internal logic error, should be fixed by programmer while debugging
            throw new IllegalStateException("URL is not set");
        }

        return url;
    }

    @Nullable
    private final String getTitleArgument() {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("arg:title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cue_fragment_webview, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    ((TextView) view.findViewById(IdRes.cue_toolbar_title)).setText(getTitleArgument());

    WebView webView = view.findViewById(IdRes.cue_webview);
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Overview mode with a wide viewport zooms out so pages wider than the screen fit its width.
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setDomStorageEnabled(true);

    // A plain WebViewClient keeps link navigation inside this WebView rather than handing it to
    // another app.
    webView.setWebViewClient(new WebViewClient());
    webView.setWebChromeClient(new WebChromeClient());
    // Loading comes last so the settings and clients set above apply to the first page.
    webView.loadUrl(getUrl());
    }

    @Override
    protected void prepareActionBar(ActionBar actionbar) {
        super.prepareActionBar(actionbar);
        actionbar.setHomeAsUpIndicator(MenuDrawableRes.cue_menu_dark);
}

    /**
     * Shorthand for FACTORY.create with the same arguments.
     */
    public static final WebViewFragment newInstance(String url, String title) { return FACTORY.create(url, title); }

    public static final class Factory {


        public final WebViewFragment create(String url, String title) {
            WebViewFragment instance = new WebViewFragment();
            Bundle arguments = new Bundle(2);
            arguments.putString("arg:url", url);
            arguments.putString("arg:title", title);
            instance.setArguments(arguments);
            return instance;
        }

        private Factory() {
        }

    }

}
