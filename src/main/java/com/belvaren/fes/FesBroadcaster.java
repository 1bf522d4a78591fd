/*
 * Turns FES events into Android broadcasts and logs each one to the repository. The public send
 * methods build an extras Bundle and pass it to broadcast. broadcast picks an action string from
 * the numeric type and sends the Intent through sendIntent. It then stores a SentRecord linked to
 * the latest inbox, outbox or status row for the same UUID, and calls deleteStaleStatus. All
 * methods share the context and repository given at construction.
 */
package com.belvaren.fes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.fes.db.FesContract;
import com.belvaren.fes.db.FesRepository;
import com.belvaren.fes.model.InboxFile;
import com.belvaren.fes.model.IridiumStatus;
import com.belvaren.fes.model.OutboxMessage;
import com.belvaren.fes.model.SentRecord;
import com.belvaren.log.AppLogger;

import java.io.File;

public class FesBroadcaster {
    private static final String TAG = "FesBroadcaster";
    private Context context;
    private FesRepository repository;

    public FesBroadcaster(@NonNull Context context, FesRepository repository) {
        this.context = context;
        this.repository = repository;
    }

    /**
     * Deletes repository entries for the UUID extra and returns true. A missing, null or empty
     * UUID instead broadcasts a 400 error and returns false, leaving the repository untouched.
     */
    public boolean removeDbReferences(Intent intent) {
        Bundle extras = intent.getExtras();
        String uuid = null;

        if (extras != null) {
            uuid = extras.getString("com.belvaren.thoriumxfes.extra.UUID");
            if (uuid != null && !uuid.isEmpty()) {
                repository.removeEntriesByUuid(uuid);
                return true;
            }
        }

        sendError(400, "Extra " +
                "com.belvaren.thoriumxfes.extra.UUID" + " is missing from the intent. Unable to remove" +
                " db references."
        );

        return false;
    }

    /**
     * Broadcasts the newest stored status, or a fresh object set to STATUS_5 when none is stored,
     * so an IRIDIUM_STATUS broadcast always goes out.
     */
    public void sendLatestIridiumStatus() {
        IridiumStatus iridium;
        iridium = repository.getLatestStatus();
        if (iridium == null) {
            AppLogger.debug(TAG, "No Iridium status found");
            iridium = new IridiumStatus();
            iridium.setThoriumStatus(IridiumStatus.STATUS_5);
        }

        sendIridiumStatus(iridium);
    }


    /**
     * The broadcast carries a receiver permission, so only apps holding that permission receive
     * it.
     */
    private void sendIntent(Intent intent) {
        AppLogger.debug(TAG, "Sending broadcast: " + intent.getAction());
        AppLogger.debug(TAG, "Extras: " + intent.getExtras());
        this.context.sendBroadcast(intent, "com.belvaren.thoriumx.broadcasts");
    }


    //region Error methods
    public void sendError(int error, String message) {
        Bundle extras = new Bundle();
        sendError(error, message, extras);
    }

    public void sendFileError(int error, String message, @NonNull File file) {
        Bundle bundle = new Bundle();
        bundle.putString("com.belvaren.thoriumxfes.extra.FILE_NAME", file.getAbsolutePath());
        sendError(error, message, bundle);
    }


    /**
     * Writes ERROR_CODE and MESSAGE into the caller's Bundle, overwriting any values already under
     * those keys, then broadcasts type 6. A null Bundle is replaced by an empty one.
     */
    public void sendError(int error, String message, @Nullable Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putInt("com.belvaren.thoriumxfes.extra.ERROR_CODE", error);
        extras.putString("com.belvaren.thoriumxfes.extra.MESSAGE", message);

        broadcast(6, extras);
    }

    //endregion

    public void sendIridiumStatus(IridiumStatus iridium) {
        broadcast(5, iridium.toBundle());
    }

