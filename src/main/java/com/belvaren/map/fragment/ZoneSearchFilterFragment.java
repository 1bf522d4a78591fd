/*
 * Lets the user narrow the map's zones by region, family, type and a displayed yes/no choice,
 * using four spinners filled from a zone list. onCreate builds the adapters with only the
 * no-selection entry. onCreateView binds them to spinners, and onViewCreated reapplies positions
 * from a saved bundle. onResume then gets zones from the host activity, or from the database in
 * the background, and restoreSavedSelections fills the adapters and selects the values stored in
 * preferences. On save, non-empty choices are written to preferences and passed to the host;
 * leaving with unsaved changes asks for confirmation first.
 */
package com.belvaren.map.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.map.activities.SetDisplayedZoneActivity;
import com.belvaren.map.model.MapZone;
import com.belvaren.map.util.MapConstants;
import com.belvaren.ui.fragment.ActionCallback;
import com.belvaren.ui.fragment.BaseFragment;
import com.belvaren.ui.fragment.SaveDiscardDialogFragment;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

public class ZoneSearchFilterFragment extends BaseFragment implements ActionCallback, SaveDiscardDialogFragment.SaveDiscardListener {

    /**
     * Implemented by the host activity, which onAttach casts to this type; it receives the applied
     * filter map or the cancellation.
     */
    public interface OnUserActionListener {

        void onFiltersApplied(HashMap<String, String> saveFilters);

        void onFilterCancelled();
    }

    /**
     * Reads every zone off the main thread; onPostExecute then runs on the main thread, so it can
     * touch the spinners.
     */
    private class LoadZonesTask extends AsyncTask<Void, Void, List<MapZone>> {

        @Override
        protected List<MapZone> doInBackground(Void... voidArr) {
            return ZoneDbUtil.getAllZones();
        }

        @Override
        protected void onPostExecute(List<MapZone> list) {
            // Replacing zones before restoring matters because the collect methods read this
            // field.
            zones = list;
            restoreSavedSelections();
        }
    }

    private static final int DEFAULT_POSITION = 0;
    /**
     * Bundle keys for the four spinner positions, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static final String DISPLAYED_SPINNER_KEY = "displayed_spinner_selection";
    private static final String FAMILY_SPINNER_KEY = "family_spinner_selection";
    private static final String REGION_SPINNER_KEY = "region_spinner_selection";
    private static final String TYPE_SPINNER_KEY = "type_spinner_selection";
    ZoneSearchFilterFragment.OnUserActionListener listener;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    ZoneSearchFilterFragment.LoadZonesTask loadTask;
    Spinner regionSpinner, familySpinner, typeSpinner;
    private Spinner displayedSpinner;
    private ArrayAdapter<String> regionAdapter;
    private ArrayAdapter<String> familyAdapter;
    private ArrayAdapter<String> typeAdapter;
    private ArrayAdapter<String> displayedAdapter;
    private List<MapZone> zones;
    private MultiProcessPreferences preferences;
    /**
     * Position 0 of every adapter holds this label. It is also the default for missing
     * preferences, so an unset filter compares equal to an unselected spinner.
     */
    private String noSelectionLabel;
    /**
     * Set by onViewCreated when positions came from a bundle, so restoreSavedSelections skips
     * preferences; onPause clears it.
     */
    private boolean spinnersRestored = false;

    // Listen for when the user selects from a spinner, and update the other spinner lists.
    AdapterView.OnItemSelectedListener itemSelectedListener = new FilterSpinnerListener(this);

    private View.OnClickListener cancelClickListener = new ClearFilterClickListener(this);

    private View.OnClickListener saveClickListener = new SaveFilterClickListener(this);


    /**
     * Resets only the spinners; preferences keep their values until the user saves.
     */
    private void clearAllFilters() {
        this.displayedSpinner.setSelection(0);
        this.regionSpinner.setSelection(0);
        this.familySpinner.setSelection(0);
        this.typeSpinner.setSelection(0);
        Toast.makeText(getActivity(), R.string.toast_clear_all_filters, Toast.LENGTH_SHORT).show();
    }

    private void configureActionBar() {
        setHomeUpEnabled(true);
        setTitle(getString(R.string.title_fragment_zone_search_filter));
    }

