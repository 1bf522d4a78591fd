/*
 * Loads the latest sync record from ArgosProviderDao in the background, calling onLoadStart before
 * the query and onLoaded with the record afterwards.
 */
package com.belvaren.argos.search;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.map.argos.data.ArgosProviderDao;

public class LoadSyncTask extends AsyncTask<Void, Exception, ArgosSyncRecord>
{

    private Context context;
    private LoadCallback callback;

    public LoadSyncTask(@NonNull Context context, @NonNull LoadCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onProgressUpdate(Exception... values)
    {
        super.onProgressUpdate(values);
        // The callback is required to be non-null, and only the first exception is passed on.
        callback.onLoadError(values[0]);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        callback.onLoadStart();
    }

    @Override
    protected ArgosSyncRecord doInBackground(Void... voids)
    {
        try
        {
            return ArgosProviderDao.getLatestSyncLog(context);
        }
        catch(Exception ex)
        {
            // On failure, the callback receives onLoadError and then onLoaded(null), so onLoaded
            // must accept null.
            publishProgress(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(@Nullable ArgosSyncRecord result)
    {
        super.onPostExecute(result);
        // Called whether or not loading succeeded; a null result comes either from a failure or
        // from getLatestSyncLog itself.
        callback.onLoaded(result);
    }

    public interface LoadCallback
    {

        void onLoadStart();

        void onLoadError(Exception ex);

        void onLoaded(@Nullable ArgosSyncRecord record);
    }
}
