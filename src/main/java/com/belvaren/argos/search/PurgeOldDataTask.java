/*
 * Deletes old ARGOS locations in the background through ArgosProviderDao, using the day count
 * given to execute and an optional filter. It tells its callback when it starts, fails or
 * finishes.
 */
package com.belvaren.argos.search;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;

public class PurgeOldDataTask extends AsyncTask<Integer, Exception, Boolean>
{

    private static final String TAG = "PurgeOldDataTask";

    private PurgeCallback callback;
    private Context context;
    /**
     * Passed unchanged to deleteOldLocations, null included.
     */
    private String filter;

    public PurgeOldDataTask(@NonNull Context context, @NonNull PurgeCallback callback, @Nullable String filter)
    {
        this.filter = filter;
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected void onProgressUpdate(Exception... values)
    {
        super.onProgressUpdate(values);
        this.callback.onPurgeError(values[0]);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        callback.onPurgeStart();
    }

    @Override
    protected Boolean doInBackground(Integer... days)
    {
        try
        {
            // Executing with no argument makes days[0] throw inside this try, so it is reported
            // through onPurgeError just like a DAO failure.
            ArgosProviderDao.deleteOldLocations(context, days[0], filter);
            return true;
        }
        catch(Exception ex)
        {
            AppLogger.error(TAG, "Error while purging old ARGOS data. Ex: " + ex.toString());
            publishProgress(ex);
        }
        // Failure returns null so that onPostExecute skips onPurged; the callback learns of the
        // failure only through onPurgeError.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        if(result != null && result) callback.onPurged();
    }

    public interface PurgeCallback
    {

        void onPurgeStart();

        void onPurgeError(Exception ex);

        void onPurged();
    }
}
