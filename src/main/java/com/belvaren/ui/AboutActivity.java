/*
 * Shows a static about screen from its layout, under an action bar whose Up arrow returns to this
 * activity's declared parent.
 */
package com.belvaren.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.belvaren_marlin.R;

public class AboutActivity extends BaseActivity {

    /**
     * Shows the launcher icon and the Up arrow in the action bar. The null check skips both when
     * the theme gives no support action bar, because getSupportActionBar then returns null.
     */
    public void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setIcon(R.drawable.clsa_ic_launcher);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureActionBar();

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.activity_about);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishes this activity and moves to its parent in the same task. Returning true
                // consumes the event, so the superclass does not handle it too.
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(mi);
    }
}
