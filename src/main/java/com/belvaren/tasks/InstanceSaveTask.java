/*
 * Sends one stored alert or message to the CM service on a background thread and records its
 * client id once the send succeeds. mode 0 reads and updates the alerts table, and any other value
 * uses the messages table. Only the first Uri is used.
 */
package com.belvaren.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.belvaren.cm.CmServiceClient;
import com.belvaren.alert.db.AlertDb;
import com.belvaren.contact.model.Alert;
import com.belvaren.util.DialogUtils;

public class InstanceSaveTask extends AsyncTask<Uri, Void, Boolean> {

    private Context context;
    private CmServiceClient store;
    private int mode;
    /**
     * Optional; it is read in onPostExecute, so it must be set before the task finishes.
     */
    private InstanceSaveCallback listener;

    public InstanceSaveTask(Context context, CmServiceClient store, int mode) {
        this.context = context;
        this.store = store;
        this.mode = mode;
    }

    public void setListener(InstanceSaveCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        if (params[0] != null) {
            Alert alert = null;

            if (mode == 0) {
                alert = AlertDb.getAlertByUri(context, params[0]);
            } else {
                alert = AlertDb.getMessageByUri(context, params[0]);
            }

            if (alert != null) {
                if (alert.getClientId() == null) {
                    // A missing client id is filled from DialogUtils.incrementClientId before
                    // sending, so the alert goes out with one even when the row had none.
                    alert.setClientId(DialogUtils.incrementClientId(context));
                }

                // The local client id is written only after sendAlert returns true. On failure
                // nothing is stored.
                if (store.sendAlert(alert)) {
                    if (mode == 0) {
                        AlertDb.setAlertClientId(context, alert.getRowId().longValue(), alert.getClientId().longValue());
                    } else {
                        AlertDb.setMessageClientId(context, alert.getRowId().longValue(), alert.getClientId().longValue());
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);

        if (listener != null) {
            // Fires whatever the result was; the Boolean is not passed on.
            listener.onSaved();
        }
    }

    public interface InstanceSaveCallback {
        void onSaved();
    }
}
