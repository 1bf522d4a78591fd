package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belvaren.util.FormConfig;
import com.belvaren_marlin.R;

/**
 * <code>DialogFragment</code> which shows the project property and lets it be changed.
 *
 */
public class ProjectPropertyFragment extends DialogFragment {

    /**
     * Creates a new instance.
     * @return new instance of {@code ProjectPropertyFragment}.
     */
    public static ProjectPropertyFragment newInstance() {
        ProjectPropertyFragment fragment = new ProjectPropertyFragment();
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_update_project_property, null);
        builder.setView(dialogView);
        // Prefilled with the current project, so saving without edits keeps it unchanged.
        EditText projectProperty = (EditText) dialogView.findViewById(R.id.button_developer_mode_update_project_property);
        projectProperty.setText(FormConfig.getProject());

        // Add action buttons
        builder.setPositiveButton(R.string.save, new DeveloperModeSaveListener(this, dialogView));
        // Save passes the inflated view so its listener reads the field at click time. Cancel
        // dismisses this fragment.
        builder.setNegativeButton(R.string.cancel, new DismissClickListener6(this));

        return builder.create();
    }
}
