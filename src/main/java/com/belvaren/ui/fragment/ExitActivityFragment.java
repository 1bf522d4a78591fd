/*
 * Dialog asking the user to wait for weather data. showIfNeeded shows it only when WeatherPrefs
 * asks for it and no fragment with the same tag exists. Its OK button finishes the host activity
 * through FinishOnClickListener, and its negative button goes to ExitConfirmListener.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belvaren.weather.prefs.WeatherPrefs;
import com.belvaren_marlin.R;

/**
 * Dialog asking the user to wait for weather data, with an option to stop showing it.
 */
public class ExitActivityFragment extends DialogFragment
{
    public static ExitActivityFragment newInstance()
    {
        return new ExitActivityFragment();
    }

    /**
     * Returns true only if this call showed the dialog. It returns false when either argument is
     * null, when the preference says not to show the message, or when a fragment already exists
     * under that tag.
     */
    public boolean showIfNeeded(Context ctx, FragmentManager fragmentManager, String tagForFragment)
    {
        boolean okToShowFragment = false;
        if (fragmentManager != null && ctx != null)
        {
            WeatherPrefs prefs = new WeatherPrefs(ctx);
            if (prefs.shouldShowWaitMessage())
            {
                Fragment existing = fragmentManager.findFragmentByTag(tagForFragment);
                // Skipping an existing tag keeps repeated calls from stacking duplicate dialogs.
                if (existing == null)
                {
                    show(fragmentManager, tagForFragment);
                    okToShowFragment = true;
                }
            }
        }
        return okToShowFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Neither button leaves the dialog open: OK ends the activity, the other hands off to
        // ExitConfirmListener.
        builder.setTitle(R.string.weather_wait_dialog_title)
                .setMessage(R.string.weather_wait_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new FinishOnClickListener(this) )
                .setNegativeButton(R.string.weather_dont_show_again, new ExitConfirmListener(this) );

        return builder.create();
    }
}
