package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.ui.fragment.ThoriumLogFragment;
import com.belvaren_marlin.R;

/**
 * Admin console screen that hosts ThoriumLogFragment.
 */
public class ThoriumLogActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thorium_log);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_activity_thorium_log, new ThoriumLogFragment()).commit();
        }
    }
}
