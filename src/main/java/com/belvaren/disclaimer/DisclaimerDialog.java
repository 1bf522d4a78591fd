/*
 * Shows a dialog fragment that loads a page from a URL argument into a WebView when a network is
 * available, and otherwise shows a no-connection message. newInstance puts the URL and title in
 * the arguments bundle, so they survive fragment recreation. onCreate sets a title-less style,
 * onCreateView inflates the layout, and onViewCreated picks which view to show. Links opened from
 * the page stay in the same WebView through DisclaimerWebViewClient.
 */
package com.belvaren.disclaimer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obvavik.utils.NetworkUtils;
import com.belvaren_marlin.R;

public class DisclaimerDialog extends DialogFragment {
    public static final String DIALOG_TAG = "DISCLAIMER_DIALOG_TAG";
    private static final String
            URL_ARGUMENT = "ARGUMENT_URL",
            TITLE_ARGUMENT = "ARGUMENT_TITLE";

    /**
     * Use this factory rather than the bare constructor: onViewCreated reads the URL from
     * getArguments(), which would be null on a dialog built without it.
     */
    public static DisclaimerDialog newInstance(@NonNull String url, @NonNull String title) {
        DisclaimerDialog disclaimerDialog = new DisclaimerDialog();
        Bundle arguments = new Bundle();
        arguments.putString(URL_ARGUMENT, url);
        arguments.putString(TITLE_ARGUMENT, title);
        disclaimerDialog.setArguments(arguments);
        return disclaimerDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 keeps the default theme. setStyle must run here, before the
        // dialog itself is created.
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.dialog_disclaimer, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Lets the user dismiss the dialog with back or by touching outside it.
        this.setCancelable(true);
        TextView connectionErrorTextView = (TextView) rootView.findViewById(R.id.text_disclaimer_no_connection);
        // Connectivity is checked only once, when the view is created. If the network comes back
        // later, the page is not loaded until the view is created again.
        if (NetworkUtils.isNetworkAvailable(this.getActivity())) {
            connectionErrorTextView.setVisibility(View.GONE);
            WebView webView = (WebView) rootView.findViewById(R.id.webView_disclaimer);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The client is installed before loadUrl, so links followed from the first page are
            // already kept inside the dialog.
            webView.setWebViewClient(new DisclaimerWebViewClient(this));
            webView.loadUrl(getArguments().getString(URL_ARGUMENT));
        } else {
            connectionErrorTextView.setVisibility(View.VISIBLE);
        }
    }
}
