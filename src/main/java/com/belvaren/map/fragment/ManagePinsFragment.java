/*
 * Shows the saved pins in a searchable list and keeps that list in step with edits and deletions.
 * onCreateView inflates the layout, wires the search field and list to helper listeners, loads all
 * markers into a MarkerSearchAdapter filtered by the current search text, and then shows the
 * result count. The helper classes reach back into the package-private fields to read the adapter,
 * clear the search or refresh the count. updatePin and removePin change the loaded list by pin
 * timestamp and re-run the filter, and the count observer is attached only between onResume and
 * onPause.
 */
package com.belvaren.map.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.map.adapter.MarkerSearchAdapter;
import com.belvaren.alert.db.MarkerDao;
import com.belvaren.contact.model.Waypoint;
import com.belvaren.settings.UserSettings;
import com.belvaren.ui.fragment.BaseFragment;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.util.List;

/**
 * Class used to manage the existing pins
 */
public class ManagePinsFragment extends BaseFragment {

    private View rootView;
    EditText searchView;
    MarkerSearchAdapter adapter;
    private ListView resultsList;
    TextView resultCountView;
    /**
     * Pins as loaded from MarkerDao; updatePin and removePin search and change this list, matching
     * pins by timestamp.
     */
    List<Waypoint> pins;

    private DataSetObserver dataObserver = new ResultCountObserver(this);
    private AdapterView.OnItemClickListener itemClickListener = new PinItemClickListener(this);
    private TextWatcher textWatcher = new PinSearchTextWatcher(this);

    /**
     * getQuantityString picks the plural form for the count and formats the count into it, so 1
     * gives the singular wording and 5 the plural. Nothing happens until both the view and the
     * adapter exist.
     */
    final void updateResultCount() {
        if ((resultCountView != null) && (adapter != null)) {
            resultCountView.setVisibility(View.VISIBLE);
            final String s = getResources().getQuantityString(R.plurals.numbers_of_results, adapter.getCount(), adapter.getCount());
            resultCountView.setText(s);
        }
    }

    /**
     * Reads searchView, so it must run after the search field is found. Each call replaces the
     * adapter, which the list must then be given again.
     */
    private void loadPins() {
        adapter = new MarkerSearchAdapter(this.getContext());
        pins = MarkerDao.getAllMarkers(getActivity());
        adapter.setMarkers(pins);
        adapter.getFilter().filter(searchView.getText());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across configuration changes, but onCreateView
        // still rebuilds the adapter for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_settings_manage_pins,
                container, false);

        searchView = rootView.findViewById(R.id.pins_search_view);
        searchView.addTextChangedListener(textWatcher);
        searchView.setOnKeyListener(new SearchKeyListener(this));

        resultsList = rootView.findViewById(R.id.listview_pins_search_results);
        // This comes after searchView is set because loadPins filters with its text, and before
        // setAdapter so the list gets the new adapter.
        loadPins();
        resultsList.setAdapter(adapter);

        resultsList.setOnItemClickListener(itemClickListener);
        resultsList.setOnScrollListener(new PinsScrollListener(this));

        resultCountView = rootView.findViewById(R.id.txt_nb_results);
        // The count view is found only here, so this first call shows the count for the adapter
        // just loaded.
        updateResultCount();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the observer is attached once and is not
        // kept while the fragment is paused.
        adapter.unregisterDataSetObserver(dataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.registerDataSetObserver(dataObserver);
    }

    /**
     * Gets a formatted String describing a pin
     *
     * @param pin The pin to be described
     * @return the String describing the pin that was passed as a parameter
     */
    private String describePin(Waypoint pin) {

        // Builds, in order: the name and a blank line if the name is non-empty, the latitude, a
        // newline, the longitude, then a blank line and the description if it is non-empty. For a
        // pin named Dock with no description, the result is Dock, a blank line, then the two
        // coordinate lines.
        String pinDescription = "";

        if (pin.getName() != null && !pin.getName().equals("")) {
            pinDescription = pinDescription + pin.getName() + "\n" + "\n";
        }


        // The same mode is applied to both coordinate lines below.
        int locationFormat = UserSettings.getInstance(this.getContext()).getLocationMode();

        pinDescription += FormatUtils.formatCoordinate(String.valueOf(pin.getPoint().getLatitude()), locationFormat) + "\n" +
                FormatUtils.formatCoordinateSouthWest(String.valueOf(pin.getPoint().getLongitude()), locationFormat);


        if (pin.getDescription() != null && !pin.getDescription().equals("")) {
            pinDescription = pinDescription + "\n" + "\n" + pin.getDescription();
        }

        return pinDescription;
    }

    public void updatePin(String name, String description, long pinId) {

        // check if found pin
        for (Waypoint pin : pins) {
            // The timestamp serves as the pin's identifier and only the first match is edited.
            // With no match the list is left unchanged but is still refreshed.
            if (pinId == pin.getTimestamp()) {
                pin.setName(name);
                pin.setDescription(description);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        // Re-running the filter with the current search text rebuilds the shown results, so they
        // reflect the edit under the active search.
        adapter.getFilter().filter(searchView.getText());
    }

    public void removePin(long pinId) {

        // check if found marker
        for (int i = 0; i < pins.size(); i++) {
            Waypoint pin = pins.get(i);
            if (pinId == (pin.getTimestamp())) {
                // Removing by index and leaving the loop at once means the loop never continues
                // over the shortened list.
                pins.remove(i);
                break;
            }
        }

        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(searchView.getText());
    }

    /**
     * Keep the keyboard from rendering the screen
     *
     * @param ctx     :    the context
     * @param keyView : the view necessitating the keyboard
     */
    public static void hideKeyboard(Context ctx, View keyView) {
        InputMethodManager manager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly; the view only
        // supplies the window token.
        manager.hideSoftInputFromWindow(
                keyView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
