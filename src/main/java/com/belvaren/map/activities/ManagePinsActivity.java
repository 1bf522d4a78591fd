/*
 * Hosts the pin-management list fragment and applies changes from the pin edit dialog to both the
 * stored markers and the visible list. onCreate inflates the layout and calls showPinsFragment,
 * which either takes the fragment already registered under pinsFragmentTag or adds a new one, and
 * keeps it in pinsFragment. onPinSaved and onPinDeleted then write through MarkerDao first and
 * update that fragment afterwards. Back presses are handed to the fragment when it implements
 * ActionCallback, and the home button navigates up to MapSettingsActivity.
 */
package com.belvaren.map.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.alert.db.MarkerDao;
import com.belvaren.map.fragment.ManagePinsFragment;
import com.belvaren.ui.BaseActivity;
import com.belvaren.ui.fragment.ActionCallback;
import com.belvaren.ui.fragment.EditPinDialogFragment;
import com.belvaren_marlin.R;

import org.osmdroid.util.GeoPoint;

public class ManagePinsActivity extends BaseActivity implements EditPinDialogFragment.OnPinEditListener {

    /**
     * Set only by showPinsFragment during onCreate; the edit callbacks dereference it without a
     * null check, so they rely on onCreate having run.
     */
    private ManagePinsFragment pinsFragment;
    /**
     * The same tag is used to look the fragment up and to register it, so a recreated activity
     * finds the restored instance instead of stacking a second one.
     */
    private static String pinsFragmentTag = "STATE_DISPLAY_LISTVIEW_PINS";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    private void showPinsFragment() {
        // After recreation the FragmentManager has already restored the fragment, so only the
        // reference is picked up and no transaction is run.
        if (getSupportFragmentManager().findFragmentByTag(pinsFragmentTag) != null) {
            pinsFragment = (ManagePinsFragment) getSupportFragmentManager().findFragmentByTag(pinsFragmentTag);
        } else {
            pinsFragment = new ManagePinsFragment();


            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.replace(R.id.root_manage_pins, pinsFragment, pinsFragmentTag);
            fragmentTransaction.commit();
        }
    }


    @Override
    public void onPinSaved(GeoPoint coords, String title, String description, long id, int resourceId, String icon) {
        // Ids of zero or below are ignored, so neither the database nor the list changes for them.
        if (id > 0) {
            // The icon is stored with the marker, while the list only receives the new title and
            // description.
            MarkerDao.updateMarkerWithIconById(this, title, description, id, icon);
            pinsFragment.updatePin(title, description, id);
        }
    }

    @Override
    public void onPinDeleted(GeoPoint coords, long id, int resourceId) {
        // delete  from database
        if (id > 0) {
            MarkerDao.deleteMarkerById(this, id);
            pinsFragment.removePin(id);
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment implementing ActionCallback takes over the back press through onAction, and
        // the activity does not finish on its own in that case.
        if (pinsFragment == null || !(pinsFragment instanceof ActionCallback)) {
            super.onBackPressed();
        } else {
            ((ActionCallback) pinsFragment).onAction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_settings_manage_pins);

        showPinsFragment();

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up always targets MapSettingsActivity explicitly, whatever screen started this one.
            Intent upIntent = new Intent(this, MapSettingsActivity.class);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
