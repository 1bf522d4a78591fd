package com.belvaren.map.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.CLSAApplication;
import com.belvaren.map.model.MapZone;
import com.belvaren.map.util.MapConstants;
import com.belvaren.ui.widget.RoundedBackgroundSpan;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Zones pass through three stages: zones (raw), then filteredZones (after applyFilters), then
 * visibleZones (after the text search). Only visibleZones is counted and drawn.
 */
public class ZoneAdapter2 extends BaseAdapter implements Filterable
{
    @SuppressWarnings("unused")
    static final String TAG = "ZoneAdapter2";
    private CompoundButton.OnCheckedChangeListener checkedListener = new ZoneVisibilityListener(this);
    private Filter filter = new ZoneFilter(this);
    private LayoutInflater inflater = (LayoutInflater) CLSAApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private List<MapZone> zones = new ArrayList<>(); // raw list of zones, set from an external source
    // list of filtered zones ; these always match the SHARED_PREF_KEY_FILTER_* types values
    List<MapZone> filteredZones = new ArrayList<>();
    // list of zones finally shown ; the intersection of filteredZones, searchTerms-contained zones and the text term
    List<MapZone> visibleZones = new ArrayList<>();
    // list of current search terms ; used for highlighting
    List<String> searchTerms;
    // text term ; for use by the filter
    protected CharSequence filterText;

    /**
     * Caches a row's child views under TAG_VIEW_HOLDER so that recycled rows skip findViewById.
     */
    private class ViewHolder
    {
        TextView nameView;
        TextView reducedView;
        TextView expandedView;
        CheckBox checkBox;
        ImageView expandIcon;
    }
    
    /**
     * This is a substring test, not equality: a filter value matches any zone type that contains
     * it.
     */
    private boolean matchesType(MapZone zone, String type)
    {
        return zone.getType().contains(type);
    }
    
    @Override
    public int getCount()
    {
        return visibleZones.size();
    }
    
    @Override
    public Filter getFilter()
    {
        return filter;
    }
    
    @Override
    public Object getItem(int position)
    {
        // Returns the zone name, not the MapZone. The zone itself is on the row and checkbox under
        // TAG_ZONE.
        return visibleZones.get(position).getName();
    }
    
    @Override
    public long getItemId(int position)
    {
        // The id is the position in the current visible list, so it changes whenever filtering
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_list_zone_search, parent, false);

