/*
 * Looks up stored ARGOS locations for the transmitters in a SearchResult off the main thread and
 * hands the list to the callback. A date range takes precedence over the mode. The result is never
 * null, because every path that finds nothing or fails ends in an empty list.
 */
package com.belvaren.argos.search;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;

import java.util.ArrayList;

public class SearchTransmittersTask extends AsyncTask<Void, Exception, ArrayList<ArgosLocation>>
{

    private static final String TAG = "SearchTransmittersTask";

    private Context context;
    private SearchResult criteria;
    private SearchCallback callback;

    public SearchTransmittersTask(@NonNull Context context, @NonNull SearchCallback callback, @NonNull SearchResult criteria)
    {
        this.context = context;
        this.callback = callback;
        this.criteria = criteria;
    }

    @Override
    protected void onProgressUpdate(Exception... values)
    {
        super.onProgressUpdate(values);
        callback.onSearchError(values[0]);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        callback.onSearchStart();
    }

    @Override
    protected ArrayList<ArgosLocation> doInBackground(Void... voids)
    {
        try
        {
            // With no transmitters in the criteria, the search is skipped and an empty list is
            // returned.
            if(criteria.getTransmitters() == null || criteria.getTransmitters().size() <= 0)
            {
                AppLogger.info(TAG, "No transmitter found in criteria");
            }
            else
            {
                // A range query needs both dates; with only one set, control falls to the mode
                // check, so start date 1000, no end date and mode 5 run getLatestLocations with 5.
                if(criteria.getStartDate() != null && criteria.getEndDate() != null) return ArgosProviderDao.getLocationsInRange(context, criteria.getTransmitterIds(), criteria.getNames(), criteria.getStartDate().getTime(), criteria.getEndDate().getTime());
                else if(criteria.getMode() != 0) return ArgosProviderDao.getLatestLocations(context, criteria.getTransmitterIds(), criteria.getNames(), criteria.getMode());
            }
        }
        catch(Exception ex)
        {
            publishProgress(ex);
        }
        // Also reached when neither both dates nor a non-zero mode are set, and after a failure,
        // which first reaches onSearchError.
        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(ArrayList<ArgosLocation> argosLocations)
    {
        super.onPostExecute(argosLocations);
        callback.onResults(argosLocations);
    }

    public interface SearchCallback
    {

        void onSearchStart();

        void onSearchError(Exception ex);

        void onResults(@NonNull ArrayList<ArgosLocation> results);
    }
}
