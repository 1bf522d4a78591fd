/*
 * Loads the strategy names from a string array resource and installs them in
 * WeatherNewRequestFragment's strategy spinner through a new ArrayAdapter; it reads the fragment's
 * resources, activity and spinner fields, so those must be set before it runs.
 */
package com.belvaren.ui.fragment;

import android.widget.ArrayAdapter;

import com.belvaren_marlin.R;

//------------------------------------------------------------------------------
/**
 * Fills the strategy spinner with the strategy names.
 */
class StrategySpinnerLoader implements Runnable
{

//------------------------------------------------------------------------------
//      ATTRIBUTES
//------------------------------------------------------------------------------

final WeatherNewRequestFragment parent;

//------------------------------------------------------------------------------
//      METHOD: StrategySpinnerLoader
//------------------------------------------------------------------------------

StrategySpinnerLoader (WeatherNewRequestFragment parent)
{
    this.parent = parent;
}

//------------------------------------------------------------------------------
//      METHOD: run
//------------------------------------------------------------------------------

@Override
public void run ()
{
    // Fragment.getResources throws on a detached fragment, so this has to run while the parent is
    // still attached.
    String[] strategyArray = parent
            .getResources()
            .getStringArray(R.array.array_weather_newRequest_strategy);

    // The adapter keeps the array's resource order, so spinner positions match array indexes.
    ArrayAdapter<String> strategyAdapter = new ArrayAdapter<String>(
            parent.activity,
            R.layout.clsa_spinner_item,
            strategyArray);

    parent.strategySpinner.setAdapter(strategyAdapter);
}

}