    private void createAdapters() {
        // The region, family and type lists are mutable ArrayLists because replaceAdapterItems
        // clears and refills them, which a fixed-size Arrays.asList list would reject with
        // UnsupportedOperationException.
        List listRegion = new ArrayList<>(Arrays.asList(new String[]{this.noSelectionLabel}));
        this.regionAdapter = new ZoneSpinnerAdapter(getActivity(), R.layout.clsa_spinner_item, listRegion);
        this.regionAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);
        List listFamily = new ArrayList<>(Arrays.asList(new String[]{this.noSelectionLabel}));
        this.familyAdapter = new ZoneSpinnerAdapter(getActivity(), R.layout.clsa_spinner_item, listFamily);
        this.familyAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);
        List listType = new ArrayList<>(Arrays.asList(new String[]{this.noSelectionLabel}));
        this.typeAdapter = new ZoneSpinnerAdapter(getActivity(), R.layout.clsa_spinner_item, listType);
        this.typeAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);
        // The displayed list is never replaced, so its positions are fixed: 0 no selection, 1 yes,
        // 2 no. That position is what gets stored, not the text.
        List listDisplayed = Arrays.asList(new String[]{this.noSelectionLabel, getString(R.string.yes), getString(R.string.no)});
        this.displayedAdapter = new ZoneSpinnerAdapter(getActivity(), R.layout.clsa_spinner_item, listDisplayed);
        this.displayedAdapter.setDropDownViewResource(R.layout.spinner_mapping_zone_dropdown_item);
    }

    /**
     * A TreeSet gives sorted, duplicate-free values, so adapter position i+1 maps to set index i.
     * A null family makes add throw NullPointerException under natural ordering.
     */
    final Set<String> collectFamilies() {
        Set<String> treeSet = new TreeSet<>();
        for (MapZone zone : zones) {
            treeSet.add(zone.getFamily());
        }
        return treeSet;
    }

    final Set<String> collectRegions() {
        Set<String> treeSet = new TreeSet<>();
        for (MapZone zone : zones) {
            treeSet.add(zone.getRelevantRegion());
        }
        return treeSet;
    }

    final Set<String> collectTypes() {
        Set<String> treeSet = new TreeSet<>();
        for (MapZone zone : this.zones) {
            treeSet.add(zone.getType());
        }
        return treeSet;
    }

    /**
     * Compares stored preferences with the current spinners. A filter that was never saved reads
     * back as noSelectionLabel (or 0 for displayed), so an untouched form matches and reports no
     * changes.
     */
    private boolean hasUnsavedChanges() {
        String savedRegion = this.preferences.getString(MapConstants.FILTER_REGION_PREF_KEY, this.noSelectionLabel);
        String savedFamily = this.preferences.getString(MapConstants.FILTER_FAMILY_PREF_KEY, this.noSelectionLabel);
        String savedType = this.preferences.getString(MapConstants.FILTER_TYPE_PREF_KEY, this.noSelectionLabel);
        int savedDisplayedPos = this.preferences.getInt(MapConstants.FILTER_DISPLAYED_PREF_KEY, 0);
        String displayedRegion = this.regionAdapter.getItem(this.regionSpinner.getSelectedItemPosition());
        String displayedFamily = this.familyAdapter.getItem(this.familySpinner.getSelectedItemPosition());
        String displayedType = this.typeAdapter.getItem(this.typeSpinner.getSelectedItemPosition());
        int displayedPosition = this.displayedSpinner.getSelectedItemPosition();
        // Displayed is compared by position rather than text, matching how saveFilters stores it.
        return !(savedRegion.equals(displayedRegion) && savedFamily.equals(displayedFamily) && savedType.equals(displayedType) && savedDisplayedPos == displayedPosition);
    }

    /**
     * Refills the region, family and type adapters from the full zone list and selects stored
     * values, unless bundle positions were already applied.
     */
    private void restoreSavedSelections() {
        int selected;
        if (!this.spinnersRestored) {
            String savedRegion = this.preferences.getString(MapConstants.FILTER_REGION_PREF_KEY, this.noSelectionLabel);
            String savedFamily = this.preferences.getString(MapConstants.FILTER_FAMILY_PREF_KEY, this.noSelectionLabel);
            String savedType = this.preferences.getString(MapConstants.FILTER_TYPE_PREF_KEY, this.noSelectionLabel);
            Set<String> listRegion = collectRegions();
            replaceAdapterItems(this.regionAdapter, listRegion);
            // Set index plus one gives the adapter position, since the label sits first. With
            // regions {East, North, West} and "North" saved, the index is 1 and the selection 2. A
            // value that is absent, including the default label, gives -1 and leaves the spinner
            // as it is.
            selected = indexOfValue(listRegion, savedRegion);
            if (selected != -1) {
                this.regionSpinner.setSelection(selected + 1);
            }
            Set<String> listFamily = collectFamilies();
            replaceAdapterItems(this.familyAdapter, listFamily);
            selected = indexOfValue(listFamily, savedFamily);
            if (selected != -1) {
                this.familySpinner.setSelection(selected + 1);
            }
            Set<String> listType = collectTypes();
            replaceAdapterItems(this.typeAdapter, listType);
            selected = indexOfValue(listType, savedType);
            if (selected != -1) {
                this.typeSpinner.setSelection(selected + 1);
            }
            // Stored values are only positions 1 or 2, and the default is 0, so this selection is
            // always applied.
            int savedDisplayed = this.preferences.getInt(MapConstants.FILTER_DISPLAYED_PREF_KEY, 0);
            if (savedDisplayed != -1) {
                this.displayedSpinner.setSelection(savedDisplayed);
            }
        }
        // The cascade listener is attached only after the adapters are filled and the saved
        // selections are applied. The spinners are new after a rotation, so it is attached
        // whether they came back from the saved state or from the preferences.
        this.regionSpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.familySpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.typeSpinner.setOnItemSelectedListener(this.itemSelectedListener);
    }

    /**
     * Writes each non-zero selection to preferences and the returned map, and removes the key for
     * position 0 so later reads fall back to the defaults. Displayed "no" at position 2 goes into
     * preferences as int 2 and into the map as the string "2".
     */
    final HashMap<String, String> saveFilters() {
        HashMap<String, String> result = new HashMap<>();
        String savedRegion = this.regionAdapter.getItem(this.regionSpinner.getSelectedItemPosition());
        String savedFamily = this.familyAdapter.getItem(this.familySpinner.getSelectedItemPosition());
        String savedType = this.typeAdapter.getItem(this.typeSpinner.getSelectedItemPosition());
        int savedDisplayed = this.displayedSpinner.getSelectedItemPosition();
        String savedDisplayedString = String.valueOf(savedDisplayed);
        if (this.regionSpinner.getSelectedItemPosition() != 0) {
            result.put(MapConstants.FILTER_REGION_PREF_KEY, savedRegion);
            this.preferences.putString(MapConstants.FILTER_REGION_PREF_KEY, savedRegion);
        } else {
            this.preferences.remove(MapConstants.FILTER_REGION_PREF_KEY);
        }
        if (this.familySpinner.getSelectedItemPosition() != 0) {
            result.put(MapConstants.FILTER_FAMILY_PREF_KEY, savedFamily);
            this.preferences.putString(MapConstants.FILTER_FAMILY_PREF_KEY, savedFamily);
        } else {
            this.preferences.remove(MapConstants.FILTER_FAMILY_PREF_KEY);
        }
        if (this.typeSpinner.getSelectedItemPosition() != 0) {
            result.put(MapConstants.FILTER_TYPE_PREF_KEY, savedType);
            this.preferences.putString(MapConstants.FILTER_TYPE_PREF_KEY, savedType);
        } else {
            this.preferences.remove(MapConstants.FILTER_TYPE_PREF_KEY);
        }
        if (this.displayedSpinner.getSelectedItemPosition() != 0) {
            result.put(MapConstants.FILTER_DISPLAYED_PREF_KEY, savedDisplayedString);
            this.preferences.putInt(MapConstants.FILTER_DISPLAYED_PREF_KEY, savedDisplayed);
        } else {
            this.preferences.remove(MapConstants.FILTER_DISPLAYED_PREF_KEY);
        }
        return result;
    }

    /**
     * Any dialog already under this tag is removed in the same transaction, so only one is shown.
     * The target fragment lets the dialog reach this fragment's SaveDiscardListener methods.
     */
    private void showExitConfirmation() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("set_filter_exit_dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        SaveDiscardDialogFragment dialog = SaveDiscardDialogFragment.newInstance();
        dialog.setTitleRes(R.string.unsaved_filters);
        dialog.setPositiveRes(R.string.apply_filters);
        dialog.setTargetFragment(this, 0);
        dialog.show(transaction, "set_filter_exit_dialog");
    }

    /**
     * Back or up navigation: the host is told to cancel straight away when nothing differs from
     * what is stored.
     */
    @Override
    public void onAction() {
        if (hasUnsavedChanges()) {
            showExitConfirmation();
        } else {
            this.listener.onFilterCancelled();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails on attach with a message naming it,
        // not later on first use.
        try {
            this.listener = (ZoneSearchFilterFragment.OnUserActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ZoneSearchFilterFragment.OnUserActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so adapters, zones and preferences persist
        // while only the views are recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        this.noSelectionLabel = getString(R.string.no_selection);
        // Adapters exist before any view does, so onCreateView can bind them and rebinds the same
        // ones after a rotation.
        createAdapters();
        this.preferences = MultiProcessPreferences.getInstance(getActivity().getApplicationContext());
        // An empty list keeps the collect methods usable before any zones arrive.
        this.zones = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_zone_search_filter, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        configureActionBar();
        View view = inflater.inflate(R.layout.fragment_zone_search_filter, container, false);
        this.regionSpinner = (Spinner) view.findViewById(R.id.spinner_region_filter);
        this.regionSpinner.setAdapter(this.regionAdapter);
        this.familySpinner = (Spinner) view.findViewById(R.id.spinner_family_filter);
        this.familySpinner.setAdapter(this.familyAdapter);
        this.typeSpinner = (Spinner) view.findViewById(R.id.spinner_type_filter);
        this.typeSpinner.setAdapter(this.typeAdapter);
        this.displayedSpinner = (Spinner) view.findViewById(R.id.spinner_displayed_filter);
        // The retained adapters keep their items, so new spinners show the filled lists without
        // another load.
        this.displayedSpinner.setAdapter(this.displayedAdapter);
        ((Button) view.findViewById(R.id.btn_cancel_filters)).setOnClickListener(this.cancelClickListener);
        ((Button) view.findViewById(R.id.btn_save_filters)).setOnClickListener(this.saveClickListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.loadTask != null) {
            // With cancel(true), AsyncTask skips onPostExecute, so a finished load cannot touch a
            // destroyed fragment.
            this.loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_clear_all_filters) {
            return super.onOptionsItemSelected(item);
        }
        clearAllFilters();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next onResume without a new bundle fills and selects from preferences again.
        this.spinnersRestored = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard for whatever view has focus; nothing is done when no view has focus.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        // The host must be SetDisplayedZoneActivity, or this cast throws ClassCastException.
        this.zones = ((SetDisplayedZoneActivity) getActivity()).getZones();
        // With a null or empty list, the database is read instead and restoreSavedSelections runs
        // later from onPostExecute. Otherwise it runs here.
        if (CollectionUtils.isEmpty(this.zones)) {
            this.loadTask = new ZoneSearchFilterFragment.LoadZonesTask();
            this.loadTask.execute(new Void[0]);
            return;
        }
        restoreSavedSelections();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Positions, not values, are saved; they stay valid because the retained adapters keep the
        // same items.
        outState.putInt(DISPLAYED_SPINNER_KEY, this.displayedSpinner.getSelectedItemPosition());
        outState.putInt(REGION_SPINNER_KEY, this.regionSpinner.getSelectedItemPosition());
        outState.putInt(FAMILY_SPINNER_KEY, this.familySpinner.getSelectedItemPosition());
        outState.putInt(TYPE_SPINNER_KEY, this.typeSpinner.getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView and before onResume, so the spinners exist and the flag is set
        // before restoreSavedSelections checks it.
        if (savedInstanceState != null) {
            this.displayedSpinner.setSelection(savedInstanceState.getInt(DISPLAYED_SPINNER_KEY));
            this.regionSpinner.setSelection(savedInstanceState.getInt(REGION_SPINNER_KEY));
            this.familySpinner.setSelection(savedInstanceState.getInt(FAMILY_SPINNER_KEY));
            this.typeSpinner.setSelection(savedInstanceState.getInt(TYPE_SPINNER_KEY));
            this.spinnersRestored = true;
        }
    }

    /**
     * Returns the families available for the given region, or all families when no region is selected.
     */
    Set<String> collectFamiliesForRegion(String region) {
        // Matching uses contains, a substring test, so region "North" also takes zones whose
        // region is "North East". The no-selection label returns every family.
        Set<String> familyList = new TreeSet<>();
        if (this.noSelectionLabel.equals(region)) {
            familyList = collectFamilies();
        } else {
            for (MapZone zone : this.zones) {
                if (zone.getRelevantRegion().contains(region)) {
                    familyList.add(zone.getFamily());
                }
            }
        }
        return familyList;
    }

    @Override
    public void onSaveChosen(int positiveButtonId) {
        Toast.makeText(getActivity(), getString(R.string.filters_saved), Toast.LENGTH_SHORT).show();
        this.listener.onFiltersApplied(saveFilters());
    }

    @Override
    public void onDiscardChosen(int negativeButtonId) {
        Toast.makeText(getActivity(), R.string.cancel_filter_selection, Toast.LENGTH_SHORT).show();
        this.listener.onFilterCancelled();
    }

    /**
     * The neutral choice does nothing here, so the current selections remain on screen.
     */
    @Override
    public void onCancelChosen(int neutralButtonId) {
    }

    /**
     * @param spinner the spinner whose selections will be updated
     * @param choices the new list of all possible values for the spinner
     */
    void refreshSpinner(Spinner spinner, Set<String> choices) {
        // The current value is read before the adapter is cleared, because clearing loses the
        // selection. It is then looked up by text in the new list; a value that is missing or the
        // label goes back to position 0.
        String selected = (String) spinner.getSelectedItem();
        //noinspection unchecked
        replaceAdapterItems((ArrayAdapter<String>) spinner.getAdapter(), choices);
        if (!selected.equals(this.noSelectionLabel) && choices.contains(selected)) {
            // getPosition counts the label at position 0, so no offset is added here, unlike in
            // restoreSavedSelections.
            spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(selected));
        } else {
            spinner.setSelection(0);
        }
    }

    /**
     * Walks a copy of the set in its iteration order, so the result is the set index, or -1 when
     * the value is absent.
     */
    private int indexOfValue(Set<String> valuesList, String value) {
        int returnValue = -1;
        List<String> values = new ArrayList<>(valuesList);
        for (int i = 0; i < valuesList.size(); ++i) {
            if (values.get(i).equals(value)) {
                return i;
            }
        }
        return returnValue;
    }

    /**
     * Clear the items in the adapter and refresh the data to the given list,
     * with the "none" option in the first position.
     *
     * @param adapter the adapter that needs to display the options.
     * @param items   the items to put in the adapter
     */
    private void replaceAdapterItems(ArrayAdapter<String> adapter, Set<String> items) {
        // Keeps the rule that position 0 is the no-selection label in every refilled adapter,
        // which saveFilters and the position checks rely on.
        adapter.clear();
        adapter.add(this.noSelectionLabel);
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the types available for the given region and family.
     */
    Set<String> collectTypesFor(String region, String family) {
        // Neither chosen gives every type. Otherwise a zone counts if both values match, or only
        // the family matches with no region chosen, or only the region matches with no family
        // chosen.
        boolean regionNotSelected = this.noSelectionLabel.equals(region);
        boolean familyNotSelected = this.noSelectionLabel.equals(family);
        Set<String> availableTypes;
        if (regionNotSelected && familyNotSelected) {
            availableTypes = collectTypes();
        } else {
            availableTypes = new TreeSet<>();
            for (MapZone zone : this.zones) {
            /*
               Include the type if the MapZone family contains the family value and either the region
               contains the region value or the region is not selected, or the family is not selected
               and the region contains the region value.
             */
                if ((zone.getFamily().contains(family) && zone.getRelevantRegion().contains(region)) ||
                        (regionNotSelected && (zone.getFamily().contains(family))) ||
                        (familyNotSelected && (zone.getRelevantRegion().contains(region)))) {
                    String type = zone.getType();
                    availableTypes.add(type);
                }
            }
        }
        return availableTypes;
    }

    /**
     * Array adapter used by all four spinners. It greys out the no-selection label in the closed
     * spinner and post-processes each drop-down row.
     */
    class ZoneSpinnerAdapter extends ArrayAdapter<String> {

        public ZoneSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) super.getDropDownView(position, convertView, parent);
            // post queues the runnable on the view's UI thread to run after the current pass, once
            // the row has been laid out.
            view.post(new SingleLineRunnable(this, view));
            return view;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // The label is recognised by its text, so a zone value with the same text would
                // also be greyed.
                if (ZoneSearchFilterFragment.this.noSelectionLabel.equals(tv.getText().toString())) {
                    tv.setTextColor(ContextCompat.getColor(getContext(), R.color.solid_gray_dark));
                }
            }
            return view;
        }
    }
}
