package com.belvaren.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belvaren.util.DialogUtils;
import com.belvaren_marlin.R;

/**
 * Fragment for showing details about application.
 */
public class AboutFragment extends BaseFragment {
    /**
     * Html, anchor tag for linkifying a textview
     */
    private static final String HYPERLINK_HTML = "<a href=\"%1$s\">%2$s</a>";

    /**
     * Method for making a TextView clickable
     * @param textView TextView to linkify
     * @param url hyperlink string
     */
    private void linkifyText(TextView textView, String url) {
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setText(Html.fromHtml(String.format(HYPERLINK_HTML, url, textView.getText())));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Method for opening a url on text view click
     * @param textView TextView to open URL
     * @param url hyperlink string
     */
    private void openUrlOnClick(TextView textView, String url) {
        // Clickable and focusable so the view takes taps as well as keyboard or D-pad selection.
        textView.setClickable(true);
        textView.setFocusable(true);
        // The URL is opened by DisclaimerClickListener, which also receives this fragment and the
        // clicked view.
        textView.setOnClickListener(new DisclaimerClickListener(this,url, textView));
    }

    /**
     * Creates view and inflates layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    /**
     * Method called after view is created and initializes view with version name and
     * version code of the application
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textVersion = view.findViewById(R.id.txt_about_versionName);
        TextView textPackage = view.findViewById(R.id.txt_about_package);
        TextView textTermsAndConditions = view.findViewById(R.id.text_about_terms_conditions);
        TextView textPrivacyAndPolicy = view.findViewById(R.id.text_about_privacy_policy);

        // The version name gets a leading v, so a name of 2.1 shows as v2.1.
        String strVersionNameAndCode = String.format("v%s", DialogUtils.getVersionName(getActivity()));

        textVersion.setText(strVersionNameAndCode);
        // The version code fills the placeholder in the about_package string.
        textPackage.setText(getString(R.string.about_package, DialogUtils.getVersionCode(getActivity())));
        // Making links clickable
        openUrlOnClick(textTermsAndConditions,getString(R.string.url_terms_conditions));
        openUrlOnClick(textPrivacyAndPolicy,getString(R.string.url_privacy_policy));

    }
}
