package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.ui.fragment.TimingsFragment;
import com.belvaren_marlin.R;

/**
 * Admin console screen that hosts TimingsFragment.
 */
public class TimingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timings);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_activity_timings, new TimingsFragment()).commit();
        }
    }
}
