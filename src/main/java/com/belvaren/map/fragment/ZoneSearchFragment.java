/*
 * Shows a searchable list of map zones: zones are read from ZoneDbUtil on a background AsyncTask,
 * handed to a ZoneAdapter2 together with the saved filter preferences, then narrowed by the text
 * in the search box. Filters changed elsewhere arrive as sticky FiltersEvent posts on EventBus,
 * which update both the adapter and the filters-applied label. The hosting context must implement
 * ZoneActionListener or onAttach throws. The fragment is retained and inflates its view once, so
 * widgets and adapter survive configuration changes, and helper listener objects built with this
 * fragment reach its package-visible fields.
 */
package com.belvaren.map.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belvaren.alert.db.ZoneDbUtil;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.map.model.MapZone;
import com.belvaren.map.util.MapConstants;
import com.belvaren.map.adapter.ZoneAdapter2;
import com.belvaren.ui.fragment.BaseFragment;
import com.belvaren_marlin.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class ZoneSearchFragment extends BaseFragment {

    /**
     * Source of the saved filter choices read by buildFilterMap; assigned in onCreate, so it is
     * null before then.
     */
    MultiProcessPreferences preferences;

    /**
     * Helper objects built at construction with a reference back to this fragment; they are
     * attached to views in onCreateView, and the observer is registered only while the fragment is
     * resumed.
     */
    private View.OnClickListener buttonClickListener = new ZoneClearClickListener(this);

    private TextWatcher searchWatcher = new ZoneSearchTextWatcher(this);

    private DataSetObserver adapterObserver = new ZoneCountObserver(this);

    private AdapterView.OnItemClickListener itemClickListener = new ZoneItemClickListener(this);

    private View rootView;

    private ListView resultsList;
    /**
     * Created once together with the root view; applyFilters and the load task both check it for
     * null before use.
     */
    ZoneAdapter2 zoneAdapter;

    /**
     * Started in onViewCreated and cancelled in onDestroy; holds only the most recently started
     * task.
     */
    ZoneLoadTask loadTask;

    /**
     * The attached context, cast in onAttach.
     */
    ZoneActionListener listener;


    EditText searchView;

    /**
     * Filter count and result count labels; the dash between them is shown only when both are
     * visible.
     */
    TextView filterCountView;
    TextView resultCountView;
    TextView dashView;

    private ProgressBar loadingBar;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setShowTitleEnabled(true);
        setShowTitleEnabled(true);
        setHomeUpEnabled(true);
        setTitle(getString(R.string.title_fragment_set_displayed_zones));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast requires the host to implement ZoneActionListener; a host that does not
            // fails at attach time with a ClassCastException naming the context.
            listener = (ZoneActionListener) context;
        } catch(ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement SetDisplayedZoneFragment.OnUserActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps rootView and the adapter across configuration changes,
        // which lets onCreateView reuse the existing view.
        setRetainInstance(true);
        preferences = MultiProcessPreferences.getInstance(getActivity().getApplicationContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Views are inflated and wired only the first time; later calls return the same view with
        // its listeners and adapter intact.
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.fragment_set_displayed_zone, container, false);
            searchView = (EditText) rootView
                    .findViewById(R.id.zone_search_view);
            searchView.addTextChangedListener(searchWatcher);
            searchView.setOnKeyListener(new ZoneSearchKeyListener(this));
            resultsList = (ListView) rootView
                    .findViewById(R.id.listview_zone_search_results);
            zoneAdapter = new ZoneAdapter2();
            resultsList.setAdapter(zoneAdapter);
            resultsList.setOnItemClickListener(itemClickListener);
            resultsList.setOnScrollListener(new ZoneScrollListener(this));
            filterCountView = (TextView) rootView.findViewById(R.id.txt_nb_filters_applied);
            Button setFilterButton = (Button) rootView.findViewById(R.id.btn_set_filters);
            setFilterButton.setOnClickListener(buttonClickListener );
            resultCountView = (TextView) rootView.findViewById(R.id.txt_nb_results);
            dashView = (TextView) rootView.findViewById(R.id.txt_dash);
            loadingBar = (ProgressBar) rootView.findViewById(R.id.progressBar_zone_loading);
            // Shows the saved filter count right away, before any zones have loaded.
            updateFilterCount(buildFilterMap().size());
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a load still in progress; a cancelled AsyncTask does not deliver its result to
        // onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Runs on the main thread; because it is sticky, the latest posted FiltersEvent is delivered
     * again each time onResume registers the fragment. A null filters map is ignored.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(FiltersEvent event){
        HashMap<String, String> filtersMap = event.filters;
        if(filtersMap != null)
            this.applyFilters(filtersMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer and the EventBus subscription are active only between onResume and onPause.
        // The filters, posted sticky while paused, are delivered when it registers again.
        zoneAdapter
                .unregisterDataSetObserver(adapterObserver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered before the EventBus, so a sticky filter event delivered
        // during register reaches an adapter that already has its observer.
        zoneAdapter.registerDataSetObserver(adapterObserver);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new load starts every time a view is created, replacing the earlier task reference.
        loadTask = new ZoneLoadTask();
        loadTask.execute();
    }

    // Collects the saved filters that differ from their defaults
    private HashMap<String, String> buildFilterMap() {
        HashMap<String, String> filtersMap = new HashMap<>();
        // "0" is the stored default meaning no filter for region, family and type, so each key is
        // added only when another value is saved.
        String region = preferences.getString(MapConstants.FILTER_REGION_PREF_KEY, "0");
        String family = preferences.getString(MapConstants.FILTER_FAMILY_PREF_KEY, "0");
        String type = preferences.getString(MapConstants.FILTER_TYPE_PREF_KEY, "0");
        int displayed = preferences.getInt(MapConstants.FILTER_DISPLAYED_PREF_KEY, 0);
        if(!region.equals("0"))
            filtersMap.put(MapConstants.FILTER_REGION_PREF_KEY, region);
        if(!family.equals("0"))
            filtersMap.put(MapConstants.FILTER_FAMILY_PREF_KEY, family);
        if(!type.equals("0"))
            filtersMap.put(MapConstants.FILTER_TYPE_PREF_KEY, type);
        // Only displayed values 1 and 2 count as a filter; 0 or any other value adds nothing.
        // Example: region North, family and type "0", displayed 2 gives a map of region to North
        // and displayed to "2", size 2.
        switch (displayed) {
            case 1:
                filtersMap.put(MapConstants.FILTER_DISPLAYED_PREF_KEY, "1");
                break;
            case 2:
                filtersMap.put(MapConstants.FILTER_DISPLAYED_PREF_KEY, "2");
                break;
        }
        return filtersMap;
    }

    private SpannableString styleLabel(String label) {
        // Both spans cover the whole label, from 0 to its length, making it bold and coloured with
        // clsa_user_pref_blue.
        SpannableString styledText = new SpannableString(label);
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                label.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.clsa_user_pref_blue)), 0,
                label.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    private void updateFilterCount(int count) {
        if (filterCountView != null) {
            String text;
            // With no filters, the count and the dash are both hidden; the result count label is
            // left as it is.
            if (count == 0) {
                filterCountView.setVisibility(View.GONE);
                dashView.setVisibility(View.GONE);
            } else {
                // The plural resource takes count as both quantity and format argument, so 1 and 3
                // each select their matching plural form.
                text = getActivity().getResources().getQuantityString(R.plurals.numbers_of_filters_applied,
                        count,
                        count);
                filterCountView.setText(text);
                filterCountView.setVisibility(View.VISIBLE);
                // The dash appears only when the result count is also visible, as a separator
                // between the two labels.
                if(resultCountView.getVisibility() == View.VISIBLE)
                    dashView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds a multi-line styled summary: a description line only when the description is
     * non-empty, then region, family and type lines, then a point-of-contact line only when that
     * field is non-empty. Each label goes through styleLabel and each value has the current search
     * words highlighted in white.
     */
    CharSequence describeZone(MapZone zone) {
        int highlightColor = ContextCompat.getColor(getContext(), R.color.solid_white);
        CharSequence description = "";
        // The search text is trimmed and split on single spaces; for "north gate" the terms are
        // north and gate.
        List<String> searchTerms = Arrays.asList(searchView.getText().toString().trim()
                .split(" "));
        String desc = zone.getDescription();
        if (!TextUtils.isEmpty(desc)) {
            SpannableString styledText = new SpannableString(desc);
            // Highlight search terms in the description
            ZoneAdapter2.highlightTerms(styledText, highlightColor, searchTerms);
            description = TextUtils.concat(
                    styleLabel(getString(R.string.description)),
                    " ", styledText, "\n");
        }

        // Highlight search terms in the region
        SpannableString styledText = new SpannableString(
                zone.getRelevantRegion());
        ZoneAdapter2.highlightTerms(styledText, highlightColor, searchTerms);
        description = TextUtils.concat(
                description,
                styleLabel(getString(R.string.region)),
                " ", styledText, "\n");

        // Highlight search terms in the family
        styledText = new SpannableString(
                zone.getFamily());
        ZoneAdapter2.highlightTerms(styledText, highlightColor, searchTerms);
        description = TextUtils.concat(
                description,
                styleLabel(getString(R.string.family)),
                " ", styledText, "\n");

        // Highlight search terms in the type
        styledText = new SpannableString(
                zone.getType());
        ZoneAdapter2.highlightTerms(styledText, highlightColor, searchTerms);
        // The type line has no trailing newline, so the point-of-contact line adds its own leading
        // newline and the summary never ends with a line break.
        description = TextUtils.concat(
                description,
                styleLabel(getString(R.string.type)),
                " ", styledText);

        if (!TextUtils.isEmpty(zone.getPointOfContact())) {
            // Highlight search terms in the point of contact
            styledText = new SpannableString(zone.getPointOfContact());
            ZoneAdapter2.highlightTerms(styledText, highlightColor, searchTerms);
            description = TextUtils.concat(description, "\n",
                    styleLabel(getString(R.string.point_of_contact)),
                    " ", styledText);
        }
        return description;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly; the view only
        // supplies the window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void applyFilters(HashMap<String, String> filtersMap) {
        // Does nothing until onCreateView has created the adapter; otherwise the label count and
        // the adapter's filters are updated from the same map.
        if(zoneAdapter != null) {
            updateFilterCount(filtersMap.size());
            zoneAdapter.applyFilters(filtersMap);
        }
    }

    public interface ZoneActionListener {
        /**
         * Implemented by the hosting context, as enforced in onAttach.
         */
        void onZonesChanged(List<MapZone> zoneIds);
    }

    private class ZoneLoadTask extends AsyncTask<Void, Void, List<MapZone>> {

        @Override
        protected List<MapZone> doInBackground(Void... params) {
            // Runs on a background thread, keeping the database read off the main thread.
            return  ZoneDbUtil.getAllZones();
        }

        @Override
        protected void onPostExecute(List<MapZone> zones) {
            if (zoneAdapter != null) {
                // Zones are set with the saved preference filters first, then the current search
                // text is applied, so text typed while loading still takes effect.
                zoneAdapter.setZones(zones, buildFilterMap());
                zoneAdapter.getFilter().filter(searchView.getText());
            }
            // The empty view is installed only after loading ends, so the no-matches text cannot
            // show while the progress bar is still visible.
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
                TextView emptyText = (TextView) rootView.findViewById(R.id.emptyText);
                emptyText.setText(R.string.search_zone_no_matches);
                emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_standard));
                resultsList.setEmptyView(rootView
                        .findViewById(R.id.emptyViewRoot));
            }
        }
    }

    @SuppressWarnings("unused")
    public static class FiltersEvent {
        /**
         * Handed to the adapter as it is; a null map makes onEvent skip the event.
         */
        public HashMap<String, String> filters;
    }
}
