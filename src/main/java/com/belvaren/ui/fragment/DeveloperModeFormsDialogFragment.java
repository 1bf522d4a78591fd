/*
 * Dialog that lets a developer choose forms, shown as groups of named forms in an expandable list.
 * The argument map is copied into sorted maps for the adapter. In onStart the select-all and
 * deselect-all buttons get listeners that edit the adapter data in place. On dismiss, if the flag
 * changed is set and the parent is DeveloperModeFragment, the edited selection is passed back to
 * that parent.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belvaren.ui.adapter.FormsExpandableListAdapter;
import com.belvaren_marlin.R;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Developer mode forms dialog.
 * Generates an AlertDialog with a custom ExpandableListView populated from the passed data.
 */
public class DeveloperModeFormsDialogFragment extends DialogFragment {

    public static final String TAG = "Lb";
    /**
     * Package-visible; read in onDismiss to decide whether the selection is saved.
     */
    boolean changed = false;
    private SortedMap<String, SortedMap<String, Boolean>> formsData;

    public DeveloperModeFormsDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sorted maps order both the group names and the form names by natural String order.
        formsData = new TreeMap<>();
        Bundle args = getArguments();
        HashMap<String, HashMap<String, Boolean>> formsDataFromArguments =
                (HashMap<String, HashMap<String, Boolean>>)
                        args.getSerializable("INTENT_EXTRA_DEVELOPER_MODE_FORMS_CHOOSE_FORMS_DATA");
        // Missing data leaves an empty map, so the list shows no groups.
        if (formsDataFromArguments != null) {
            for (Map.Entry<String, HashMap<String, Boolean>> entry :
                    formsDataFromArguments.entrySet()) {
                HashMap<String, Boolean> childrenMap = entry.getValue();
                SortedMap<String, Boolean> sortedChildrenMap = new TreeMap<>();
                // Each inner HashMap is copied, so toggles change the copy and not the argument
                // map.
                sortedChildrenMap.putAll(childrenMap);
                formsData.put(entry.getKey(), sortedChildrenMap);
            }
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ExpandableListView formListView = (ExpandableListView)
                getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.dialog_developer_mode_choose_forms, null);
        formListView.setAdapter(new FormsExpandableListAdapter(getActivity(), formsData));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_admin_developer_mode_forms_selection_lowercase)
                .setIcon(R.drawable.icn_settings_form)
                .setView(formListView)
                .setPositiveButton(R.string.ok, new DeveloperModeOkListener(this))
                .setNeutralButton(R.string.select_all, new SelectAllButtonListener(this))
                .setNegativeButton(R.string.deselect_all, new DeselectAllButtonListener(this))
                .create();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the teardown of the view
        // from sending the dismiss callback.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Fragment fragment = getParentFragment();
        // The adapter data is read back only when something changed and the parent can save it;
        // otherwise dismissal has no effect on the data.
        if (fragment instanceof DeveloperModeFragment && changed) {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            ExpandableListView listView = (ExpandableListView) alertDialog
                    .findViewById(R.id.explistview_developer_mode_choose_forms);
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            FormsExpandableListAdapter formsAdapter = (FormsExpandableListAdapter) adapter;
            SortedMap<String, SortedMap<String, Boolean>> dataFromAdapter =
                    formsAdapter.getFormsData();
            DeveloperModeFragment targetFragment = (DeveloperModeFragment) fragment;
            targetFragment.saveFormsSelection(dataFromAdapter);
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has shown the dialog, so getButton now returns real buttons.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // Select all
            Button neutralButton = d.getButton(Dialog.BUTTON_NEUTRAL);
            // A button listener set directly replaces the builder's click handling, and the dialog
            // stays open after a tap.
            neutralButton.setOnClickListener(new SelectAllFormsListener(this, d));

            // Deselect all
            Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new DeselectAllFormsListener(this, d));
        }
    }

    /**
     * Sets every child value in place through Map.Entry.setValue, hands the same map back to the
     * adapter and refreshes it. Example: two groups with three forms each give six values set to
     * value.
     */
    final void setAllSelected(@NonNull final AlertDialog d, final boolean value) {
        final ExpandableListView expListView = (ExpandableListView) d.findViewById(R.id.explistview_developer_mode_choose_forms);
        final FormsExpandableListAdapter adapter = (FormsExpandableListAdapter) expListView.getExpandableListAdapter();
        final SortedMap<String, SortedMap<String, Boolean>> data = adapter.getFormsData();
        for (SortedMap<String, Boolean> entry : data.values()) {
            for (final Map.Entry<String, Boolean> set : entry.entrySet()) {
                set.setValue(value);
            }
        }
        adapter.setFormsData(data);
        adapter.notifyDataSetChanged();
    }
}
