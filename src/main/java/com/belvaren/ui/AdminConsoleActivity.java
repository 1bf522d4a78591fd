/*
 * Hosts the admin console layout and receives callbacks from two authentication dialogs. When the
 * encryption-settings dialog reports success, it opens the encryption settings screen. When the
 * whitelist dialog reports success, it opens the whitelist screen. Any result delivered back to
 * this activity stops the kiosk service. The action bar's Up arrow navigates to the parent
 * activity within the same task.
 */
package com.belvaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.belvaren.log.AppLogger;
import com.belvaren.ui.fragment.EncryptionSettingsAuthDialogFragment;
import com.belvaren.ui.fragment.WhitelistAuthenticationDialog;
import com.belvaren.util.KioskUtils;
import com.belvaren_marlin.R;

public class AdminConsoleActivity extends BaseActivity implements
        EncryptionSettingsAuthDialogFragment.OnUserActionListener,
        WhitelistAuthenticationDialog.WhitelistAuthenticationListener {

    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("AdminConsoleActivity", "In onActivityResult: " + requestCode + " " + resultCode);
        // Every result stops the kiosk service, whatever the request or result code, and the
        // returned data is not read. The call is logged first, so both codes are kept for
        // debugging.
        KioskUtils.stopKioskService(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureActionBar();

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.activity_adminconsole);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Called by EncryptionSettingsAuthDialogFragment only after its check passes, so the
     * encryption settings screen is opened only through that dialog.
     */
    @Override
    public void onAuthenticated() {
        //Auth dialog passed on to encryption settings
        Intent encryptionSettings = new Intent(this, EncryptionSettingsActivity.class);
        startActivity(encryptionSettings);
    }

    /**
     * Same pattern for the whitelist dialog: WhiteListActivity is started only after
     * WhitelistAuthenticationDialog reports success.
     */
    @Override
    public void onWhitelistAuthenticated() {
        //Auth dialog passed on to white list
        Intent whiteList = new Intent(this, WhiteListActivity.class);
        startActivity(whiteList);
    }
}
