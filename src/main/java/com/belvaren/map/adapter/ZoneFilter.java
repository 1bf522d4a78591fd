package com.belvaren.map.adapter;

import android.text.TextUtils;
import android.widget.Filter;

import com.belvaren.map.model.MapZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Search-text filter for ZoneAdapter2. It narrows the adapter's filteredZones down to
 * visibleZones. Android runs performFiltering on a worker thread and publishResults on the UI
 * thread.
 */
class ZoneFilter extends android.widget.Filter
{
    final ZoneAdapter2 adapter;
    
    ZoneFilter(ZoneAdapter2 adapter)
    {
        super();
        this.adapter = adapter;
    }
    
    /**
     * A zone is kept only if every term is found in at least one of its text fields. An empty term
     * list keeps every zone.
     */
    private List<MapZone> filterByTerms(List<String> terms)
    {
        // Since we are doing the filtering word by word, all words must be present as a MATCH
        ArrayList<MapZone> results = new ArrayList<>();
        
        for(MapZone currentZone : this.adapter.filteredZones)
        {
            boolean siftedOut = false;
            for(String currentTerm : terms)
            {
                if(!matchesTerm(currentZone, currentTerm))
                {
                    siftedOut = true;
                    break;
                }
            }
            
            if(!siftedOut)
            {
                results.add(currentZone);
            }
        }
        
        return results;
    }
    
    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        // Save the filtering text
        this.adapter.filterText = constraint.toString();
        
        List<MapZone> finalResults;
        // A doubled space yields an empty term, for example "a  b" becomes ["a", "", "b"]. An
        // empty term matches any non-null field, so it never removes a zone.
        if(!TextUtils.isEmpty(constraint))
        {
            // Save the list of search terms, for later reference
            this.adapter.searchTerms = Arrays.asList(constraint.toString().trim().split(" "));
            finalResults = filterByTerms(this.adapter.searchTerms);
        }
        else
        {
            // Null terms also turn off highlighting in getView. The result then shares the same
            // list object as filteredZones.
            this.adapter.searchTerms = null;
            // reproduce the list that we started with
            finalResults = this.adapter.filteredZones;
        }
        
        FilterResults results = new FilterResults();
        results.values = finalResults;
        results.count = finalResults.size();
        
        return results;
    }
    
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        this.adapter.visibleZones = (ArrayList<MapZone>)results.values;
        
        // An empty result invalidates the list instead of only reporting a data change.
        if(results.count > 0)
        {
            this.adapter.notifyDataSetChanged();
        }
        else
        {
            this.adapter.notifyDataSetInvalidated();
        }
    }
    
    /**
     * Tests is an entry matches a term, case insensitive
     *
     * @param zone the entry to test
     * @param term the term to test
     *
     * @return true if the term is found in any of the zone's text fields
     */
    private boolean matchesTerm(MapZone zone, String term)
    {
        return
            StringUtils.containsIgnoreCase(zone.getName(), term) ||
            StringUtils.containsIgnoreCase(zone.getFamily(), term) ||
            StringUtils.containsIgnoreCase(zone.getType(), term) ||
            StringUtils.containsIgnoreCase(zone.getRelevantRegion(), term) ||
            StringUtils.containsIgnoreCase(zone.getDescription(), term) ||
            StringUtils.containsIgnoreCase(zone.getPointOfContact(), term);
    }
}
