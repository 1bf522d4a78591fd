/*
 * Marks every pending sync as finished through ArgosProviderDao in the background and reports
 * success or failure to its callback; the records passed to execute are not read.
 */
package com.belvaren.argos.search;

import android.content.Context;
import android.os.AsyncTask;

import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;

public class CancelSyncTask extends AsyncTask<ArgosSyncRecord, Exception, Boolean>
{

    private static final String TAG = "CancelSyncTask";

    private Context context;
    private CancelCallback callback;

    public CancelSyncTask(Context context, CancelCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onProgressUpdate(Exception... values)
    {
        super.onProgressUpdate(values);
        // The callback is dereferenced without a null check here and in onPostExecute, so it must
        // be non-null.
        callback.onCancelError(values[0]);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        AppLogger.debug(TAG, "Start to cancel pending ARGOS sync transmitter request");
    }

    @Override
    protected Boolean doInBackground(ArgosSyncRecord... records)
    {
        try
        {
            int count = ArgosProviderDao.finishAllPendingSyncs(context);
            // The count is only logged; success is reported as true whatever its value, 0
            // included.
            AppLogger.info(TAG, count + " request(s) cancelled");
            return true;
        }
        catch(Exception ex)
        {
            // Failures are only logged; the task then returns false, which reaches
            // onCancelComplete.
            AppLogger.error(TAG, "Error while cancelling ARGOS sync transmitter request. Ex:" + ex.toString());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        super.onPostExecute(success);
        callback.onCancelComplete(success);
    }

    public interface CancelCallback
    {

        void onCancelError(Exception ex);

        void onCancelComplete(boolean success);
    }
}
