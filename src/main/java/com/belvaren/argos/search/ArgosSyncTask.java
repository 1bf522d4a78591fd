/*
 * Prepares a sync record off the main thread by grouping the selected transmitters under their
 * linked accounts and storing the query from ArgosSyncRecord.buildQuery in the record's
 * rawTransmitters. Progress reports carry exceptions rather than progress, so a failure reaches
 * onSyncError and the task ends with a null result that onPostExecute ignores. The callback can be
 * detached and reattached while the task runs. A record that finishes while detached is kept in
 * result until the caller fetches it with getResult and drops it with clearResult.
 */
package com.belvaren.argos.search;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.model.ArgosTransmitterGroup;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArgosSyncTask extends AsyncTask<ArgosSyncRecord, Exception, ArgosSyncRecord>
{

    private static final String TAG = "ArgosSyncTask";

    private Context context;
    @Nullable
    private SyncCallback callback;
    private List<ArgosTransmitter> transmitters;
    private List<String> keywords;
    private Date startDate;
    private Date endDate;
    private ArgosSyncRecord result;
    /**
     * Passed to buildQuery as the count; 0 leaves the count field empty.
     */
    private int limit;

    public ArgosSyncTask(@NonNull Context context, @Nullable SyncCallback callback, @NonNull List<ArgosTransmitter> transmitters, @NonNull List<String> keywords, @Nullable Date startDate, @Nullable Date endDate, int limit)
    {
        this.context = context;
        this.callback = callback;
        this.transmitters = transmitters;
        this.keywords = keywords;
        this.startDate = startDate;
        this.endDate = endDate;
        this.limit = limit;
    }

    @Override
    protected void onProgressUpdate(Exception... values)
    {
        super.onProgressUpdate(values);
        // Only the first exception is reported, and an error raised while detached is dropped
        // rather than kept.
        if(callback != null) callback.onSyncError(values[0]);
    }

    public ArgosSyncRecord getResult()
    {
        return result;
    }

    public boolean hasResult()
    {
        return result != null;
    }

    public void detach()
    {
        AppLogger.debug(TAG, "onDetach");
        this.callback = null;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if(callback != null) callback.onSyncStart();
    }

    @Override
    protected ArgosSyncRecord doInBackground(ArgosSyncRecord... records)
    {
        try
        {
            // Only the first record is used; executing with no record throws here, and that is
            // reported as an error.
            ArgosSyncRecord rec = records[0];

            ArrayList<ArgosTransmitterGroup> transmitterGroups = new ArrayList<>();

            // Each linked account becomes a group keyed by its username. contains and indexOf match
            // on that username alone, so a transmitter joins an existing group and the first
            // account's password stays in the group. Transmitters without accounts add
            // nothing.
            for(ArgosTransmitter t : transmitters)
            {
                List<TransmitterRef> accounts = ArgosProviderDao.getAccountsByTransmitter(context, t.getId());

                for(TransmitterRef account : accounts)
                {
                    ArgosTransmitterGroup group = new ArgosTransmitterGroup(account.getUsername(), account.getPassword(), new ArrayList<>());
                    if(!transmitterGroups.contains(group)) transmitterGroups.add(group);

                    group = transmitterGroups.get(transmitterGroups.indexOf(group));
                    // For example, T1 linked to account A and T2 linked to A and B give groups A
                    // [T1, T2] and B [T2]; a transmitter with several accounts appears in each of
                    // their groups.
                    group.getTransmitterIds().add(t.getTransmitterId());
                }

            }

            rec.setRawTransmitters(rec.buildQuery(limit, startDate, endDate, keywords, transmitterGroups));
            return rec;
        }
        catch(Exception ex)
        {
            publishProgress(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArgosSyncRecord record)
    {
        super.onPostExecute(record);
        // A null record means doInBackground failed, so neither the callback nor result is
        // updated.
        if(record != null)
        {
            if(callback != null) callback.onSyncComplete(record);
            else
            {
                AppLogger.debug(TAG, "onPostExecute: Activity detached");
                // result is filled only while detached; when a callback is attached, the record
                // goes straight to onSyncComplete.
                result = record;
            }
        }

    }

    public void attach(SyncCallback callback)
    {
        AppLogger.debug(TAG, "onAttach");
        this.callback = callback;
    }

    public void clearResult()
    {
        this.result = null;
    }

    public interface SyncCallback
    {

        void onSyncStart();

        void onSyncError(Exception ex);

        void onSyncComplete(ArgosSyncRecord record);
    }
}
