/*
 * Shows blank forms grouped by category in an expandable list, and user templates on a second
 * pager tab, and opens, deletes or refuses them on click. FormsLoadTask builds the blank form list
 * off the main thread. It waits on readyFlag until notifyLoadingReady is called, queries
 * non-deleted forms, and drops rows hidden by form rules, region settings, missing files or the
 * form config. It then hands a category map to onPostExecute, which fills the expandable list.
 * Templates come from a CursorLoader over instance records filtered by region settings and bound
 * to draftsAdapter. The pager adapter builds the page views and stores them in the fragment's
 * fields, so the blank forms page must exist before a load result is shown.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.database.dao.InstancesDao;
import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

import com.belvaren.AppConstants;
import com.belvaren.contact.model.PropertySection;
import com.belvaren.contact.model.Submission;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.preferences2.PreferenceManager2;
import com.belvaren.log.AppLogger;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.tutorial.Tip.TipBuilder;
import com.belvaren.tutorial.Tip.TipShape;
import com.belvaren.tutorial.TipsDialog;
import com.belvaren.tutorial.TipsDialog.TipsDialogBuilder;
import com.belvaren.tutorial.TutorialPrefs;
import com.belvaren.ui.FormsActivity;
import com.belvaren.ui.adapter.FormsExpandableAdapter;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.util.FormFileUtils;

import static com.belvaren.tutorial.TutorialTargets.PURPLE_OVERLAY_COLOR;

/**
 * Shows the blank forms grouped by category and the user's templates.
 */
