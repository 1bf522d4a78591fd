package com.belvaren.ui.fragment;

import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.belvaren_marlin.R;

//------------------------------------------------------------------------------
/**
 * Restores the background of the silent alert button from the saved selection.
 */
class SilentButtonRefresher implements Runnable
{

//------------------------------------------------------------------------------
//      ATTRIBUTES
//------------------------------------------------------------------------------

final ChooseContactsFragment parent;

//------------------------------------------------------------------------------
//      METHOD: SilentButtonRefresher
//------------------------------------------------------------------------------

SilentButtonRefresher (ChooseContactsFragment parent)
{
    this.parent = parent;
}

//------------------------------------------------------------------------------
//      METHOD: run
//------------------------------------------------------------------------------

@Override
public void run ()
{
    // The button is looked up through the activity, so the fragment's view must already be in the
    // activity's hierarchy. That is why restoreState posts this to the view instead of running it
    // at once.
    ImageButton silentBoxToggleBtn = parent.activity.findViewById(R.id.btn_alert_silent);

    /**
     * If the previous silentAlertSelection value is 0 then currently check box
     * will be disabled on the UI of the application.
     */
    if ( parent.silentAlertSelection == ChooseContactsFragment.MODE_NONE )
    {
        // MODE_NONE shows the unchecked drawable.
        silentBoxToggleBtn.setBackground(
            ContextCompat.getDrawable(parent.activity,R.drawable.btn_box_blue_off));
    }

    /**
     * Otherwise the check box will be enabled on the UI of the application.
     */
    else
    {
        // Any other value, including MODE_SELECTED, shows the checked drawable.
        silentBoxToggleBtn.setBackground(
            ContextCompat.getDrawable(parent.activity,R.drawable.btn_box_blue_on));
    }
}

}
