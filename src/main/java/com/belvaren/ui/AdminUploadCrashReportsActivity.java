package com.belvaren.ui;

import android.os.Bundle;

import com.belvaren.ui.fragment.AdminUploadCrashReportsFragment;
import com.belvaren_marlin.R;

/**
 * Admin console screen that hosts AdminUploadCrashReportsFragment.
 */
public class AdminUploadCrashReportsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_upload_crash_reports);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_activity_admin_upload_crash_reports, new AdminUploadCrashReportsFragment()).commit();
        }
    }
}
