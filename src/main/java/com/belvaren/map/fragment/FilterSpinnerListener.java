/*
 * Keeps the region, family and type spinners of a ZoneSearchFilterFragment in step with one
 * another. When one spinner's selection changes, the other two are refilled with choices from the
 * fragment's collect methods, using the current selections of all three. The spinner that changed
 * is never refilled, so its own selection stays as the user left it.
 */
package com.belvaren.map.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Set;

class FilterSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ZoneSearchFilterFragment fragment;

    FilterSpinnerListener(ZoneSearchFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // Only Spinner callbacks are handled; a null or non-Spinner parent makes the call do
        // nothing.
        if (parent != null && parent instanceof Spinner) {
            Spinner changedSpinner = (Spinner) parent;
            // All three selections are read into locals before any refreshSpinner call, so
            // refilling one spinner cannot change the values used to filter the next.
            String region = (String) fragment.regionSpinner
                    .getSelectedItem();
            String family = (String) fragment.familySpinner
                    .getSelectedItem();
            String type = (String) fragment.typeSpinner
                    .getSelectedItem();
            if (changedSpinner.getId() != fragment.regionSpinner.getId()) {
                Set<String> regions;
                if (TextUtils.isEmpty(family) && TextUtils.isEmpty(type))
                    regions = fragment.collectRegions();
                else
                    regions = fragment.collectRegions();
                fragment.refreshSpinner(fragment.regionSpinner, regions);
            }
            if (changedSpinner.getId() != fragment.familySpinner.getId()) {
                Set<String> families;
                // Families are narrowed by region whenever region or type is set; with only a type
                // chosen, the region passed in is the empty selection.
                if (TextUtils.isEmpty(region) && TextUtils.isEmpty(type))
                    families = fragment.collectFamilies();
                else
                    families = fragment
                            .collectFamiliesForRegion(region);
                fragment.refreshSpinner(fragment.familySpinner, families);
            }
            if (changedSpinner.getId() != fragment.typeSpinner.getId()) {
                Set<String> types;
                // With neither region nor family chosen the full type set is used; otherwise both
                // selections go to collectTypesFor, even when one of them is empty.
                if (TextUtils.isEmpty(region) && TextUtils.isEmpty(family))
                    types = fragment.collectTypes();
                else
                    types = fragment.collectTypesFor(region,
                            family);
                fragment.refreshSpinner(fragment.typeSpinner, types);
            }

        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
