/*
 * Shows a long toast when a broadcast carries Intent.EXTRA_DATA_REMOVED, using the owning
 * TyphoonFragment's activity for the string resource and the toast.
 */
package com.belvaren.marlinweather.typhoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belvaren_marlin.R;

class DataRemovedReceiver extends BroadcastReceiver
{
    final TyphoonFragment owner;
    
    DataRemovedReceiver(TyphoonFragment _owner)
    {
        owner = _owner;
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        if (intent.hasExtra(Intent.EXTRA_DATA_REMOVED)) {
            // The extra's string value fills the placeholder in weather_alert_delete_msg;
            // broadcasts without the extra are ignored.
            String aReminder = String.format(owner.getActivity().getString(R.string.weather_alert_delete_msg),
                    intent.getStringExtra(Intent.EXTRA_DATA_REMOVED));
            Toast.makeText(owner.getActivity(), aReminder, Toast.LENGTH_LONG).show();
        }
    }
}
