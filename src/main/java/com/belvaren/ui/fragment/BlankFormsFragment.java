/*
 * Lists vessel-declaration blank forms in an expandable list grouped by category, on the single
 * page of a ViewPager, and opens a form for editing on tap. onResume starts LoadFormsTask, which
 * waits in awaitGate until openGate is called, then queries the forms provider and drops rows
 * hidden by rules, by region settings, by the "deleted" category or by a missing file.
 * onPostExecute then installs a FormsExpandableAdapter on the views the pager adapter created.
 * Location-update broadcasts and completed deletions start a fresh task. Taps must pass
 * isFormVersionCurrent and the form's "newForm" rules, and a CursorLoader separately feeds
 * region-filtered template instances into a SimpleCursorAdapter.
 */
package com.belvaren.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvaren_marlin.R;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.FormsProviderAPI.FormsColumns;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI.InstanceColumns;
import org.raltalor.collect.android.tasks.DiskSyncTask;

import com.belvaren.AppConstants;
import com.belvaren.contact.model.Submission;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.log.AppLogger;
import com.belvaren.ui.adapter.FormsExpandableAdapter;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.util.FormFileUtils;

public class BlankFormsFragment extends BaseFragment
        implements ExpandableListView.OnChildClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "Ha";

    /**
     * Fragment-manager tag used when showing the delete confirmation dialog.
     */
    private static final String dialogTag = DeleteBlankFormDialog.class.getSimpleName();

    /**
     * Receives the loader's cursor in onLoadFinished and lets go of it in onLoaderReset; it maps
     * displayName onto the row header text.
     */
    private SimpleCursorAdapter cursorAdapter;

    /**
     * Created in onAttach from the attaching context and shown when a child row is long-pressed.
     */
    private DeleteBlankFormDialog deleteDialog;
    /**
     * The most recently started load; onDestroy and LocationUpdateReceiver cancel it, and
     * onResume, deleteComplete and the receiver replace it.
     */
    private LoadFormsTask loadTask;
    /**
     * Shown by both click handlers when isFormVersionCurrent returns false.
     */
    private VersionMismatchDialog versionDialog;

    /**
     * These three views are set by FormsPagerAdapter.instantiateItem and dereferenced in
     * LoadFormsTask.onPostExecute, so the pager page must exist before a load finishes.
     */
    private View progressView;
    private View emptyView;
    private ExpandableListView formsList;
    /**
     * Adapter currently on formsList; onPostExecute compares its map with each new result to
     * decide whether to rebuild it.
     */
    private FormsExpandableAdapter adapter;
    /**
     * Written on the background thread in doInBackground; a run that finds no configured
     * declaration or no attached activity returns this field unchanged, and it is null until a
     * query has completed.
     */
    private HashMap<String, ArrayList<Submission>> formsByCategory;

    /**
     * Child index decoded from the long-pressed packed position, read by the delete dialog's
     * positive button.
     */
    private long selectedFormId;
    private SharedPreferences prefs;
    /**
     * Starts closed (false); openGate opens it and nothing in this class closes it again, so loads
     * block until the first openGate call and pass straight through after it.
     */
    private volatile AtomicBoolean loadGate;

    /**
     * Guards unregisterReceiver in onPause, so a registration that failed in onResume is not
     * undone.
     */
    private boolean receiverRegistered = false;
    private LocationUpdateReceiver receiver;

    public BlankFormsFragment() {
        loadGate = new AtomicBoolean(false);
    }

    /**
     * Pager adapter with exactly one page: instantiateItem inflates the blank-forms page and
     * stores its list, progress and empty views in the fragment's fields. No pager state is saved
     * or restored.
     */
    private class FormsPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            // Only page 0 has a title; any other position yields null.
            switch (position) {
                case 0:
                    return getString(R.string.forms_allforms_title);
                default:
                    return null;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((TextView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            switch (position) {
                case 0:
                    // The page is both added to the container and returned, which lets
                    // isViewFromObject match it by equality.
                    View pageView = getActivity().getLayoutInflater().inflate(R.layout.page_viewpager_blankforms, container, false);
                    formsList = pageView.findViewById(R.id.explistview_formsForms_blankForms);
                    progressView = pageView.findViewById(R.id.progress_blank_forms);
                    emptyView = pageView.findViewById(R.id.emptyViewRoot);
                    TextView emptyText = pageView.findViewById(R.id.emptyText);
                    emptyText.setText(R.string.blankForms_empty);
                    container.addView(pageView, 0);
                    return pageView;
                default:
                    break;
            }

            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * The dialogs and the receiver are rebuilt on every attach, so they exist before onResume
     * registers the receiver and before any click can show a dialog.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        deleteDialog = new DeleteBlankFormDialog(context);
        versionDialog = new VersionMismatchDialog();
        receiver = new LocationUpdateReceiver();
    }


    /**
     * The row's Submission comes from the view tag, and its processed file path selects a
     * FormRules set whose "newForm" evaluation uses the shared preferences and the form reference.
     * When no rule set exists or parsing throws ConditionException, the result list becomes a
     * single EvaluationResult(false). Always returns true, marking the tap as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (isFormVersionCurrent(id, false)) {
            Submission sub = (Submission) v.getTag();
            String cp = sub.getProcessedFilePath();
            FormRules rules = Rules.getInstance().getRule(cp);
            List<EvaluationResult> ruleResults;
            if (rules != null) {
                try {
                    ruleResults = rules.evaluateForm("newForm",
                            getActivity().getContentResolver(),
                            getActivity().getSharedPreferences("shared_preferences", AppConstants.MULTI_PROCESS_MODE), sub.getReference());
                } catch (ConditionException e) {
                    AppLogger.errorWithStackTrace(TAG, "Exception parsing rules", e);
                    ruleResults = new ArrayList<>();
                    ruleResults.add(new EvaluationResult(false));
                }
            } else {
                ruleResults = new ArrayList<>();
                ruleResults.add(new EvaluationResult(false));
            }
            // Creation is blocked only by a result whose type is "newForm" and whose shouldAct is
            // false; results of other types or with a null type are ignored. Example:
            // [hideForm/false, newForm/false] blocks, [newForm/true] allows.
            boolean createAllowed = true;
            for (EvaluationResult r : ruleResults) {
                if (r.getType() != null && r.getType().equals("newForm") && !r.shouldAct()) {
                    createAllowed = false;
                }
            }
            if (!createAllowed) {
                Toast.makeText(getActivity(), R.string.forms_cannot_create_new_message, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // The row URI is the forms content URI plus "/" and the id, so id 7 gives
                // CONTENT_URI/7; the result goes to the host activity under request code 1.
                intent.setData(Uri.parse(FormsColumns.CONTENT_URI + "/" + id));
                getActivity().startActivityForResult(intent, 0x01);
            }
        } else {
            // The form and its processing file disagree on version, so the mismatch message is
            // shown instead of opening the form.
            AppLogger.debug(TAG, "onChildClick Else");
            if (versionDialog != null)
                versionDialog.show(getActivity().getSupportFragmentManager(), "ERROR");
        }

        return true;
    }

    /**
     * Builds a query over instances with status "template", narrowed per region read from the
     * properties Regions1, Regions2 and onward up to the first missing index.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // first recompute the available regions
        Properties config = FormConfig.loadFormConfig();
        // Region names are kept so selectionArgs can be filled after the loop, once the count is
        // known.
        List<String> regions = new ArrayList<>();
        String selection = "status = ? AND (";
        String[] selectionArgs = null;
        int i = 1;
        String region;
        while ((region = config.getProperty("Regions" + i)) != null) {
            regions.add(region); // in order to be able to rebuild the array of args later
            boolean isEnabled = PreferenceManager2.getInstance(getActivity()).isRegionEnabled(region);
            // If the property is enabled, we don't load forms with show_out = true
            String show_in = "1 = 1";
            // The enabled flag is folded into SQL literals rather than arguments: an enabled
            // region matches rows with show_in = 'true' (its show_out branch becomes 1 = 0), a
            // disabled region matches rows with show_out = 'true'.
            String show_out = "1 = 0";
            if(!isEnabled){
                show_out = "1 = 1";
                show_in = "1 = 0";
            }
            selection += "(region = ? AND " + "((show_in = ? AND " + show_in + ") OR (show_out = ? AND " + show_out + "))" + ") OR ";
            i++;
        }
        // The base text contains no " OR ", so index is greater than 0 only when at least one
        // region clause was appended.
        int index = selection.lastIndexOf(" OR ");
        if (index > 0) {
            // The trailing "region = ?" is bound to "", so rows with an empty region match
            // whatever the settings. With two regions the args are [template, r1, true, true, r2,
            // true, true, ""], length 3*2+2 = 8.
            selection += "region = ?)";
            selectionArgs = new String[3 * regions.size() + 2];
            selectionArgs[0] = "template";
            selectionArgs[selectionArgs.length - 1] = "";
            // l advances with i, so each region fills three consecutive slots starting at 3*i+1:
            // i=0 writes indexes 1 to 3, i=1 writes 4 to 6.
            int l = 1;
            for (i = 0; i < regions.size(); i++) {
                selectionArgs[i + l] = regions.get(i);
                l++;
                selectionArgs[i + l] = "true";
                l++;
                selectionArgs[i + l] = "true";
            }
        } else {
            // With no regions configured the filter reduces to the status alone.
            selectionArgs = new String[]{"template"};
            selection = "status = ?";
        }

        return new CursorLoader(getActivity(), InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                null, selection, selectionArgs, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blankforms_vessel_declaration, container, false);

        ViewPager pager = view.findViewById(R.id.viewPager_formsForms);
        TabLayout tabs = view.findViewById(R.id.tabLayout_formsForms);
        // This local PagerAdapter is distinct from the adapter field, which holds the
        // expandable-list adapter.
        PagerAdapter adapter = new FormsPagerAdapter();
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);

        cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_list_formdrafts, null, new String[]{"displayName"}, new int[]{R.id.txt_item_list_formdrafts_header}, 0);
        // Multi-process preferences read by the rule evaluation in LoadFormsTask; they are set
        // here, before onResume starts the first task.
        prefs = getActivity().getSharedPreferences("shared_preferences", AppConstants.MULTI_PROCESS_MODE);
        // Loader id 0; the first call triggers onCreateLoader, and results arrive through
        // onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the worker thread, which ends a pending awaitGate, and a
        // cancelled AsyncTask does not run onPostExecute, so the destroyed views are left alone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Opens the instance with this id for editing once isFormVersionCurrent(id, false) accepts it;
     * otherwise shows the version-mismatch dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isFormVersionCurrent(id, false)) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse(InstanceColumns.CONTENT_URI + "/" + id));
            getActivity().startActivityForResult(intent, 0x01);
        } else {
            AppLogger.debug(TAG, "onItemClick Else");
            if (versionDialog != null)
                versionDialog.show(getActivity().getSupportFragmentManager(), "ERROR");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only child rows start deletion; returning false for group rows leaves the long press to
        // default handling.
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            selectedFormId = ExpandableListView.getPackedPositionChild(id);
            deleteDialog.show(getActivity().getSupportFragmentManager(), dialogTag);
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is logged and the pause continues.
        if (receiverRegistered) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // get all the blank forms from the database
        loadTask = new LoadFormsTask();
        // Each resume starts a new load; any earlier task is not cancelled here.
        loadTask.execute();
        // register a receiver to reload the forms on location updates
        try {
            // A registration failure is logged and leaves receiverRegistered unchanged.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.belvaren_marlin.action.location_update");
            getActivity().registerReceiver(receiver, intentFilter);
            receiverRegistered = true;
        } catch (Exception e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
    }

    /**
     * Releases a LoadFormsTask waiting in awaitGate. The flag is set under the same monitor the
     * waiter holds while checking it, so the waiter cannot miss it between its check and its wait;
     * notify wakes a single waiter.
     */
    public void openGate() {
        synchronized (loadGate) {
            loadGate.set(true);
            loadGate.notify();
        }
    }

    /**
     * Blocks the calling background thread until openGate has run, re-checking the flag after
     * every wakeup. An interrupt returns at once with the gate still closed, and the caller then
     * continues its load.
     */
    public void awaitGate() {
        synchronized (loadGate) {
            while (!loadGate.get()) {
                try {
                    loadGate.wait();
                } catch (InterruptedException e) {
                    // interruption simply ends the wait
                    return;
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor; swapCursor hands back the old one without closing it.
        cursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        cursorAdapter.swapCursor(null);
    }

    /**
     * Background load of the form catalogue: doInBackground builds a map from category to
     * Submission list, and onPostExecute pushes it into the list view on the UI thread.
     */
    public class LoadFormsTask extends AsyncTask<Void, Void, HashMap<String, ArrayList<Submission>>> {

        /**
         * True when any of the properties decla1 through decla9 contains "vessel declaration"
         * ignoring case, e.g. decla2 = "Vessel Declaration" enables the load; decla10 and later
         * are never read.
         */
        private boolean hasVesselDeclaration() {
            Properties config = FormConfig.loadFormConfig();
            for (int i = 1; i < 10; i++) {
                String declaration = config.getProperty("decla" + i);
                if (declaration != null && declaration.toLowerCase().contains("vessel declaration")) {
                    AppLogger.debug(TAG, "Vessel Declaration enabled");
                    return true;
                }
            }
            AppLogger.debug(TAG, "NO Vessel Declaration");
            return false;
        }

        /**
         * Waits for the gate, then queries forms with soft_delete 0 whose displayName contains
         * "Vessel Declaration", ordered by category then name. Without a configured declaration or
         * an attached activity nothing is queried and the previous map is returned.
         */
        @Override
        protected HashMap<String, ArrayList<Submission>> doInBackground(Void... params) {
            awaitGate();
            String selectionClause = "soft_delete = ? AND displayName LIKE ?";
            String[] selectionArgs = {String.valueOf(0), "%" + "Vessel Declaration" + "%"};
            String sortOrder = "clsaCategory, displayName ASC";
            List<EvaluationResult> ruleResults;

            if (hasVesselDeclaration()) {
                try {
                    if (getActivity() != null) {
                        Cursor c = getActivity().getContentResolver().query(FormsColumns.CONTENT_URI,
                                new String[]{"clsaversion", "clsaCategory", "displayName",
                                        "jrVersion", "_id", "formFilePath",
                                        "region", "show_in", "show_out",
                                        "rule_file", "jrFormId"},
                                selectionClause, selectionArgs, sortOrder);

                        // An empty cursor yields an empty map rather than null; moveToPosition(-1)
                        // also places the cursor before the first row for the moveToNext loop.
                        if (c.moveToPosition(-1) || c.getCount() == 0) {
                            c.close();
                            formsByCategory = new HashMap<>();
                            return formsByCategory;
                        }
                        formsByCategory = new HashMap<>();
                        String formVersion, category, name, ruleFileName, region;
                        boolean show_in, show_out, enabled;
                        Long formId;
                        ArrayList<Submission> array;

                        // Each row passes four filters in order: hide rules, region visibility,
                        // category, and whether its file exists on disk.
                        while (c.moveToNext()) {
                            boolean hideForm = false;
                            // first check whether the form's rules ask to hide it
                            String jrFormId = c.getString(c.getColumnIndex("jrFormId"));
                            ruleFileName = c.getString(c.getColumnIndex("rule_file"));
                            // The rule set is looked up by the row's rule_file; with no rules or a
                            // ConditionException the result list is one EvaluationResult(false),
                            // and when the fragment is detached no rules are consulted, so the
                            // form is not hidden.
                            FormRules rules = Rules.getInstance().getRule(ruleFileName);
                            if (rules != null) {
                                try {
                                    if (getActivity() != null && isAdded()) {
                                        ruleResults = rules.evaluateForm("hideForm",
                                                getActivity().getContentResolver(), prefs, jrFormId);
                                    } else {
                                        ruleResults = null;
                                        AppLogger.debug(TAG, "getActivity null");
                                    }

                                } catch (ConditionException e) {
                                    AppLogger.errorWithStackTrace(TAG, "Exception parsing rules", e);
                                    ruleResults = new ArrayList<>();
                                    ruleResults.add(new EvaluationResult(false));
                                }
                            } else {
                                ruleResults = new ArrayList<>();
                                ruleResults.add(new EvaluationResult(false));
                            }
                            if (ruleResults != null) {
                                for (EvaluationResult r : ruleResults) {
                                    // The first result that acts and has type "hideForm" hides the
                                    // form; shouldAct is tested first, so getType is only read for
                                    // acting results.
                                    if (r.shouldAct() && r.getType().equals("hideForm")) {
                                        hideForm = true;
                                        break;
                                    }
                                }
                            }

                            // now get the region to decide whether we can
                            // display the form or not
                            region = c.getString(c.getColumnIndex("region"));
                            // A missing region becomes "", which the condition below shows unless
                            // the form is hidden.
                            if (region == null) region = "";
                            // The flags are stored as text; parseBoolean yields true only for
                            // "true" in any case, so null or other values count as false.
                            show_in = Boolean.parseBoolean(c.getString(c.getColumnIndex("show_in")));
                            show_out = Boolean.parseBoolean(c.getString(c.getColumnIndex("show_out")));
                            enabled = PreferenceManager2.getInstance(getActivity()).isRegionEnabled(region);

                            // && binds tighter than ||, so a row shows when (region enabled and
                            // show_in) or (region disabled and show_out) or the region is empty,
                            // and in every case only if not hidden. Example: an enabled region
                            // with show_in "false" and show_out "true" is skipped.
                            if (((enabled && show_in) || !enabled && show_out || region.equals("")) && !hideForm) {
                                formVersion = c.getString(c.getColumnIndex("clsaversion"));
                                category = c.getString(c.getColumnIndex("clsaCategory"));
                                if (category.equals("deleted")) continue; // trashed form no longer presented to choose from
                                name = c.getString(c.getColumnIndex("displayName"));
                                formId = Long.parseLong(c.getString(c.getColumnIndex("_id")));
                                AppLogger.debug(TAG, "Form Category = " + category + " Form Name = " + name + " Version :  " + formVersion);
                                Submission s = new Submission(formId, name, ruleFileName, jrFormId);

                                // An existing category list is reused, so rows of the same
                                // category accumulate in query order.
                                if (formsByCategory.containsKey(category)) {
                                    array = formsByCategory.get(category);
                                    AppLogger.debug(TAG, "Form Array = " + category + " Form ID = " + formId);
                                } else {
                                    array = new ArrayList<>();
                                }


                                // now check to make sure the file exists on disk
                                String path = c.getString(5);
                                // Column 5 of the projection is formFilePath; rows whose file is
                                // absent are dropped.
                                File f = new File(path);
                                if (f.exists())
                                    array.add(s);

                                // A category enters the map only once it holds a form whose file
                                // exists, so categories with no surviving forms never appear.
                                if (!array.isEmpty()) {
                                    formsByCategory.put(category, array);
                                }
                            }
                        }
                        c.close();
                    }
                } catch (SQLiteDiskIOException e) {
                    // A disk I/O error ends the query; the rows collected so far are returned.
                    AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                }

            }


            // On the first run this may still be null, which onPostExecute reports as an error.
            return formsByCategory;
        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<Submission>> result) {
            // The list is revealed and the progress view hidden before the null check, so the
            // spinner stops even when no result arrived.
            formsList.setVisibility(View.VISIBLE);
            formsList.setEmptyView(emptyView);
            progressView.setVisibility(View.GONE);
            if (result == null) {
                AppLogger.error(TAG, "Error creating expandable list view forms adapter");
                return;
            }

            HashMap<String, ArrayList<Submission>> current = null;
            if (adapter != null) {
                current = adapter.getSubmissionsByCategory();
            }

            // The adapter is rebuilt when none exists, when the list has no adapter, when the old
            // map is unavailable, or when the new map differs by equals; an equal result keeps the
            // existing adapter.
            if ((adapter == null) || (current != null && !current.equals(result)) || current == null || formsList.getAdapter() == null) {
                adapter = new FormsExpandableAdapter(getActivity(), result);
                if (formsList != null) {
                    formsList.setAdapter(adapter);
                }
                formsList.setOnChildClickListener(BlankFormsFragment.this);
            }
        }
    }

    /**
     * The row's clsaversion and clsaProcessingFile come, by _id, from the instances provider when
     * instance is true and from the forms provider otherwise. A blank or absent processing file
     * name counts as current; a named file that does not exist under Collect.FORMS_PATH counts as
     * not current.
     */
    private boolean isFormVersionCurrent(long id, boolean instance) {
        String formVersionString = null, formProcessingFile = null;
        String processingVersionString = null;
        boolean currentVersion = false;
        if (instance) {
            Cursor cursor = getActivity().getContentResolver().query(InstanceProviderAPI.InstanceColumns.CONTENT_URI,
                    new String[]{"clsaversion",
                    "clsaProcessingFile"}, "_id = ?", new String[]{String.valueOf(id)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    formVersionString = cursor.getString(0);
                    formProcessingFile = cursor.getString(1);
                }
                cursor.close();

            }
        } else {
            Cursor cursor = getActivity().getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI,
                    new String[]{"clsaversion",
                    "clsaProcessingFile"}, "_id = ?", new String[]{String.valueOf(id)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    formVersionString = cursor.getString(0);
                    formProcessingFile = cursor.getString(1);
                }
                cursor.close();

            }
        }


        if (formProcessingFile != null && !formProcessingFile.trim().isEmpty()) {
            File file = new File(Collect.FORMS_PATH, formProcessingFile);
            if (file.exists()) {
                try {
                    // The whole file is read into one buffer sized from its length and decoded
                    // with the platform default charset.
                    int bufferSize = (int) file.length();
                    byte[] bytes = new byte[bufferSize];
                    BufferedInputStream bis =
                            new BufferedInputStream(
                                    new FileInputStream(file));
                    bis.read(bytes);
                    bis.close();

                    String fileContent = new String(bytes);
                    // Only the first <version> and the first </version> are used; 9 is the length
                    // of "<version>". Example: "<p><version>2.1</version>" gives indexS 3, start
                    // 12 and text "2.1". An empty or reversed pair leaves the version null.
                    int indexS = fileContent.indexOf("<version>");
                    int indexF = fileContent.indexOf("</version>");

                    if (indexS != -1 && indexF != -1) {
                        int fileVersionIndexS = indexS + 9;
                        if (fileVersionIndexS < indexF) {
                            processingVersionString = fileContent.substring(fileVersionIndexS, indexF);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppLogger.debug(TAG, "formVersionString " + formVersionString);
                AppLogger.debug(TAG, "processingVersionString " + processingVersionString);
                // Only a comparison result of exactly 0 marks the form current; an IOException
                // leaves processingVersionString null for this comparison.
                int value = DialogUtils.compareVersions(formVersionString, processingVersionString);
                if (value == 0)
                    currentVersion = true;
            }
        } else {
            currentVersion = true;
        }

        return currentVersion;
    }

    /**
     * Confirmation dialog for deleting the long-pressed form; it is also the listener that
     * FormFileUtils reports completion to.
     */
    private class DeleteBlankFormDialog extends DialogFragment implements DeleteFormsListener,
            DialogInterface.OnClickListener {

        private Context context;
        private final String confirmLabel;
        private final String cancelLabel;
        private final String confirmMessage;

        /**
         * Resolves the message and button labels from the given context at construction time.
         */
        @SuppressLint("ValidFragment")
        public DeleteBlankFormDialog(Context context) {
            this.context = context;
            confirmMessage = context.getResources().getString(R.string.dialog_deleteBlankForm_confirm);
            confirmLabel = context.getResources().getString(R.string.confirmDelete);
            cancelLabel = context.getResources().getString(R.string.cancel);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Deletes the form chosen through selectedFormId, with this dialog receiving
                    // deleteComplete.
                    FormFileUtils.deleteForms(getActivity(), selectedFormId, this);
                    dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismiss();
                    break;
            }
        }

        @Override
        public void deleteComplete(int deletedDraft) {
            // After deletion a DiskSyncTask runs and a fresh LoadFormsTask rebuilds the list; the
            // previous load task is not cancelled here.
            new DiskSyncTask(getActivity()).execute();

            loadTask = new LoadFormsTask();
            loadTask.execute();
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Cancelable, and both buttons route to onClick.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(confirmMessage)
                    .setPositiveButton(confirmLabel, this)
                    .setNegativeButton(cancelLabel, this)
                    .setCancelable(true);
            return builder.create();

        }

    }

    /**
     * Static dialog with the version-mismatch message and a single OK button, shown from both
     * click handlers.
     */
    public static class VersionMismatchDialog extends DialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getActivity().getString(R.string.error_form_version_mismatch));
            builder.setPositiveButton(getActivity().getString(R.string.ok), null);

            return builder.create();
        }
    }

    /**
     * Restarts the form load when the location-update action registered in onResume is broadcast,
     * so the list is rebuilt with the current region settings.
     */
    private class LocationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This task replaces loadTask, so onDestroy cancels it.
            if (loadTask != null) {
                // Cancelling with interrupt also releases a task still waiting in awaitGate.
                loadTask.cancel(true);
            }
            loadTask = new LoadFormsTask();
            loadTask.execute();
        }
    }
}