    public void sendInboxFile(InboxFile file) {
        Bundle extras = new Bundle();
        extras.putString("com.belvaren.thoriumxfes.extra.UUID", file.getUuid());
        extras.putString("com.belvaren.thoriumxfes.extra.FILE_NAME", file.getFilePath());
        broadcast(FesContract.BROADCAST_TYPE_FILE_RECEIVED, extras);
    }

    public void sendOutboxUpdate(OutboxMessage message) {
        broadcast(FesContract.BROADCAST_TYPE_STATUS_CHANGED, message.toRequestBundle());
    }

    //region broadcast method
    public void broadcast(int action, Bundle extras) {
        Intent intent;
        // The record starts with entryId 0 and category General. Only the outbox, inbox and status
        // cases change them, so scan, error and unmatched types are logged as General with no
        // linked row.
        SentRecord record = new SentRecord();
        String category = "General";

        // A type that matches no case sends no Intent but is still logged below.
        switch (action) {
            case FesContract.BROADCAST_TYPE_SCAN_STARTED:
                intent = new Intent();
                intent.setAction("com.belvaren.thoriumxfes.action.SCAN_STARTED");
                sendIntent(intent);
                break;

            case FesContract.BROADCAST_TYPE_SCAN_FINISHED:
                intent = new Intent();
                intent.setAction("com.belvaren.thoriumxfes.action.SCAN_FINISHED");
                intent.putExtras(extras);
                sendIntent(intent);
                break;

            case FesContract.BROADCAST_TYPE_STATUS_CHANGED:
                intent = new Intent();
                intent.setAction("com.belvaren.thoriumxfes.action.STATUS_CHANGED");
                intent.putExtras(extras);
                sendIntent(intent);
                category = "Outbox";

                // The entry is linked only when a row for this UUID exists with a positive row id;
                // otherwise entryId stays 0.
                String uuid = extras.getString("com.belvaren.thoriumxfes.extra.UUID");
                if (uuid != null && uuid.length() > 0) {
                    OutboxMessage message = repository.getLatestOutboxByUuid(uuid);
                    if (message != null && message.getRowId() > 0) {
                        record.setEntryId(message.getRowId());
                    }
                }
                break;

            case FesContract.BROADCAST_TYPE_FILE_RECEIVED:
                intent = new Intent();
                intent.setAction("com.belvaren.thoriumxfes.action.FILE_RECEIVED");
                intent.putExtras(extras);
                sendIntent(intent);
                category = "Inbox";

                // Reuses the uuid variable declared in the status-changed case. It is in scope
                // across the whole switch but must be assigned here before use.
                uuid = extras.getString("com.belvaren.thoriumxfes.extra.UUID");
                if (uuid != null && uuid.length() > 0) {
                    InboxFile message = repository.getLatestInboxByUuid(uuid);
                    if (message != null && message.getRowId() > 0) {
                        record.setEntryId(message.getRowId());
                    }
                }
                break;

            case 5:
                intent = new Intent();
                intent.setAction("com.belvaren.thoriumxfes.action.IRIDIUM_STATUS");
                intent.putExtras(extras);
                sendIntent(intent);
                category = "Status";

                // Queries the latest status again instead of reading the extras, so the logged id
                // is whichever row is newest at this moment. With no stored status it stays 0.
                IridiumStatus status = repository.getLatestStatus();
                if (status != null) {
                    record.setEntryId(status.getRecordId());
                }
                break;

            case 6:
                intent = new Intent();
                intent.setAction("com.belvaren.thoriumxfes.action.ERROR");
                intent.putExtras(extras);
                sendIntent(intent);
                break;
        }

        // Every type is logged after the switch, stamped with the current wall-clock time in
        // milliseconds.
        record.setCategory(category);
        record.setType(action);
        record.setDateSent(System.currentTimeMillis());
        repository.insertBroadcastLog(record);
        // Runs after each broadcast, including errors and unmatched types.
        repository.deleteStaleStatus();
    }
    //endregion

    public void reset() {
    }

}
