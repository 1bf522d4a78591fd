/*
 * Shows data consumption in a fragment, with a refresh menu item whose visibility follows the
 * fragment's loading callbacks. The fragment is added in onCreateOptionsMenu when the container is
 * empty, and refresh replaces it with a new instance. refreshHidden keeps the wanted visibility so
 * onPrepareOptionsMenu applies it again each time the menu is rebuilt.
 */
package com.belvaren.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.belvaren.ui.fragment.DataConsumptionFragment;
import com.belvaren_marlin.R;

public class DataConsumptionActivity extends BaseActivity
        implements DataConsumptionFragment.OnDataLoadingListener {

    private Menu menu;

    /**
     * Starts false, so refresh is shown until a load fails.
     */
    private boolean refreshHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_consumption);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.data_consumption));
        }
        setTitle(getString(R.string.data_consumption));
    }

    private void reloadFragment() {
        // Refresh does nothing if the fragment was never added.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_data_consumption) != null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.fragment_data_consumption, DataConsumptionFragment.newInstance()).commit();
        }
    }

    private void ensureFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager.findFragmentById(R.id.fragment_data_consumption) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_data_consumption, DataConsumptionFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_data_consumption, menu);
        this.menu = menu;
        ensureFragment();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menuItem_refresh_data_consumption).setVisible(!refreshHidden);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItem_refresh_data_consumption:
                // After reloading, the case falls through to the superclass result.
                reloadFragment();
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataLoadFailed() {
        // A failed load hides refresh, and only a later setLoading(true) shows it again;
        // setLoading(false) changes nothing.
        setRefreshVisible(false);
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            setRefreshVisible(true);
        }
    }

    private void setRefreshVisible(boolean show) {
        // Stored first so the state holds even before the menu exists; once it does, the item
        // changes at once and the menu is redrawn.
        refreshHidden = !show;
        if (menu != null) {
            menu.findItem(R.id.menuItem_refresh_data_consumption).setVisible(show);
            invalidateOptionsMenu();
        }
    }
}
