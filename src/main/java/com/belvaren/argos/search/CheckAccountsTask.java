/*
 * Checks in the background whether any ARGOS account is stored and reports the answer to its
 * callback as a boolean.
 */
package com.belvaren.argos.search;

import android.content.Context;
import android.os.AsyncTask;

import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;

public class CheckAccountsTask extends AsyncTask<Void, Exception, Boolean>
{

    private static final String TAG = "CheckAccountsTask";

    private Context context;
    private AccountsCallback callback;

    public CheckAccountsTask(Context context, AccountsCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onProgressUpdate(Exception... values)
    {
        super.onProgressUpdate(values);
        callback.onCheckError(values[0]);
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        try
        {
            // No accounts and a failure both fall through to return null, which onPostExecute
            // reports as false.
            if(ArgosProviderDao.getAccounts(context).size() > 0) return true;
        }
        catch(Exception ex)
        {
            AppLogger.error(TAG, "Error while checking ARGOS accounts:" + ex.toString());
            // A failure therefore reaches the callback twice: onCheckError first, then
            // onAccountsChecked(false).
            publishProgress(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean has)
    {
        super.onPostExecute(has);
        // Unboxing a null Boolean would throw, so null is mapped to false explicitly.
        if(has == null) callback.onAccountsChecked(false);
        else
            callback.onAccountsChecked(has);
    }

    public interface AccountsCallback
    {

        void onCheckError(Exception ex);

        void onAccountsChecked(boolean hasAccounts);
    }
}