            holder.nameView = (TextView) convertView.findViewById(R.id.txt_zone_name);
            holder.reducedView = (TextView) convertView.findViewById(R.id.txt_zone_details_reduced);
            holder.expandedView = (TextView) convertView.findViewById(R.id.txt_zone_details_expanded);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_zone_displayed);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.img_expand_details);

            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
            // cleaning its events from the view, as this view can be recycled
            holder.checkBox.setOnCheckedChangeListener(null);
        }

        final MapZone zone = visibleZones.get(position);
        TextView nameText = holder.nameView;
        SpannableString finalName = new SpannableString(zone.getName());
        finalName = highlightTerms(finalName, holder.nameView.getCurrentTextColor(), this.searchTerms);
        nameText.setText(finalName);
        
        String detailsText = zone.getRelevantRegion() + " ; " + zone.getFamily() + " ; " + zone.getType();
        SpannableString finalDetails = new SpannableString(detailsText);
        finalDetails = highlightTerms(finalDetails, holder.reducedView.getCurrentTextColor(), this.searchTerms);
        holder.reducedView.setText(finalDetails);
        // The listener is detached at this point, so restoring the checked state does not fire
        // ZoneVisibilityListener.
        holder.checkBox.setChecked(zone.isActive());
        holder.checkBox.setTag(R.id.TAG_VIEW_POSITION, position);
        holder.checkBox.setTag(R.id.TAG_ZONE, zone);
        convertView.setTag(R.id.TAG_ZONE, zone);
        // Attached only after setChecked above, so binding a recycled row does not fire it.
        holder.checkBox.setOnCheckedChangeListener(this.checkedListener);

        // Every bound row starts collapsed, which resets any expanded state left on a recycled
        // view.
        holder.reducedView.setVisibility(View.VISIBLE);
        holder.expandedView.setVisibility(View.GONE);

        // Arrow down or up ; default is: down
        holder.expandIcon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(CLSAApplication.getContext().getResources(), R.drawable.ic_expand_more_white_24dp, null));

        return convertView;
    }

    /**
     * Tests is an entry matches a region
     *
     * @param zone   the entry to test
     * @param region the region to test
     *
     * @return true if the entry's region is a match for the filter
     */
    private boolean matchesRegion(MapZone zone, String region)
    {
        return zone.getRelevantRegion().contains(region);
    }

    /**
     * Tests is an entry matches a family
     *
     * @param zone   the entry to test
     * @param family the family to test
     *
     * @return true if the entry's family is a match for the filter
     */
    private boolean matchesFamily(MapZone zone, String family)
    {
        return zone.getFamily().contains(family);
    }

    /**
     * Returns the actual number of visible items in the list
     *
     * @return the actual number of zones in the filtered view
     */
    public int getResultCount()
    {
        return visibleZones.size();
    }

    /**
     * Sets the list of zones to work with via the adapter ; forwards this list to be filtered
     *
     * @param zones   the list of zones
     * @param filters the filters to apply, may be null
     */
    public void setZones(List<MapZone> zones, HashMap<String, String> filters)
    {
        // With null filters, filteredZones and visibleZones still hold zones from the previous
        // list until applyFilters and the filter run again.
        this.zones = zones;
        if(filters != null)
            applyFilters(filters);
        notifyDataSetChanged();
    }

    /**
     * Returns a list of all currently-available zones
     *
     * @return the currently-present zone list
     */
    public List<MapZone> getZones()
    {
        // Returns the list that was passed to setZones, not a copy.
        return this.zones;
    }

    /**
     * Searches the text for the term, case insensitive, and highlights every occurrence
     *
     * @param textString a SpannableString containing the text
     * @param textColor  to color the highlighted text
     * @param term       the term to search for highlighting ; terms are used as they are, words will not be split
     */
    public static SpannableString highlightTerm(SpannableString textString, int textColor, String term)
    {
        // searchString is the not-yet-searched tail of the text, so the tail's offset is added
        // back to get positions in the full text. For example, "abcab" with term "ab" first spans
        // 0..2 with tail "cab", then 5-3+1 = 3, so it spans 3..5.
        String searchString = textString.toString();
        // The empty-term check stops an endless loop: every string contains "", and cutting off
        // zero characters never shrinks the tail.
        while (StringUtils.containsIgnoreCase(searchString, term) && !TextUtils.isEmpty(term))
        {
            int foundIndex = StringUtils.indexOfIgnoreCase(searchString, term);
            int startIndex = textString.length() - searchString.length() + foundIndex;
            int endIndex = startIndex + term.length();
            // A style for when the text is highlighted by search
            int highlightBackgroundColor = CLSAApplication.getContext().getResources().getColor(R.color.light_red);
            textString.setSpan(new RoundedBackgroundSpan(highlightBackgroundColor, textColor), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            searchString = searchString.substring(foundIndex + term.length());
        }
        return textString;
    }

    /**
     * Searches the text for a list of terms and highlights their occurrences
     * <p/>
     * This just wraps highlightTerm() to iterate through the list of terms
     *
     * @param textString a SpannableString containing the text
     * @param textColor  to color the highlighted text
     * @param terms      the list of terms to search for highlighting, may be null
     */
    public static SpannableString highlightTerms(SpannableString textString, int textColor, List<String> terms)
    {
        // Terms are applied one after another on the same text, so spans from overlapping terms
        // stack.
        if(terms != null)
        {
            for(String term : terms)
            {
                textString = highlightTerm(textString, textColor, term);
            }
        }
        return textString;
    }

    /**
     * Filter the list of displayed zones, using a set of predefined filters
     *
     * @param filters the set of filters and values, with keys SHARED_PREF_KEY_FILTER_*
     */
    public void applyFilters(HashMap<String, String> filters)
    {
        // Works on a copy, so zones keeps every entry. visibleZones is not rebuilt here; it
        // updates only when the text filter runs again.
        ArrayList<MapZone> filteredZones = new ArrayList<>(this.zones);
        
        Iterator<MapZone> zoneIterator = filteredZones.iterator();
        while(zoneIterator.hasNext())
        {
            MapZone currentZone = zoneIterator.next();

            if(!matchesAllFilters(currentZone, filters))
                zoneIterator.remove();
        }
        
        this.filteredZones = filteredZones;
        
        notifyDataSetChanged();
    }

    /**
     * Tests is an entry matches a displayed filter value
     *
     * @param zone  the entry to test
     * @param value the value to test ; "1" for displayed zones, "2" for hidden ones
     *
     * @return true if the entry's displayed status is a match for the filter
     */
    private boolean matchesDisplayed(MapZone zone, String value)
    {
        // A value containing both "1" and "2" acts as "1" because it is tested first. Any other
        // value excludes every zone.
        if(value.contains("1"))
            return zone.isActive();
        else if(value.contains("2"))
            return !zone.isActive();
        else
            return false; // not a legit filter option!
    }
    
    /**
     * Tests if a zone matches all filters ; keys other than the known ones are ignored
     *
     * @param zone    the zone to test
     * @param filters the filters to match ; keys are SHARED_PREF_KEY_FILTER_*
     *
     * @return true if it matches for all
     */
    private boolean matchesAllFilters(MapZone zone, Map<String, String> filters)
    {
        // Keys other than the four known ones are ignored, and an empty map keeps every zone.
        boolean result = true;
        
        for(String currentKey : filters.keySet())
        {
            if((currentKey.equals(MapConstants.FILTER_DISPLAYED_PREF_KEY) && !matchesDisplayed(zone, filters.get(currentKey)))
                || (currentKey.equals(MapConstants.FILTER_REGION_PREF_KEY) && !matchesRegion(zone, filters.get(currentKey)))
                || (currentKey.equals(MapConstants.FILTER_FAMILY_PREF_KEY) && !matchesFamily(zone, filters.get(currentKey)))
                || (currentKey.equals(MapConstants.FILTER_TYPE_PREF_KEY) && !matchesType(zone, filters.get(currentKey))))
            {
                result = false;
                break;
            }
        }
        
        return result;
    }
}
