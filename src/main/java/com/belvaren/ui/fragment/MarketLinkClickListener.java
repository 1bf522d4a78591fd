/*
 * Click handler that opens the store details page for the service app through KioskUtils when the
 * device has a network. With no network it shows a short toast instead. It does nothing when the
 * host fragment is no longer attached to an activity.
 */
package com.belvaren.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obvavik.utils.NetworkUtils;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

class MarketLinkClickListener implements View.OnClickListener {

    final CompatibilityDialogShowListener host;

    MarketLinkClickListener(final CompatibilityDialogShowListener host) {
        this.host = host;
    }

    @Override
    public void onClick(final View view) {
        // getActivity returns null once the fragment is detached, so the click is ignored then.
        if (host.fragment.getActivity() != null) {
            if (NetworkUtils.isNetworkAvailable(host.fragment.getActivity())) {
                // The market: URI asks for the store entry of the given package id.
                final Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=cls.thoriumx.iridiumNomadService"));
                KioskUtils.launchActivityForResult(host.fragment.getActivity(), intent);
            } else {
                Toast.makeText(host.fragment.getActivity(),
                        R.string.toast_not_connected_internet,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
