package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.ui.fragment.AdminErrorLogFragment;
import com.belvaren_marlin.R;

/**
 * Admin console screen that hosts AdminErrorLogFragment.
 */
public class AdminErrorLogActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_error_log);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_activity_admin_error_log, new AdminErrorLogFragment()).commit();
        }
    }
}
