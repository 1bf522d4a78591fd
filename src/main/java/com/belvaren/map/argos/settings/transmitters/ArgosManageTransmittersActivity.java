/*
 * Shows the Argos transmitters grouped under their account names and lets the user edit one.
 * onCreate starts LoadTransmittersTask, which reads the items off the main thread and hands them
 * to showTransmitters; that method inserts account header rows and installs a fresh
 * TransmitterListAdapter. A row's edit button calls back onEditRequested, which opens
 * EditTransmitterDialogFragment. When the dialog is confirmed, onTransmitterEdited runs
 * UpdateTransmitterTask, and a successful update starts a full reload so the list shows the stored
 * values.
 */
package com.belvaren.map.argos.settings.transmitters;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.log.AppLogger;
import com.belvaren.map.argos.data.ArgosProviderDao;
import com.belvaren.ui.BaseActivity;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.Collections;

public class ArgosManageTransmittersActivity extends BaseActivity implements TransmitterListAdapter.OnEditRequestListener, EditTransmitterDialogFragment.OnTransmitterEditedListener {

    /**
     * Log tag for every AppLogger call in this activity and its two tasks.
     */
    private static final String TAG = "ArgosManageTransmittersActivity";

    /**
     * Fragment manager tag under which the edit dialog is shown.
     */
    private static final String EDIT_DIALOG_TAG = "EDIT_TRANSMITTER_DIALOG_TAG";

    /**
     * Gets a new TransmitterListAdapter on each successful load.
     */
    private RecyclerView recyclerView;

    /**
     * Made visible only when a load returns an empty list.
     */
    private TextView     emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argos_manage_transmitters);

        recyclerView = findViewById(R.id.argos_manage_transmitters_list);
        emptyView = findViewById(R.id.argos_manage_transmitters_no_item);

        new LoadTransmittersTask().execute();
    }

    // Sorts the items by account name and inserts a header item (without transmitter) before each account group.
    private void addTransmitterHeaders(@NonNull ArrayList<TransmitterItem> items) {
        // Sorting first puts each account's items next to each other, so one header per account is
        // enough.
        Collections.sort(items, new TransmitterComparator(this));
        String lastAccountName = "";
        // The bound is re-read on each pass because the list grows. After a header is inserted at
        // i, the item it preceded moves to i+1, matches lastAccountName and is skipped. Example:
        // names B, A, A sort to A, A, B; a header goes in at 0, giving hA, A, A, B, and a second
        // goes in at 3, giving hA, A, A, hB, B.
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).getAccount().getName().equals(lastAccountName)) {
                lastAccountName = items.get(i).getAccount().getName();
                // The header reuses the account of the item it precedes and has a null
                // transmitter, which TransmitterListAdapter reads as a header row.
                items.add(i, new TransmitterItem(items.get(i).getAccount(), null));
            }
        }
    }

    private void showTransmitters(@NonNull ArrayList<TransmitterItem> items) {
        // Headers are inserted into the same list the adapter then holds, so the adapter's
        // positions include the header rows.
        addTransmitterHeaders(items);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        TransmitterListAdapter adapter = new TransmitterListAdapter(this, items, this);
        recyclerView.setAdapter(adapter);

        // An empty result gets no headers, so a size of zero means there were no transmitters at
        // all.
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onEditRequested(ArgosTransmitter transmitter) {
        // Reached from a row's edit button through EditClickListener; the dialog reports back
        // through onTransmitterEdited.
        EditTransmitterDialogFragment.newInstance(transmitter)
                .show(getSupportFragmentManager(), EDIT_DIALOG_TAG);
    }

    @Override
    public void onTransmitterEdited(@NonNull ArgosTransmitter transmitter) {
        // Called from the dialog's OK button with the transmitter carrying the new description and
        // color.
        new UpdateTransmitterTask().execute(transmitter);
    }

    /**
     * Saves one transmitter off the main thread. A null result means failure, whether the DAO
     * returned null or threw.
     */
    private class UpdateTransmitterTask extends AsyncTask<ArgosTransmitter, Exception, ArgosTransmitter> {

        @Override
        protected void onProgressUpdate(Exception... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; doInBackground publishes a single exception, so values[0]
            // is that exception.
            AppLogger.error(TAG, "Error while loading Argos transmitters: " + values[0].toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.loading);
        }

        @Override
        protected ArgosTransmitter doInBackground(ArgosTransmitter... transmitters) {
            try {
                // Only the first argument is read; onTransmitterEdited passes exactly one.
                return ArgosProviderDao.updateTransmitter(ArgosManageTransmittersActivity.this, transmitters[0]);
            } catch (Exception e) {
                publishProgress(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArgosTransmitter transmitter) {
            super.onPostExecute(transmitter);
            // On success the whole list is reloaded from the DAO rather than patched in place.
            hideProgress();
            if (transmitter != null) {
                AppLogger.info(TAG, "Argos transmitter's update has succeeded");
                new LoadTransmittersTask().execute();
            }
            else {
                AppLogger.error(TAG, "Argos transmitter's update has failed");
                showLongToast(R.string.argos_manage_transmitters_error_updating_transmitter);
            }
        }
    }

    /**
     * Reads the transmitter items off the main thread; as in UpdateTransmitterTask, a null result
     * means failure.
     */
    private class LoadTransmittersTask extends AsyncTask<Void, Exception, ArrayList<TransmitterItem>> {

        @Override
        protected void onProgressUpdate(Exception... values) {
            super.onProgressUpdate(values);
            AppLogger.error(TAG, "Error while loading Argos transmitters: " + values[0].toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.loading);
        }

        @Override
        protected ArrayList<TransmitterItem> doInBackground(Void... params) {
            try {
                return ArgosProviderDao.getTransmitterListItems(ArgosManageTransmittersActivity.this);
            } catch (Exception e) {
                publishProgress(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<TransmitterItem> result) {
            super.onPostExecute(result);
            hideProgress();
            if (result != null) {
                AppLogger.info(TAG, "Loading of the Argos transmitters has succeeded");
                // showTransmitters sorts this list and adds header rows to it before display.
                showTransmitters(result);
            } else {
                AppLogger.error(TAG, "Loading of the Argos transmitters has failed");
                showLongToast(R.string.argos_manage_transmitters_error_loading_transmitters);
            }
        }
    }
}
