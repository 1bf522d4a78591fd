/*
 * Lists saved form instances whose status is neither submitted nor template, filtered by each
 * configured region's in/out visibility. onCreateView builds the list and adapter and starts
 * loader 201. onCreateLoader turns the region config and preferences into an SQL selection, and
 * onLoadFinished gives the resulting cursor to the adapter. While binding, setViewValue chooses
 * the titles and tags each row view with its form id and rule file. onItemClick uses that tag to
 * check the form's rules before launching an edit intent, and a long press opens
 * DeleteDraftDialogFragment for the row.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belvaren.AppConstants;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.FormsActivity;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.util.FormFileUtils;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Displays the list of saved form instances that are neither submitted nor templates.
 */
public class DraftFormsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SimpleCursorAdapter.ViewBinder
{
    private static final String TAG = "DraftFormsFragment";

    /**
     * Created in onCreateView; the loader callbacks swap cursors into it, so the loader must not
     * deliver before the view exists.
     */
    private SimpleCursorAdapter adapter;

    public DraftFormsFragment()
    {
        super();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // load all instances that are neither submitted nor templates, filtered by the in/out visibility of each region

        // first determine the region enabled/disabled settings
        Properties formProperties = FormConfig.loadFormConfig();
        String property;
        // Collects region names in config order; the selection args below rely on this order
        // matching the appended conditions.
        List<String> regions = new ArrayList<>();

        // step 1.  add a condition for each configured region
        int i = 1;
        // The open parenthesis is closed only when regions exist; the no-region branch discards
        // this string entirely.
        String selectionCase1 = "status NOT IN (?, ?) AND (";

        // Reads keys Regions1, Regions2, … and stops at the first missing key, so with Regions1
        // and Regions3 only Regions1 is used.
        while ((property = formProperties.getProperty("Regions" + i)) != null)
        {
            regions.add(property);

            // The enabled state is written into the SQL text as a constant true or false test, not
            // bound as an argument.
            boolean regionEnabled = PreferenceManager2.getInstance(getActivity()).isRegionEnabled(property);

            // Each region adds three placeholders: the region, then show_in, then show_out. An
            // enabled region matches rows with show_in set; a disabled one matches rows with
            // show_out set.
            selectionCase1 +=
                    "(region = ?" +
                            " AND ((show_in = ? AND " + ( regionEnabled ? "1 = 1" : "1 = 0" ) + ")" +
                            " OR (show_out = ? AND " + ( regionEnabled ? "1 = 0" : "1 = 1" ) +")))" +
                            " OR ";

            ++i;
        }

        // The base string contains no " OR ", so a positive index means the loop appended at least
        // one region condition.
        int regionEndIndex = selectionCase1.lastIndexOf(" OR ");

        String finalQuery;
        String[] selectionArgs;
        if (regionEndIndex > 0)     // at least one region is configured
        {
            // the last condition matches instances with an empty region
            finalQuery = selectionCase1 + "region = ?)";
            // Three args per region, plus the two excluded statuses, plus the empty region.
            // Example: regions A (enabled) and B (disabled) give 9 args: submitted, template, A,
            // true, true, B, true, true, "".
            selectionArgs = new String[( regions.size() * 3 ) + 2 + 1];
            selectionArgs[0] = "submitted";
            selectionArgs[1] = "template";
            selectionArgs[selectionArgs.length-1] = "";

            // step 2.  add the region and both flags for each region condition
            for (int k = 0 ; k < regions.size() ; ++k)
            {
                // Region k occupies slots 2+3k to 4+3k, matching its placeholders. For k = 1 those
                // are slots 5, 6 and 7.
                selectionArgs[( k * 3 ) + 2] = regions.get(k);
                selectionArgs[( k * 3 ) + 3] = "true";
                selectionArgs[( k * 3 ) + 4] = "true";
            }
        }
        else
        {           // there are no regions.  just show all forms
            selectionArgs = new String[2];
            selectionArgs[0] = "submitted";
            selectionArgs[1] = "template";

            finalQuery = "status NOT IN (?, ?)";
        }

        // A null projection returns all columns, which setViewValue and storeFormTag need
        // (displayName, saveAsName, jrFormId, rule_file). Rows come newest date first.
        return new CursorLoader(getActivity(), InstanceProviderAPI.InstanceColumns.CONTENT_URI, null,
                finalQuery, selectionArgs, "date DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutView = inflater.inflate(R.layout.fragment_draftforms, container, false);

        TextView emptyText = layoutView.findViewById(R.id.emptyText);
        emptyText.setText(R.string.draftForms_empty);

        ListView listView = layoutView.findViewById(R.id.list_draftForms);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Cursor starts null; onLoadFinished supplies it. The two columns map onto the header and
        // subheader views, both bound by setViewValue.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_list_formdrafts, null,
                new String[] {"displayName", "saveAsName"},
                new int[] {R.id.txt_item_list_formdrafts_header, R.id.txt_item_list_formdrafts_subheader},
                0);

        adapter.setViewBinder(this);
        listView.setAdapter(adapter);

        listView.setEmptyView(layoutView.findViewById(R.id.emptyViewRoot));

        // initLoader reuses an existing loader with id 201 across view recreation; onCreateLoader
        // runs only when none exists yet.
        LoaderManager.getInstance(this).initLoader(201, null, this);

        return layoutView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
    {
        // The tag was set by storeFormTag when this row was bound, so it reflects the row's
        // current cursor position.
        FormTag formTag = (FormTag) v.findViewById(R.id.txt_item_list_formdrafts_header).getTag();

        FormRules formRules = Rules.getInstance().getRule(formTag.ruleFile);

        List<EvaluationResult> results;
        // Without rules, or when evaluating them throws, the list holds a single EvaluationResult
        // built with false. It blocks editing only if its type reads modifyForm.
        if (formRules != null)
        {
            try
            {
                results = formRules.evaluateForm("modifyForm", getActivity().getContentResolver(),
                        getActivity().getSharedPreferences("shared_preferences", AppConstants.MULTI_PROCESS_MODE),
                        formTag.formId);
            }
            catch (ConditionException e)
            {
                AppLogger.errorWithStackTrace(TAG, "Exception parsing rules", e);
                results = new ArrayList<>();
                results.add(new EvaluationResult(false));
            }
        }
        else
        {
            results = new ArrayList<>();
            results.add(new EvaluationResult(false));
        }

        // Editing is allowed unless some result of type modifyForm says not to act; other types
        // are ignored, and an empty list allows editing.
        boolean canModify = true;

        for (EvaluationResult result : results)
        {
            if (result.getType() != null && result.getType().equals("modifyForm"))
            {
                if (!result.shouldAct())
                {
                    canModify = false;
                }
            }
        }

        if (!canModify)
        {
            Toast.makeText(getActivity(), R.string.forms_cannot_modify_message, Toast.LENGTH_SHORT).show();
            return;
        }

        // start this form
        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        // id is the adapter's row id, which CursorAdapter takes from the cursor's _id column, so
        // the URI points at this instance.
        editIntent.setData(Uri.parse(InstanceProviderAPI.InstanceColumns.CONTENT_URI + "/" + String.valueOf(id)));

        // Started from the activity, so the result is delivered to the activity, not this
        // fragment.
        getActivity().startActivityForResult(editIntent, FormsActivity.SEND_FORM_REQUEST_CODE);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The row id becomes the instance to delete; returning true consumes the long press so no
        // click follows.
        DeleteDraftDialogFragment fragment = DeleteDraftDialogFragment.newInstance(id);
        DialogUtils.showDialog(getFragmentManager(), fragment, DeleteDraftDialogFragment.DELETE_DRAFT_DIALOG_TAG);
        return true;
    }

    /**
     * Called for each mapped view of a row. Returning true means the view was bound here, so the
     * adapter's default text binding is skipped.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        // store the jr form id after each bind of the cursor on the views
        storeFormTag(view, cursor);

        String saveAsName = cursor.getString(cursor.getColumnIndex("saveAsName"));
        String fileName = cursor.getString(cursor.getColumnIndex("displayName"));

        switch (view.getId())
        {
        case R.id.txt_item_list_formdrafts_header:
        {
            // use the 'name' field if provided, otherwise the display name
            TextView tv = (TextView) view;
            // Example: saveAsName "Trip" and displayName "Survey" show "Trip" in the header; a
            // null or empty saveAsName shows "Survey".
            if (saveAsName != null && saveAsName.length() > 0)
            {
                tv.setText(saveAsName);
            }
            else
            {
                tv.setText(fileName);
            }
            return true;
        }
        case R.id.txt_item_list_formdrafts_subheader:
        {
            // use the file name if the name field exists
            TextView tv = (TextView) view;
            // The subheader shows displayName only when the header already shows saveAsName;
            // otherwise it is removed from layout so the row does not keep an empty line.
            if (saveAsName != null && saveAsName.length() > 0)
            {
                tv.setText(fileName);
                tv.setVisibility(View.VISIBLE);
            }
            else
            {
                tv.setVisibility(View.GONE);
            }

            return true;
        }
        }

        // Views not listed above fall back to the adapter's default binding.
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // swapCursor, unlike changeCursor, leaves the old cursor open, which the loader manages.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    /**
     * Tags the bound view with the row's jrFormId and rule_file so a later click can look up the
     * rules; it always returns true.
     */
    public boolean storeFormTag(View view, Cursor cursor)
    {
        String formId = cursor.getString(cursor.getColumnIndex("jrFormId"));
        String ruleFile = cursor.getString(cursor.getColumnIndex("rule_file"));

        FormTag tag = new FormTag();
        tag.formId = formId;
        tag.ruleFile = ruleFile;

        view.setTag(tag);

        return true;
    }

    /**
     * Confirmation dialog for deleting one saved instance. Both buttons route to onClick, and the
     * instance id is read back from the arguments.
     */
    public static class DeleteDraftDialogFragment extends DialogFragment implements
            DeleteInstancesListener, DialogInterface.OnClickListener

    {
        public static final String DELETE_DRAFT_DIALOG_TAG = "DELETE_DRAFT_DIALOG";
        private static final String ARGUMENT_ID_KEY = "ARGUMENT_ID";

        public DeleteDraftDialogFragment()
        {
            super();
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_NEGATIVE:
                    dismiss();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    long instanceId = getArguments().getLong(ARGUMENT_ID_KEY);
                    // deleteInstances receives this fragment as its DeleteInstancesListener;
                    // deleteComplete does nothing, and the dialog is dismissed without waiting for
                    // it.
                    FormFileUtils.deleteInstances(getActivity(), instanceId, this);
                    dismiss();
                    break;
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.dialog_deleteBlankForm_confirm)
                    .setPositiveButton(R.string.confirmDelete, this)
                    .setNegativeButton(R.string.cancel, this)
                    .setCancelable(true);

            return builder.create();
        }

        @Override
        public void deleteComplete(int deletedInstances)
        {

        }

        /**
         * Keeps the id in the arguments Bundle, which the framework restores if the dialog is
         * recreated.
         */
        public static DeleteDraftDialogFragment newInstance(long instanceId)
        {
            Bundle bundle = new Bundle();
            bundle.putLong(ARGUMENT_ID_KEY, instanceId);

            DeleteDraftDialogFragment fragment = new DeleteDraftDialogFragment();
            fragment.setArguments(bundle);

            return fragment;
        }
    }

    /**
     * Per-row data stored as a view tag: the rule file to evaluate and the form id passed to the
     * evaluation.
     */
    private static class FormTag
    {
        String ruleFile;
        String formId;
    }
}
