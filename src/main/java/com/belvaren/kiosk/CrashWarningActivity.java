/*
 * Crash screen that reads a warning text from the launching intent and shows it in a
 * WarningFragment. It stops CMService when storage permission is missing, and forwards dialog
 * button clicks to the permission helper inherited from BaseActivity.
 */
package com.belvaren.kiosk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belvaren.cm.service.CMService;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.BaseActivity;
import com.belvaren_marlin.R;

public class CrashWarningActivity extends BaseActivity {

    private final static String TAG3 = "CrashWarningActivity";

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_warning);

        Intent intent = getIntent();
        // Stays empty when the intent or its "warning-message" extra is absent, so the fragment is
        // never built from a missing intent.
        String message = "";
        if (intent != null && intent.hasExtra("warning-message")) {
            message = intent.getStringExtra("warning-message");
        }

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it would discard that restored instance.
        if (savedInstanceState == null) {
            showFragment(WarningFragment.newInstance(message));
        }

        if(!PermissionHelper.hasStoragePermissions(this)){
            AppLogger.debug(TAG3, "No storage permission. Kill CM");
            stopService(new Intent(this, CMService.class));
        }

        permissionHelper.setListener(this);
    }

    @Override
    protected void initPermissionHelper() {

    }

    @Override
    public void onDialogPositiveButtonClick(DialogInterface dialogInterface, int i) {
        permissionHelper.onDialogButtonClicked(i);
    }
}
