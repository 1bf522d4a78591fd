package com.belvaren.map.argos.settings;

import android.os.Bundle;

import com.belvaren.ui.BaseActivity;
import com.belvaren_marlin.R;

/**
 * This activity shows the main Activity for the argos menu
 */
public class ArgosSettingsActivity extends BaseActivity {

    /**
     * Everything shown comes from the layout resource; this class adds no behaviour of its own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argos_settings);
    }

}
