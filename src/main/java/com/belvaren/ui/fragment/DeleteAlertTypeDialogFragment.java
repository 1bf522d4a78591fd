/*
 * Confirmation dialog for deleting one alert type. newInstance packs the title, message and id
 * into the fragment arguments, so they survive the fragment being recreated. onCreateDialog reads
 * them back and builds a dialog whose Delete button hands the id to DeleteAlertTypeClickListener.
 * onAttach must succeed first, because that click listener reports through the listener field set
 * there.
 */
package com.belvaren.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;

public class DeleteAlertTypeDialogFragment extends DialogFragment
{
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ALERT_TYPE_ID = "alert_type_id";

    /**
     * Package-private so DeleteAlertTypeClickListener can reach it; it holds the hosting context
     * cast in onAttach.
     */
    DeleteAlertTypeListener listener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The host must implement DeleteAlertTypeListener; otherwise attaching fails at once
            // with a ClassCastException that names the host.
            this.listener = (DeleteAlertTypeListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement OnDeleteAlertTypeListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        // Bundle.getInt yields 0 if the key is absent, so a fragment built without newInstance
        // would target id 0.
        int alertTypeId = getArguments().getInt(KEY_ALERT_TYPE_ID);

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_warning_white_24dp)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.delete,
                        new DeleteAlertTypeClickListener(this, alertTypeId))
                .setNegativeButton(R.string.cancel, new NoOpDialogClickListener(this)).create();
    }

    /**
     * Use this factory rather than the constructor, since onCreateDialog expects all three
     * argument keys to be present.
     */
    public static DeleteAlertTypeDialogFragment newInstance(String title, String message, int alertTypeId)
    {
        DeleteAlertTypeDialogFragment fragment = new DeleteAlertTypeDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putInt(KEY_ALERT_TYPE_ID, alertTypeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface DeleteAlertTypeListener
    {
        void onAlertTypeDeleted(int alertTypeId);
    }
}