public class FormsFragment extends Fragment
        implements ExpandableListView.OnChildClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "FormsFragment";
    
    /**
     * Reloads the forms list when a location update is broadcast.
     */
    private FormsUpdateReceiver receiver;

    /**
     * Set only when registration in onResume succeeds; onPause checks it before unregistering.
     */
    private boolean receiverRegistered = false;

    //Objects related to UI
    private ExpandableListView expandableList;

    /**
     * Progress view on the blank forms page, hidden by onPostExecute once a load finishes.
     */
    private View loadingView;

    /**
     * Handed to the expandable list as its empty view in onPostExecute, so it shows when no
     * category survives filtering.
     */
    private View emptyView;

    /**
     * Replaced only when a load yields a category map that differs from the one it already holds,
     * so an equal result keeps the existing adapter.
     */
    private FormsExpandableAdapter expandableAdapter;

    /**
     * Compared by identity in onItemLongClick to tell template rows from blank form rows.
     */
    private ListView templatesList;

    /**
     * Binds template instance rows from the loader; onLoadFinished swaps its cursor in and
     * onLoaderReset clears it.
     */
    private SimpleCursorAdapter draftsAdapter;
    /**
     * Answers whether a region is enabled, both for the loader's SQL selection and for the region
     * filter in the load task.
     */
    private PreferenceManager2 preferenceManager;

    private MultiProcessPreferences multiProcessPrefs;

    /**
     * Holds only the task started in onResume, which onDestroy and onDetach cancel.
     */
    FormsLoadTask loadTask;
    /**
     * Decided in onCreateView from the Template config property; the pager reads it for its page
     * count.
     */
    private boolean showTemplateTab = true;
    /**
     * Host activity cast in onAttach and cleared in onDetach, so the load task checks it for null
     * before calling it.
     */
    private FormLoadingListener loadingListener;

    //Ready flag
    private volatile AtomicBoolean readyFlag = new AtomicBoolean(false);
    
    /**
     * Starts loading the blank forms and registers the update receiver.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        // A new load task starts on every resume, so returning to the screen refreshes the blank
        // forms; the task blocks until notifyLoadingReady has been called.
        super.onResume();
        //Load the forms
        loadTask = new FormsLoadTask(new DeveloperModePreferences(getActivity()));
        //Execute
        loadTask.execute();
        // A registration failure is logged and leaves receiverRegistered false, so onPause then
        // skips the unregister.
        try {
            IntentFilter filters = new IntentFilter();
            // Broadcasts with this action start another load through FormsUpdateReceiver.
            filters.addAction("com.belvaren_marlin.action.location_update");
            getActivity().registerReceiver(receiver, filters);
            receiverRegistered = true;
        } catch (Exception e) {
            AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
        }
        showTutorialIfNeeded();
    }

    /**
     * Shows at most one tutorial per resume, and the dropdown tutorial takes priority. Each flag
     * is cleared right after its tutorial is shown, so each tip appears once. Showing the
     * first-submission tutorial also turns on the submissions tutorial flag for a later screen.
     */
    private void showTutorialIfNeeded() {
        TutorialPrefs prefs = new TutorialPrefs(getActivity());
        if (prefs.shouldShowFormsTutorial()) {
            showDropdownTutorial();
            prefs.setFormsTutorial(false);
        } else if (prefs.shouldShowFirstSubmissionTutorialDefault()) {
            showFirstSubmissionTutorial();
            prefs.setFirstSubmissionTutorial(false);
            prefs.setSubmissionsTutorial(true);
        }
    }

    /**
     * A single rounded tip, shown through showFromActivity rather than this fragment's child
     * fragment manager, unlike the dropdown tutorial.
     */
    private void showFirstSubmissionTutorial() {
        TipsDialog dialog = new TipsDialogBuilder(this)
                .addTip(new TipBuilder()
                        .setOffsetX(-1)
                        .setTargetId(R.layout.tips_first_submission)
                        .setShape(TipShape.ROUNDED)
                        .setBackgroundColor(PURPLE_OVERLAY_COLOR)
                        .setCornerRadius(2)
                )
                .build();
        dialog.showFromActivity();
    }

    /**
     * Two tips shown in order: a rounded one, then a rectangle sized from the blank forms list and
     * the pager views. It is shown with the child fragment manager, so it belongs to this
     * fragment.
     */
    private void showDropdownTutorial() {
        TipsDialog dialog = new TipsDialogBuilder(this)
                .addTip(new TipBuilder()
                        .setOffsetX(-1)
                        .setTargetId(R.layout.tips_dropdown_submission)
                        .setShape(TipShape.ROUNDED)
                        .setBackgroundColor(PURPLE_OVERLAY_COLOR)
                )
                .addTip(new TipBuilder()
                        .setSizes(R.id.explistview_formsForms_blankForms, R.id.viewPager_formsForms, 0)
                        .setTargetId(R.layout.tips_forms_category)
                        .setShape(TipShape.RECTANGLE)
                        .setBackgroundColor(PURPLE_OVERLAY_COLOR)
                )
                .build();
        dialog.show(getChildFragmentManager());
    }

    /**
     * Releases a load task blocked in awaitReady. The flag is set under the same lock the waiter
     * holds while checking it, so a call made before the task reaches awaitReady is not lost: the
     * task then sees true and does not wait.
     */
    public void notifyLoadingReady() {
        synchronized (readyFlag) {
            readyFlag.set(true);
            readyFlag.notify();
        }
    }

    /**
     * Creates the receiver and preference manager before onResume and the loader use them. The
     * host must implement FormLoadingListener; any other host fails attachment with a
     * ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        receiver = new FormsUpdateReceiver();
        preferenceManager = PreferenceManager2.getInstance(context);

        try {
            loadingListener = (FormLoadingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FormLoadingListener");
        }
    }

    /**
     * Opens a blank form for filling only when its stored version matches its processing file;
     * otherwise it shows ErrorDialog. Form rules for the form's processed file are evaluated with
     * the newForm trigger. A missing rule or a rule that throws yields one result built with
     * false. Creation is refused with a toast when any result of type newForm says not to act;
     * results of other types are ignored. The click is always reported as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        if (isVersionMatching(id, false)) {
            // Relies on each child view's tag holding its Submission.
            Submission s = (Submission) v.getTag();
            Rules ruleManager = Rules.getInstance();
            FormRules rule = ruleManager.getRule(s.getProcessedFilePath());

            List<EvaluationResult> evaluationResults = new ArrayList<>();
            if (rule != null) {
                try {
                    evaluationResults = rule.evaluateForm("newForm",
                            getActivity().getContentResolver(),
                            getActivity().getSharedPreferences(
                                    "shared_preferences",
                                    AppConstants.MULTI_PROCESS_MODE),
                            s.getReference());
                } catch (ConditionException e) {
                    AppLogger.errorWithStackTrace(TAG, "Exception parsing form rules", e);
                    evaluationResults.add(new EvaluationResult(false));
                }
            } else {
                evaluationResults.add(new EvaluationResult(false));
            }

            boolean show = true;
            for (EvaluationResult r : evaluationResults) {
                if (r.getType() != null && r.getType().equals("newForm")) {
                    if ( ! r.shouldAct()) {
                        show = false;
                    }
                }
            }

            if ( ! show) {
                Toast.makeText(getActivity(), R.string.forms_cannot_create_new_message,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(Intent.ACTION_EDIT);
                // The form's row id is appended to the forms content URI; for example, id 12 gives
                // CONTENT_URI/12.
                i.setData(Uri.parse(FormsProviderAPI.FormsColumns.CONTENT_URI + "/" + id));
                // Started from the activity, so the result is delivered to the activity, not to
                // this fragment.
                getActivity().startActivityForResult(i, FormsActivity.SEND_FORM_REQUEST_CODE);
            }
        } else {
            DialogUtils.showDialog(getActivity().getSupportFragmentManager(), ErrorDialog.newInstance(),
                    ErrorDialog.TAG);
        }
        return true;
    }

    /**
     * Builds a selection over instance records with status template, filtered by the regions the
     * form config lists as Regions1, Regions2 and so on. For each region, an enabled region
     * matches rows whose show_in is true, and a disabled one matches rows whose show_out is true.
     * The enabled state is written into the SQL as 1 = 1 or 1 = 0, while the column values are
     * bound as arguments.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        Properties props = FormConfig.loadFormConfig();
        List<String> regions = new ArrayList<>();
        String where = "status = ? AND (";
        int cpt = 1;
        // Stops at the first missing number, so with Regions1 and Regions3 only Regions1 is read.
        while (true) {
            String regionName = props.getProperty("Regions" + cpt);
            if (regionName == null) {
                break;
            }
            regions.add(regionName);
            boolean enabled = preferenceManager.isRegionEnabled(regionName);
            String show_in = enabled ? "1 = 1" : "1 = 0";
            String show_out = enabled ? "1 = 0" : "1 = 1";
            where += "(region = ?" +
                    " AND ((show_in = ? AND " + show_in + ")" +
                    " OR (show_out = ? AND " + show_out + "))) OR ";
            cpt++;
        }
        String selection;
        String[] selectionArgs;
        // With zero regions the clause contains no OR, and the query falls back to status alone.
        if (where.lastIndexOf(" OR ") > 0) {
            where += "region = ?)";

            // One argument for status, three per region and one for the closing region = ? term.
            // Example with North enabled and South disabled: template, North, true, true, South,
            // true, true, and an empty string, which matches records whose region is empty.
            String[] selectors = new String[2+regions.size()*3];
            selectors[0] = "template";
            selectors[selectors.length-1] = "";
            // offset grows by 2 on each pass, so region i fills indices 3i+1 to 3i+3: region 0
            // uses 1 to 3 and region 1 uses 4 to 6.
            int offset = 1;
            for (int i1a = 0; i1a < regions.size(); i1a++) {
                selectors[i1a + offset] = regions.get(i1a);
                selectors[i1a + offset + 1] = "true";
                selectors[i1a + offset + 2] = "true";
                offset += 2;
            }
            selection = where;
            selectionArgs = selectors;
        } else {
            selection = "status = ?";

            selectionArgs = new String[1];
            selectionArgs[0] = "template";
        }
        return new CursorLoader(getActivity(),
                InstanceProviderAPI.InstanceColumns.CONTENT_URI, null, selection, selectionArgs,
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_blankforms_and_usertemplates, container, false);

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager_formsForms);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_formsForms);

        // The template tab is hidden only when the config value is exactly hidden; a missing
        // property shows it. The flag must be set before the pager adapter is attached, since
        // getCount reads it.
        Properties props = FormConfig.loadFormConfig();
        String templateProp = props.getProperty("Template");
        showTemplateTab = templateProp == null || ! templateProp.equals("hidden");

        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Maps the displayName and saveAsName columns to the header and subheader text; the cursor
        // starts null and arrives from the loader.
        draftsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.item_list_formdrafts,
                null,
                new String[]{"displayName", "saveAsName"},
                new int[]{R.id.txt_item_list_formdrafts_header, R.id.txt_item_list_formdrafts_subheader},
                0);
        draftsAdapter.setViewBinder(new FormDraftsViewBinder(this));
        // Uses this fragment's LoaderManager with id 0, so the loader is tied to this fragment
        // rather than to the activity.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        multiProcessPrefs = MultiProcessPreferences.getInstance(getContext());

        return view;
    }

    /**
     * Cancels with interruption, so a task blocked in awaitReady's wait is woken; awaitReady
     * swallows the interrupt, and the task goes on to its activity and isAdded check.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) loadTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Cancels again in case onDestroy has not run; the log appears only if this call did the
     * cancelling. Dropping the listener stops the background task from calling into the detached
     * host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null && loadTask.cancel(true))
            AppLogger.verbose(TAG, "Task for getting blank forms cancelled with success");
        loadingListener = null;
    }

    /**
     * Template rows are instance records, so the version check and the edit URI use the instance
     * content URI with the row id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isVersionMatching(id, true)) {
            Intent i = new Intent(Intent.ACTION_EDIT);
            i.setData(Uri.parse(InstanceProviderAPI.InstanceColumns.CONTENT_URI + "/" + id));
            getActivity().startActivityForResult(i, FormsActivity.SEND_FORM_REQUEST_CODE);
        } else {
            DialogUtils.showDialog(getActivity().getSupportFragmentManager(), ErrorDialog.newInstance(),
                    ErrorDialog.TAG);
        }
    }

    /**
     * A long press deletes after confirmation. On the templates list it removes the instance
     * record. On the blank forms list only child rows qualify, and the form id comes from the
     * row's Submission tag. Group rows and other lists return false, so default handling proceeds.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == templatesList) {
            AppLogger.debug(TAG, "Deleting template form:" + id);
            DeleteTemplateDialog.show(getActivity().getSupportFragmentManager(), id);
            return true;
        }
        if (parent == expandableList) {
            // The row type is read from id as a packed value.
            int packed = ExpandableListView.getPackedPositionType(id);
            if (packed == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                final long formId = ((Submission) view.getTag()).getFormId();
                DeleteDraftDialog dialog =
                        DeleteDraftDialog.newInstance(formId, new FormsDeletedListener(this));
                DialogUtils.showDialog(getActivity().getSupportFragmentManager(), dialog, DeleteDraftDialog.TAG);
                return true;
            }
        }

        return false;
    }

    /**
     * Unregisters only after a successful registration; an IllegalArgumentException is logged
     * rather than thrown.
     */
    @Override
    public void onPause() {
        if (receiverRegistered) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            }
        }
        super.onPause();
    }

    /**
     * Blocks the calling thread, here the load task's background thread, until notifyLoadingReady
     * sets the flag. The flag is checked once under the lock, and an interrupt ends the wait
     * silently, after which the caller continues as if ready.
     */
    public void awaitReady() {
        synchronized (readyFlag) {
            if (!readyFlag.get()) {
                try {
                    readyFlag.wait();
                } catch (InterruptedException e) {
                    //Do nothing
                }
            }
        }
    }

    /**
     * The loader owns the cursor; swapCursor hands it to the adapter without closing the previous
     * one.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        draftsAdapter.swapCursor(cursor);
    }

    /**
     * Drops the adapter's reference to the cursor before the loader closes it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        draftsAdapter.swapCursor(null);
    }

    /**
     * Compares the form version stored for the record with the version declared in its processing file.
     * Records without a processing file always match; a missing processing file never matches.
     */
    private boolean isVersionMatching(long id, boolean isInstance) {
        // Blank forms live in the forms provider and templates in the instance provider, both
        // keyed by _id.
        Uri uri = isInstance ? InstanceProviderAPI.InstanceColumns.CONTENT_URI
                : FormsProviderAPI.FormsColumns.CONTENT_URI;
        String formVersion = null;
        String processingFile = null;
        Cursor cursor = getActivity().getContentResolver().query(uri,
                new String[]{"clsaversion", "clsaProcessingFile"}, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        // No matching row, or a null cursor, leaves both values null, which counts as having no
        // processing file.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                formVersion = cursor.getString(0);
                processingFile = cursor.getString(1);
            }
            cursor.close();
        }

        if (processingFile == null || processingFile.trim().isEmpty()) {
            return true;
        }

        // The processing file name is resolved under Collect.FORMS_PATH.
        File file = new File(Collect.FORMS_PATH, processingFile);
        if (!file.exists()) {
            return false;
        }

        // Reads the whole file and takes the text between the first <version> and the first
        // </version>; for <form><version>2.1</version></form> this gives 2.1. The processing
        // version stays null if either tag is missing, the closing tag comes first, the tags are
        // adjacent or reading fails.
        String processingVersion = null;
        try {
            byte[] content = new byte[(int) file.length()];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            in.read(content);
            in.close();
            // Decoded with the platform default charset.
            String text = new String(content);
            int start = text.indexOf("<version>");
            int end = text.indexOf("</version>");
            if (start != -1 && end != -1) {
                start += "<version>".length();
                if (start < end) {
                    processingVersion = text.substring(start, end);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.debug(TAG, "formVersionString " + formVersion);
        AppLogger.debug(TAG, "processingVersionString " + processingVersion);
        // A match means compareVersions reports 0 for the stored version and the parsed version.
        return DialogUtils.compareVersions(formVersion, processingVersion) == 0;
    }

    /**
     * Starts a fresh load task on each broadcast. That task is not stored in loadTask, and like
     * every load it first waits for readiness.
     */
    private class FormsUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DeveloperModePreferences preferences = new DeveloperModePreferences(context);
            new FormsLoadTask(preferences).execute();
        }
    }

    /**
     * Background task for loading forms list.
     */
    public class FormsLoadTask extends AsyncTask<Void,Void, HashMap<String,ArrayList<Submission>>> {

        /**
         * Kept as a field so closeCursor can close it from both the finally block and onCancelled.
         */
        Cursor cursor;
        /**
         * Read when the task is built, on the thread that creates it.
         */
        final Properties props = FormConfig.loadFormConfig();
        /**
         * Decides whether rule-based hiding applies to the loaded forms.
         */
        private final DeveloperModePreferences prefs;

        public FormsLoadTask(DeveloperModePreferences devPrefs) {
            prefs = devPrefs;
        }

        /**
         * Loads the blank forms grouped by category.
         */
        @Override
        protected HashMap<String, ArrayList<Submission>> doInBackground(Void... voids) {
            // Waits here until notifyLoadingReady is called; onFormsLoading is then called from
            // this background thread, not the main thread.
            awaitReady();
            if (loadingListener != null)
                loadingListener.onFormsLoading();

            // A LinkedHashMap keeps categories in the order they are first met, which follows the
            // query's sort by clsaCategory then displayName.
            HashMap<String, ArrayList<Submission>> submissionsByCategory =
                    new LinkedHashMap<>();

            try {
                Activity activity = getActivity();
                //User has left already
                if (activity == null || ! isAdded()) {
                    // Returning null after cancelling means onCancelled runs instead of
                    // onPostExecute.
                    AppLogger.debug(TAG, "Null activity. Cancel Forms loading task");
                    AppLogger.debug(TAG, "Cancelling task: " + cancel(true));
                    return null;
                }
                AppLogger.debug(TAG, "Forms Loading task starting...");
                String[] projectionBlank = {
                        "clsaversion",
                        "clsaCategory",
                        "displayName",
                        "jrVersion",
                        "_id",
                        "formFilePath",
                        "region",
                        "show_in",
                        "show_out",
                        "rule_file",
                        "jrFormId"
                };

                // Only forms whose soft_delete column is 0 are read.
                String[] selectionArgs = {String.valueOf(0)};
                String sel = "soft_delete = ?";

                cursor = activity.getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI, projectionBlank, sel, selectionArgs, "clsaCategory, displayName ASC");

                if (cursor.moveToPosition(-1)) {
                    return null;
                }

                // When the config defines categories, a form is kept only if its title is listed
                // under its own category; otherwise its title must appear in the flat title list.
                ArrayList<String> titles = new ArrayList<>();
                List<PropertySection> categories = FormConfig.getCategoryList(props);
                boolean mCategory = !categories.isEmpty();

                if (mCategory) {
                    categories = FormConfig.getCategoryList(props);
                } else {
                    titles = FormConfig.getTitles(props);
                }

                InstancesDao dao = InstancesDao.getInstance(activity.getApplicationContext());
                // The last submitted form id is passed to every hideForm evaluation.
                String current = dao.getLastSubmittedFormId();

                //Populate the data first
                String rulePath;
                FormRules rule;
                while (cursor.moveToNext()) {
                    List<EvaluationResult> evaluationResults = null;
                    // jrFormId is passed to the rule as the form reference; rule_file selects the
                    // rule set and is also stored in the Submission.
                    String id = cursor.getString(cursor.getColumnIndex("jrFormId"));
                    rulePath = cursor.getString(cursor.getColumnIndex("rule_file"));
                    Rules ruleManager = Rules.getInstance();
                    rule = ruleManager.getRule(rulePath);
                    // A form without a rule gets one result built with false, and a rule that
                    // throws gets the same.
                    if (rule == null) {
                        evaluationResults = new ArrayList<>();
                        evaluationResults.add(new EvaluationResult(false));
                    } else {
                        try {
                            // The fragment can detach mid-loop; the task then cancels itself and
                            // returns null, discarding the rows gathered so far.
                            if (getActivity() != null && isAdded()) {
                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                        "shared_preferences",
                                        AppConstants.MULTI_PROCESS_MODE);

                                evaluationResults = rule.evaluateForm("hideForm",
                                        getActivity().getContentResolver(),
                                        sharedPreferences, id, current);
                            } else {
                                AppLogger.debug(TAG, "getActivity null, fragment added " + isAdded());
                                AppLogger.debug(TAG, "Cancelling task: " + cancel(true));
                                return null;
                            }
                        } catch (ConditionException e) {
                            AppLogger.errorWithStackTrace(TAG, "Exception parsing form exceptions", e);
                            evaluationResults = new ArrayList<>();
                            evaluationResults.add(new EvaluationResult(false));
                        }
                    }

                    boolean hide = false;
                    // Rule hiding applies only while the fragment is added, and in developer mode
                    // only when forms sequencing is on.
                    if (isAdded() && (!prefs.isDeveloperModeEnabled() || prefs.isFormsSequencing())) {
                        if (evaluationResults != null) {
                            // Stops at the first result that says to act and has type hideForm, so
                            // hide ends true exactly when such a result exists.
                            for (EvaluationResult result : evaluationResults) {
                                if (result.shouldAct() && result.getType().equals("hideForm")) {
                                    hide = true;
                                }
                                else {
                                    hide = false;
                                }

                                if ( hide ) {
                                    break;
                                }
                            }
                        }
                    }

                    // A null region becomes empty, and forms with an empty region pass the region
                    // filter regardless of show_in and show_out.
                    String region = cursor.getString(cursor.getColumnIndex("region"));
                    if (region == null) region = "";

                    // Boolean.parseBoolean is true only for the text true, in any case; null or
                    // any other value gives false.
                    boolean show_in = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("show_in")));
                    boolean show_out = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("show_out")));

                    boolean region_enabled = preferenceManager.isRegionEnabled(region);

                    // An enabled region needs show_in and a disabled region needs show_out.
                    // Example: with region North disabled, show_in true and show_out false, the
                    // form is dropped.
                    if ((region_enabled && show_in) || (!region_enabled && show_out) || region.equals("")) {
                        if ( ! hide) {
                            String category = cursor.getString(cursor.getColumnIndex("clsaCategory"));

                            // Rows in the category deleted are skipped entirely.
                            if ( category.equals("deleted") )
                                continue;

                            String title = cursor.getString(cursor.getColumnIndex("displayName"));
                            Long formId = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));

                            Submission submission = new Submission(formId, title, rulePath, id);

                            // Reuses the category's existing list, so several forms gather under
                            // one key.
                            ArrayList<Submission> submissions = submissionsByCategory.containsKey(category) ?
                                    submissionsByCategory.get(category) :
                                    new ArrayList<Submission>();

                            // Column 5 is formFilePath in the projection; a form whose file is
                            // missing is left out.
                            File f = new File(cursor.getString(5));
                            if (f.exists()) {
                                boolean contains = false;
                                if (mCategory) {
                                    // Category names match ignoring case. Config titles are
                                    // trimmed and compared ignoring case, so a config title " Site
                                    // Visit " matches the displayName site visit.
                                    search:
                                    for (PropertySection pProps : categories) {
                                        if (pProps.getName().toUpperCase().equals(category.toUpperCase())) {
                                            List<String> props = pProps.getTitles();
                                            if (props != null) {
                                                for (String prop : props) {
                                                    if (prop.trim().equalsIgnoreCase(title)) {
                                                        contains = true;
                                                        break search;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (titles != null) {
                                        for (String t : titles) {
                                            if (t.trim().equalsIgnoreCase(title)) {
                                                contains = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (contains)
                                    submissions.add(submission);
                            }

                            // Only non-empty lists enter the map, so a category whose forms were
                            // all filtered out produces no group.
                            if (!submissions.isEmpty())
                                submissionsByCategory.put(category, submissions);
                        }
                    }
                }
            }
            catch (SQLiteDiskIOException e) {
                // A disk I/O error is logged, and the forms collected up to that point are still
                // returned.
                AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
            }
            finally {
                closeCursor();
            }

            AppLogger.debug(TAG, "Forms Loading Task completed");

            return submissionsByCategory;
        }

        /**
         * Runs instead of onPostExecute after cancel, and closes the cursor in case doInBackground
         * has not.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppLogger.verbose(TAG, "GetBlankFormsTask - onCancelled");
            closeCursor();
        }

        /**
         * Checks isClosed, so the finally block and onCancelled can both call it.
         */
        private void closeCursor() {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
                AppLogger.debug(TAG, "Cursor properly closed");
            }
        }

        /**
         * Runs on the main thread and uses views stored by the pager adapter, so the blank forms
         * page must already be built. The spinner is hidden and the list shown even for a null
         * result, which leaves the previous adapter in place.
         */
        @Override
        protected void onPostExecute(HashMap<String, ArrayList<Submission>> submissionsHashMap) {
            expandableList.setVisibility(View.VISIBLE);
            expandableList.setEmptyView(emptyView);
            loadingView.setVisibility(View.GONE);
            //Loading failed or was cancelled
            if (submissionsHashMap == null) {
                AppLogger.error(TAG, "Error creating expandable list view forms adapter");
                return;
            }

            // The adapter is replaced when it is missing, when its map differs by equals from the
            // new result, or when the list has lost its adapter; an equal result keeps the current
            // adapter.
            HashMap<String, ArrayList<Submission>> currentMap = null;
            if (expandableAdapter != null) {
                currentMap = expandableAdapter.getSubmissionsByCategory();
            }

            //The adapter is missing, the current map is different from the new one, or the current map is missing
            if (expandableAdapter == null ||
                    currentMap != null && !currentMap.equals(submissionsHashMap) ||
                    currentMap == null || expandableList.getAdapter() == null) {
                // Skipped when the fragment has no activity, since the adapter needs one.
                if (getActivity() != null) {
                    expandableAdapter = new FormsExpandableAdapter(getActivity(), submissionsHashMap);
                    if (expandableList != null)
                        expandableList.setAdapter(expandableAdapter);
                    expandableList.setOnChildClickListener(FormsFragment.this);
                }
            }
        }
    }

    /**
     * Confirms deletion of a blank form. The form id travels in the arguments bundle, while the
     * listener is kept only in a field set by newInstance and passed on to
     * FormFileUtils.deleteForms.
     */
    public static class DeleteDraftDialog extends DialogFragment implements
                                                            DialogInterface.OnClickListener {
        private static final String TAG = "DELETE_DRAFT";
        private static final String ARG_FORM_ID = "FORM_ID";
        private DeleteFormsListener listener;

        public static DeleteDraftDialog newInstance(long formId, DeleteFormsListener listener) {
            Bundle bundle = new Bundle();
            bundle.putLong(ARG_FORM_ID, formId);
            DeleteDraftDialog dialog = new DeleteDraftDialog();
            dialog.setListener(listener);
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Either button dismisses the dialog, but only the positive one deletes.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    FormFileUtils.deleteForms(getActivity(), getArguments().getLong(ARG_FORM_ID), listener);
                    dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismiss();
                    break;
            }
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_deleteBlankForm_confirm)
                    .setPositiveButton(R.string.confirmDelete, this)
                    .setNegativeButton(R.string.cancel, this).setCancelable(true);
            return builder.create();
        }

        public void setListener(DeleteFormsListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Confirms deletion of a template, which is an instance record. It passes itself as the
     * DeleteInstancesListener, and its deleteComplete does nothing.
     */
    public static class DeleteTemplateDialog extends DialogFragment implements DeleteInstancesListener, DialogInterface.OnClickListener {
        private static final String TAG = "DELETE_TEMPLATE";
        private static final String ARG_FORM_ID = "FORM_ID";

        public static DeleteTemplateDialog newInstance(long formId) {
            Bundle bundle = new Bundle();
            bundle.putLong(ARG_FORM_ID, formId);
            DeleteTemplateDialog dialog = new DeleteTemplateDialog();
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    FormFileUtils.deleteInstanceRecord(getActivity(), getArguments().getLong(ARG_FORM_ID), this);
                    dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dismiss();
                    break;
            }
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_deleteBlankForm_confirm)
                    .setPositiveButton(R.string.confirmDelete, this)
                    .setNegativeButton(R.string.cancel, this).setCancelable(true);
            return builder.create();
        }

        /**
         * Shows a new dialog for the given id under this class's TAG.
         */
        public static void show(FragmentManager fm, long id) {
            DialogUtils.showDialog(fm, DeleteTemplateDialog.newInstance(id), TAG);
        }

        @Override
        public void deleteComplete(int deletedInstances) {

        }
    }

    /**
     * Tells the user the form version does not match its processing file; the OK button only
     * closes the dialog.
     */
    public static class ErrorDialog extends DialogFragment {
        public static final String TAG = "ERROR_DIALOG";

        public static ErrorDialog newInstance() {
            return new ErrorDialog();
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getString(R.string.error_form_version_mismatch))
                    .setPositiveButton(getActivity().getString(R.string.ok), null);
            return builder.create();
        }
    }

    /**
     * Pager with the blank forms page and, when enabled, the templates page.
     */
    public class TutorialPagerAdapter extends PagerAdapter {

        /**
         * The most recent views built for each page, returned by getPageView.
         */
        private View templatesPage;
        private View blankFormsPage;


        @Override
        public int getCount() {
            return showTemplateTab ? 2 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key, since instantiateItem returns the view.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Building page 0 stores the expandable list, spinner and empty view in the fragment
            // for onPostExecute. Building page 1 stores templatesList and attaches draftsAdapter,
            // so that adapter must exist by then, with this fragment as click and long-click
            // listener.
            switch (position) {
                case 0 : {
                    blankFormsPage = getActivity().getLayoutInflater().inflate(R.layout.page_viewpager_blankforms, container, false);
                    expandableList = blankFormsPage.findViewById(R.id.explistview_formsForms_blankForms);
                    loadingView = blankFormsPage.findViewById(R.id.progress_blank_forms);
                    emptyView = blankFormsPage.findViewById(R.id.emptyViewRoot);
                    ((TextView) blankFormsPage.findViewById(R.id.emptyText)).setText(R.string.blankForms_empty);
                    container.addView(blankFormsPage, 0);

                    return blankFormsPage;
                }
                case 1 : {
                    templatesPage = getActivity().getLayoutInflater().inflate(R.layout.page_viewpager_templates, container, false);
                    templatesList = templatesPage.findViewById(R.id.listview_templates);
                    templatesList.setAdapter(draftsAdapter);
                    templatesList.setEmptyView(templatesPage.findViewById(R.id.emptyViewRoot));
                    ((TextView) templatesPage.findViewById(R.id.emptyText)).setText(R.string.userTemplateForms_empty);
                    templatesList.setOnItemClickListener(FormsFragment.this);
                    templatesList.setOnItemLongClickListener(FormsFragment.this);
                    container.addView(templatesPage, 0);

                    return templatesPage;
                }
            }

            // Positions beyond 1 get no page.
            return null;
        }

        /**
         * Returns null until the page is built, and for any other index.
         */
        public View getPageView(int i) {
            switch (i) {
                case 0 : {
                    return blankFormsPage;
                }
                case 1 : {
                    return templatesPage;
                }
            }

            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TextView page = (TextView) object;
            container.removeView(page);
        }

        /**
         * Tab titles, which TabLayout reads through setupWithViewPager.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0 : {
                    return getString(R.string.forms_allforms_title);
                }
                case 1 : {
                    return getString(R.string.forms_mytemplates_title);
                }
            }

            return null;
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

        /**
         * No pager state is saved or restored: saveState returns null and restoreState ignores its
         * input.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Implemented by the host activity and called from the load task's background thread once
     * loading begins.
     */
    public interface FormLoadingListener {
        void onFormsLoading();
    }
}
