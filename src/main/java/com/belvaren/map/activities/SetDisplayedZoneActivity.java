/*
 * Switches one container between a zone search fragment and a search filter fragment, tracking the
 * shown type in displayedFragmentType and one fragment instance per type in fragmentsByType.
 * showFragment is the single path that replaces the container, records the type and stores the
 * instance, tagging it with the type's toString. On recreation, restoreState reads back the saved
 * type and the saved key list and finds each fragment again by that tag. A zone change opens a new
 * filter fragment and keeps the zones for getZones; applying or cancelling filters returns to the
 * search fragment, and applied filters are posted as a sticky event.
 */
package com.belvaren.map.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.map.fragment.ZoneSearchFilterFragment;
import com.belvaren.map.fragment.ZoneSearchFragment;
import com.belvaren.map.model.MapZone;
import com.belvaren.ui.BaseActivity;
import com.belvaren.ui.fragment.ActionCallback;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SetDisplayedZoneActivity
        extends BaseActivity
        implements ZoneSearchFragment.ZoneActionListener,
        ZoneSearchFilterFragment.OnUserActionListener {

    /**
     * Holds at most one fragment per type and is rebuilt empty in each onCreate, so only entries
     * found again by restoreState survive recreation.
     */
    private Map<ZoneFragmentType, Fragment> fragmentsByType;
    /**
     * Null until a fragment is shown or restored; onCreate treats null as a first start.
     */
    private ZoneFragmentType displayedFragmentType;

    private static final String KEY_FRAGMENT_TAGS = "state_fragments_by_tag_keys";
    private static final String KEY_DISPLAYED_FRAGMENT = "state_displayed_fragments";
    private List<MapZone> filters;

    /**
     * Reuses the stored search fragment when there is one, so its state is kept across a round
     * trip through the filter screen; either way the container is replaced.
     */
    private void showDisplayedZoneFragment() {
        ZoneSearchFragment searchZoneFragment = (ZoneSearchFragment) fragmentsByType.get(ZoneFragmentType.SET_DISPLAYED_ZONE);
        if (searchZoneFragment != null) {
            showFragment(searchZoneFragment, ZoneFragmentType.SET_DISPLAYED_ZONE);
        } else {
            searchZoneFragment = new ZoneSearchFragment();
            showFragment(searchZoneFragment, ZoneFragmentType.SET_DISPLAYED_ZONE);
        }
    }

    /**
     * Returns null when nothing has been shown yet or the fragment for the shown type was not
     * found again.
     */
    private Fragment currentFragment() {
        return fragmentsByType.get(displayedFragmentType);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        displayedFragmentType = savedInstanceState.getParcelable(KEY_DISPLAYED_FRAGMENT);

        ArrayList<ZoneFragmentType> keys
                = savedInstanceState.getParcelableArrayList(KEY_FRAGMENT_TAGS);

        if (keys != null) {
            FragmentManager fm = getSupportFragmentManager();
            for (ZoneFragmentType key : keys) {
                // Tags come from showFragment, so each key's toString finds the fragment the
                // system restored; keys whose fragment was not restored are skipped.
                Fragment frag = fm.findFragmentByTag(key.toString());
                if (frag != null) {
                    fragmentsByType.put(key, frag);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before restoreState, which fills it.
        fragmentsByType = new HashMap<>();

        setContentView(R.layout.activity_set_displayed_zone);

        restoreState(savedInstanceState);

        // With a restored type the system has already put the fragment back into the container, so
        // adding one here would replace it.
        if (displayedFragmentType == null) {
            showDisplayedZoneFragment();
        }
    }

    @Override
    public void onBackPressed() {
        if (currentFragment() == null || !(currentFragment() instanceof ActionCallback)) {
            super.onBackPressed();
        } else {
            ((ActionCallback) currentFragment()).onAction();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // From the search screen up leaves to MapSettingsActivity, from the filter screen it
            // returns to search; the event counts as handled in every case.
            if (displayedFragmentType == ZoneFragmentType.SET_DISPLAYED_ZONE) {
                Intent upIntent = new Intent(this, MapSettingsActivity.class);
                NavUtils.navigateUpTo(this, upIntent);
            } else if (displayedFragmentType == ZoneFragmentType.SET_SEARCH_FILTER) {
                showDisplayedZoneFragment();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_DISPLAYED_FRAGMENT, displayedFragmentType);
        // The keys are saved as a list of parcelable enums so restoreState can rebuild every tag.
        outState.putParcelableArrayList(KEY_FRAGMENT_TAGS,
                new ArrayList<>(fragmentsByType.keySet()));
    }

    private void showFragment(Fragment fragment, ZoneFragmentType fragmentType) {
        FragmentTransaction fragmentTransaction
                = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.root_search_zone, fragment, fragmentType.toString());
        fragmentTransaction.commit();

        // Type and map are updated right away, although the commit itself runs later.
        this.displayedFragmentType = fragmentType;
        fragmentsByType.put(fragmentType, fragment);
    }

    @Override
    public void onZonesChanged(List<MapZone> updatedZones) {
        // A fresh filter fragment is created on every zone change. The zones are kept afterwards
        // for getZones, which returns null until this has run once.
        Fragment filtersFromZoneFragment = new ZoneSearchFilterFragment();
        showFragment(filtersFromZoneFragment, ZoneFragmentType.SET_SEARCH_FILTER);
        filters = updatedZones;

    }

    public List<MapZone> getZones() {
        return filters;
    }


    @Override
    public void onFiltersApplied(HashMap<String, String> filters) {
        // The event is only posted once a search fragment has existed; posting it sticky keeps it
        // for a subscriber that registers after the search fragment is shown again.
        if (fragmentsByType.containsKey(ZoneFragmentType.SET_DISPLAYED_ZONE)) {
            ZoneSearchFragment.FiltersEvent filtersEvent = new ZoneSearchFragment.FiltersEvent();
            filtersEvent.filters = filters;
            EventBus.getDefault().postSticky(filtersEvent);
        }
        showDisplayedZoneFragment();

    }
    @Override
    public void onFilterCancelled() {
        showDisplayedZoneFragment();
    }

    /**
     * Parcelled by ordinal, so reordering the constants changes what a saved state maps to.
     */
    enum ZoneFragmentType implements Parcelable {
        SET_DISPLAYED_ZONE, SET_SEARCH_FILTER;

        public static final Creator<ZoneFragmentType> CREATOR
                = new ZoneFragmentTypeCreator();

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int i) {
            out.writeInt(ordinal());
        }

    }
}
