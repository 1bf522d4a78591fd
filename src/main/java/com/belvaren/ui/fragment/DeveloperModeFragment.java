/*
 * Backs a developer settings screen: it inflates a layout, reads stored preferences and the form
 * configuration file into switches, a spinner and text fields, and writes each change back as it
 * happens. Simple toggles go straight to DeveloperModePreferences or CounterUtils. The template,
 * draft and delete switches and the forms and modules pickers rewrite formconfig.properties
 * through AsyncTasks that report the result with a toast. The forms and modules buttons load their
 * data in the background, then open a child dialog fragment, and saveFormsSelection and
 * saveModulesSelection store a chosen selection. onAttach must run before onCreateView, because
 * view binding reads the activity and preferences it sets, and the e-mail fields are checked and
 * stored only when a caller invokes the public validation and save methods.
 */
package com.belvaren.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.log.AppLogger;
import com.belvaren.diagnostics.MmRequests;
import com.belvaren.contact.model.PropertySection;
import com.belvaren.contact.model.Submission.SubmissionType;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.util.DialogUtils;
import com.belvaren.util.FormConfig;
import com.belvaren.fes.contacts.ContactAdapter;
import com.belvaren_marlin.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.validator.routines.EmailValidator;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.utilities.CounterUtils;

public class DeveloperModeFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Tag passed to AppLogger when a config file write fails.
     */
    private static final String logTag = DeveloperModeFragment.class.getSimpleName();

    /**
     * Fragment tag under which onClick shows the project property dialog.
     */
    public static final String projectPropertyFragTag = "UPDATE_PROJECT_PROPERTY_FRAG_TAG";

    /*
     * Activity
     */
    private Activity activity;

    /*
     * Widget
     */
    private Button crashReportButton;

    /*
     * Forms sending
     */
    private Switch sendingSwitch;
    /**
     * Holds the type spinner; bindSettings and the sending switch show it only while forms sending
     * is on.
     */
    private FrameLayout sendingTypeLayout;
    /**
     * Address, subject and cc fields; updateFormTypeSelection shows them for EFORM and hides them
     * for other types, and turning sending off hides them too.
     */
    private LinearLayout sendingAddressLayout;
    private Spinner formTypesSpinner;
    private AutoCompleteTextView sendingAddressEdit;
    private AutoCompleteTextView sendingSubjectEdit;
    private MultiAutoCompleteTextView ccEdit;
    private Switch sequencingSwitch;
    private Switch formErrorsSwitch;
    private Switch btReconnectSwitch;
    private Switch counterSwitch;

    /*
     * Template, drafts and submission deletion
     */
    private Switch templateDeletionSwitch;
    /**
     * The three deletion switches get their listener only in LoadSwitchStatesTask, after their
     * stored states have been applied.
     */
    private Switch draftsDeletionSwitch;
    private Switch submissionDeletionSwitch;

    /**
     * Opens the forms picker, but only after LoadFormsTask has read the forms provider.
     */
    private Button formsSelectionButton;
    private Button modulesSelectionButton;
    private Button projectPropertyButton;

    /**
     * Loaded by bindSettings and again before each forms or modules save, so a save keeps what
     * the deletion switches wrote meanwhile. The deletion switches reload the file from disk each
     * time one is toggled.
     */
    private Properties formConfig;

    /*
     * Preferences
     */
    private DeveloperModePreferences settings;

    /**
     * Adds every SubmissionType in enum order, so a spinner position equals the type's ordinal,
     * which onItemSelected relies on when it casts the item back. It reads the activity field, so
     * onAttach must already have run.
     */
    private @NonNull ArrayAdapter<SubmissionType> buildFormTypeAdapter() {
        ArrayAdapter<SubmissionType> adapter
                = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (SubmissionType t : SubmissionType.values()) {
            adapter.add(t);
        }
        return adapter;
    }

    /**
     * Runs after onCreateView has attached the listeners. Any setChecked that moves a switch off
     * its default fires onCheckedChanged, which writes the same value back. The formConfig loaded
     * here is the copy the forms dialog is built from; each save reloads it first.
     */
    private void bindSettings() {
        formConfig = FormConfig.loadFormConfig();
        formTypesSpinner.setAdapter(buildFormTypeAdapter());
        // Selects the stored type and sets the address layout for it; the sending branch below
        // then sets that visibility again, so the branch decides the final state.
        updateFormTypeSelection();

        String address = settings.getFormsSendingAddress();

        // A null or empty stored address is shown as a fixed fallback address; it reaches the
        // preferences only if saveEmailSettings is called later.
        if (TextUtils.isEmpty(address)) {
            address = "technical@vendor.example";
        }

        sendingAddressEdit.setText(address);
        sendingSubjectEdit.setText(settings.getFormsSendingSubject());
        // ContactAdapter supplies suggestions, and the CommaTokenizer set below lets each
        // comma-separated address in the cc field be completed on its own.
        ccEdit.setAdapter(new ContactAdapter(getActivity()));
        ccEdit.setText(settings.getFormsSendingCc());
        ccEdit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        if (settings.isFormsSending()) {
            sendingSwitch.setChecked(true);
            sendingTypeLayout.setVisibility(View.VISIBLE);
            sendingAddressLayout.setVisibility(View.VISIBLE);
        } else {
            sendingSwitch.setChecked(false);
            sendingTypeLayout. setVisibility(View.GONE);
            sendingAddressLayout.setVisibility(View.GONE);
        }
        btReconnectSwitch.setChecked(settings.isAutomaticBtReconnection());
        counterSwitch.setChecked(CounterUtils.isCounterEnabled(getActivity()));
        formErrorsSwitch.setChecked(settings.isSendingOfFormErrors());
        sequencingSwitch.setChecked(settings.isFormsSequencing());

        // The deletion switch states come from the config file off the main thread; their
        // listeners are attached only when this task finishes.
        new LoadSwitchStatesTask().execute();
    }

    /**
     * True only when sending is on and the chosen type is EFORM; both validators accept any text
     * otherwise.
     */
    private boolean isEformSendingEnabled() {
        return settings.isFormsSending()
                && settings.getFormsSendingType() == SubmissionType.EFORM;
    }

    private void updateFormTypeSelection() {
        SubmissionType t = settings.getFormsSendingType();
        // Linear scan for the stored type; if no item equals it, for example when the stored type
        // is null, the spinner selection is left as it was.
        for (int i = 0; i < formTypesSpinner.getAdapter().getCount(); ++i) {
            if (formTypesSpinner.getAdapter().getItem(i).equals(t)) {
                formTypesSpinner.setSelection(i);
                break;
            }
        }

        // Only EFORM gets the address fields. This check ignores whether sending is on, so a
        // caller that needs them hidden must hide them after this call.
        if (t == SubmissionType.EFORM) {
            sendingAddressLayout.setVisibility(View.VISIBLE);
        } else {
            sendingAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Example: with sending on, type EFORM and an address without an @, the result is false; with
     * sending off the same text gives true.
     */
    public boolean isEmailAddressValid() {
        if (isEformSendingEnabled()) {
            EmailValidator validator = EmailValidator.getInstance();
            return validator.isValid(sendingAddressEdit.getText().toString());
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both are set here so buildFormTypeAdapter, bindSettings and the async tasks can use them
        // once onCreateView runs.
        activity = getActivity();
        settings = new DeveloperModePreferences(context);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch id routes the toggle to where that setting is stored; any id not listed is
        // ignored.
        switch (buttonView.getId()) {
            case R.id.switch_developer_mode_automatic_bt_reconnection:
                settings.setAutomaticBtReconnection(isChecked);
                break;

            case R.id.switch_developer_mode_counter:
                CounterUtils.setCounterEnabled(getActivity(), isChecked);
                break;

            case R.id.switch_developer_mode_forms_sending:
                settings.setFormsSending(isChecked);
                // Called before the visibility branch because it may show the address layout for
                // EFORM, so the off branch below must hide that layout afterwards.
                updateFormTypeSelection();

                if (isChecked) {
                    sendingTypeLayout.setVisibility(View.VISIBLE);
                } else {
                    sendingTypeLayout.setVisibility(View.GONE);
                    sendingAddressLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.switch_developer_mode_forms_sequencing:
                settings.setFormsSequencing(isChecked);
                break;

            case R.id.switch_developer_mode_sending_of_form_errors:
                settings.setSendingOfFormErrors(isChecked);
                break;

            // Each of the three deletion switches writes one key of formconfig.properties, using a
            // freshly loaded Properties rather than the formConfig field.
            case R.id.switch_admin_developer_mode_template_drafts_submission_deletion_drafts:
            case R.id.switch_admin_developer_mode_template_drafts_submission_deletion_submission_deletion:
            case R.id.switch_admin_developer_mode_template_drafts_submission_deletion_template:
                Properties formConfigFile = FormConfig.loadFormConfig();

                SaveFormVisibilityTask saveFormVisibilityTask = new SaveFormVisibilityTask();
                saveFormVisibilityTask.setProperties(formConfigFile);

                // Stays null only for an id outside these three, which the case labels above rule
                // out.
                Pair<String, Boolean> pair = null;
                if (buttonView.getId()
                        == R.id.switch_admin_developer_mode_template_drafts_submission_deletion_template) {
                    // Checked means hidden: the task stores "hidden" for true and "visible" for
                    // false, so turning the template switch on writes "hidden" under the key
                    // Template.
                    pair = new Pair<>("Template", isChecked);
                } else if (buttonView.getId()
                        == R.id.switch_admin_developer_mode_template_drafts_submission_deletion_drafts) {
                    pair = new Pair<>("Draft", isChecked);
                } else if (buttonView.getId()
                        == R.id.switch_admin_developer_mode_template_drafts_submission_deletion_submission_deletion) {
                    pair = new Pair<>("Delete", isChecked);
                }

                saveFormVisibilityTask.execute(pair);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Runs on the main thread; the toast shows the executed message when deleteLatestFile
            // returns true and the no-report-found message when it returns false.
            case R.id.button_developer_mode_delete_last_crash_report:
                boolean deleted = MmRequests.deleteLatestFile();
                if (deleted) {
                    Toast.makeText(
                            activity,
                            getString(R.string.text_admin_developer_mode_delete_the_last_crash_report_executed),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(
                            activity,
                            getString(R.string.text_admin_developer_mode_delete_the_last_crash_report_no_report_found),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;

            case R.id.button_developer_mode_forms_selection:
                // The forms come from a content provider query, so the dialog opens only once
                // LoadFormsTask finishes.
                new LoadFormsTask().execute();
                break;

            case R.id.button_developer_mode_modules_selection:
                new LoadModulesTask().execute();
                break;

            case R.id.button_developer_mode_update_project_property:
                // This case has no break and falls into default, which only breaks.
                DialogUtils.showDialog(
                        getFragmentManager(),
                        ProjectPropertyFragment.newInstance(),
                        projectPropertyFragTag
                );
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_developer_mode, container, false);
        // Must run first, since every line below uses the fields it sets.
        bindViews(v);
        // The three deletion switches are left out here; LoadSwitchStatesTask adds their listener
        // once their saved state is shown, so loading them does not write the file back.
        crashReportButton.setOnClickListener(this);
        sendingSwitch.setOnCheckedChangeListener(this);
        sequencingSwitch.setOnCheckedChangeListener(this);
        formErrorsSwitch.setOnCheckedChangeListener(this);
        formTypesSpinner.setOnItemSelectedListener(this);
        formsSelectionButton.setOnClickListener(this);
        modulesSelectionButton.setOnClickListener(this);
        btReconnectSwitch.setOnCheckedChangeListener(this);
        counterSwitch.setOnCheckedChangeListener(this);
        projectPropertyButton.setOnClickListener(this);

        bindSettings();

        return v;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight to a SubmissionType because the adapter holds the types in
        // enum order. A selection made in code also arrives here and writes the same type back.
        SubmissionType t = (SubmissionType)formTypesSpinner.getItemAtPosition(position);
        settings.setFormsSendingType(t);
        updateFormTypeSelection();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        /* no-op */
    }

    public boolean isCcListValid() {
        if (isEformSendingEnabled()) {
            EmailValidator validator = EmailValidator.getInstance();
            // Validates the text after toStorageFormat, which is the same text saveEmailSettings
            // stores.
            String resolvedText = com.belvaren.util.CommaListUtils.toStorageFormat(getActivity(),
                    ccEdit.getText().toString());
            // Empty resolved text means no cc, which counts as valid.
            if (!TextUtils.isEmpty(resolvedText)) {
                String[] addresses = resolvedText.split(",");

                for (String a: addresses) {
                    // Without the trim, the space after each comma would make every address after
                    // the first fail.
                    a = a.trim();
                    if (!validator.isValid(a)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Stores the cc after toStorageFormat, so the saved value is the text isCcListValid checked,
     * not the raw input. Nothing is validated here.
     */
    public void saveEmailSettings() {
        settings.setFormsSendingAddress(sendingAddressEdit.getText().toString());
        settings.setFormsSendingSubject(sendingSubjectEdit.getText().toString());
        settings.setFormsSendingCc(
                com.belvaren.util.CommaListUtils.toStorageFormat(getActivity(), ccEdit.getText().toString()));
    }

    public void showAddressError() {
        sendingAddressEdit.setError(getString(R.string.error_contact_email_format));
    }

    public void showCcError() {
        ccEdit.setError(getString(R.string.error_contact_email_format));
    }

    /**
     * Takes the keys in the map's sorted order. toCheckedArray walks the same map, so index i in
     * both arrays describes the same module.
     */
    private CharSequence[] toTitleArray(@NonNull SortedMap<String, Boolean> input) {
        CharSequence[] output = new CharSequence[input.size()];
        int i = 0;
        for (Map.Entry<String, Boolean> title : input.entrySet()) {
            output[i] = title.getKey();
            ++i;
        }
        return output;
    }

    private void bindViews(View v) {
        crashReportButton = (Button) v.findViewById(R.id.button_developer_mode_delete_last_crash_report);
        sendingSwitch = (Switch) v.findViewById(R.id.switch_developer_mode_forms_sending);
        sendingTypeLayout = (FrameLayout) v.findViewById(R.id.layout_developer_mode_forms_sending_type);
        sendingAddressLayout = (LinearLayout) v.findViewById(R.id.layout_developer_mode_forms_sending_address_subject);
        formTypesSpinner = (Spinner) v.findViewById(R.id.spinner_developer_mode_forms_types);
        sendingAddressEdit = (AutoCompleteTextView) v.findViewById(R.id.edttxt_developer_mode_forms_sending_address);
        sendingSubjectEdit = (AutoCompleteTextView) v.findViewById(R.id.edttxt_developer_mode_forms_sending_subject);
        ccEdit = (MultiAutoCompleteTextView) v.findViewById(R.id.text_developer_mode_forms_sending_cc);
        sequencingSwitch = (Switch) v.findViewById(R.id.switch_developer_mode_forms_sequencing);
        formErrorsSwitch = (Switch) v.findViewById(R.id.switch_developer_mode_sending_of_form_errors);
        formsSelectionButton = (Button) v.findViewById(R.id.button_developer_mode_forms_selection);
        modulesSelectionButton = (Button) v.findViewById(R.id.button_developer_mode_modules_selection);

        templateDeletionSwitch = (Switch) v.findViewById(R.id.switch_admin_developer_mode_template_drafts_submission_deletion_template);
        draftsDeletionSwitch = (Switch) v.findViewById(R.id.switch_admin_developer_mode_template_drafts_submission_deletion_drafts);
        submissionDeletionSwitch = (Switch) v.findViewById(R.id.switch_admin_developer_mode_template_drafts_submission_deletion_submission_deletion);

        btReconnectSwitch = (Switch) v.findViewById(R.id.switch_developer_mode_automatic_bt_reconnection);
        counterSwitch = (Switch) v.findViewById(R.id.switch_developer_mode_counter);
        projectPropertyButton = (Button) v.findViewById(R.id.button_developer_mode_update_project_property);
    }

    private void showFormsDialog(HashMap<String, HashMap<String, Boolean>> categoryAndTitles) {
        // Removing any dialog already under this tag, in the same transaction, stops a repeated
        // tap from stacking two copies.
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();

        Fragment formDialogFragment = getChildFragmentManager().findFragmentByTag(DeveloperModeFormsDialogFragment.TAG);
        if (formDialogFragment != null) {
            trans.remove(formDialogFragment);
        }

        DeveloperModeFormsDialogFragment dialogFragment = new DeveloperModeFormsDialogFragment();
        Bundle args = new Bundle();
        // The nested HashMaps are passed as a single Serializable under this key.
        args.putSerializable("INTENT_EXTRA_DEVELOPER_MODE_FORMS_CHOOSE_FORMS_DATA", categoryAndTitles);
        dialogFragment.setArguments(args);

        // show adds the dialog under the tag and commits the transaction, which also commits the
        // removal above.
        dialogFragment.show(trans, DeveloperModeFormsDialogFragment.TAG);
    }

    private void showModulesDialog(TreeMap<String, Boolean> modules) {
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();

        Fragment modulesDialogFragment = getChildFragmentManager().findFragmentByTag(DeveloperModeModulesDialogFragment.TAG);
        if (modulesDialogFragment != null) {
            trans.remove(modulesDialogFragment);
        }

        DeveloperModeModulesDialogFragment dialogFragment = new DeveloperModeModulesDialogFragment();
        Bundle args = new Bundle();
        // Titles and checked flags are passed as two parallel arrays built from the same sorted
        // map.
        args.putSerializable("INTENT_EXTRA_DEVELOPER_MODE_MODULES_TITLE", toTitleArray(modules));
        args.putSerializable("INTENT_EXTRA_DEVELOPER_MODE_MODULES_VALUE", toCheckedArray(modules));
        dialogFragment.setArguments(args);

        dialogFragment.show(trans, DeveloperModeModulesDialogFragment.TAG);
    }

    private boolean[] toCheckedArray(@NonNull Map<String, Boolean> input) {
        boolean[] output = new boolean[input.size()];
        int i = 0;
        for (Map.Entry<String, Boolean> title : input.entrySet()) {
            output[i] = title.getValue();
            ++i;
        }
        return output;
    }

    /**
     * Example: {A: {f1: true, f2: false}, B: {g1: false}} gives categories ["A|1"] and titles
     * ["f1"]. B is left out because none of its titles is checked, and checked titles from all
     * categories go into one flat list in sorted order.
     */
    public void saveFormsSelection(@NonNull SortedMap<String, SortedMap<String, Boolean>> data) {
        ArrayList<String> categories = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        for (Map.Entry<String, SortedMap<String, Boolean>> category : data.entrySet()) {
            int cnt = 0;
            for (Map.Entry<String, Boolean> title : category.getValue().entrySet()) {
                if (title.getValue()) {
                    ++cnt;
                    titles.add(title.getKey());
                }
            }

            if (cnt != 0) {
                categories.add(category.getKey() + "|" + cnt);
            }
        }

        SaveFormsSelectionTask task = new SaveFormsSelectionTask();
        formConfig = FormConfig.loadFormConfig();
        task.setProperties(formConfig);
        task.execute(categories, titles);
    }

    /**
     * Example: titles [Maps, Notes] with values [true, false] stores Maps=visible and
     * Notes=hidden, and any titles past the end of the value array are skipped. Unlike the
     * deletion switches, true means visible here.
     */
    public void saveModulesSelection(@NonNull CharSequence[] titles, @NonNull boolean[] value) {
        HashMap<String, String> keyAndValue = new HashMap<>();
        for (int i = 0; i < titles.length; i++) {
            if (i < value.length) {
                String visibility = value[i] ? "visible" : "hidden";
                keyAndValue.put(titles[i].toString(), visibility);
            }
        }

        SaveModulesSelectionTask task = new SaveModulesSelectionTask();
        formConfig = FormConfig.loadFormConfig();
        task.setProperties(formConfig);
        task.execute(keyAndValue);
    }

    /**
     * Writes one key and value for a deletion switch; setProperties must be called before execute.
     */
    private class SaveFormVisibilityTask extends AsyncTask<Pair<String, Boolean>, Void, Boolean> {
        private Properties properties;

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        @SafeVarargs
        @Override
        protected final Boolean doInBackground(Pair<String, Boolean>... params) {
            // Only the first pair is used; a call with no pair reports failure.
            if (params != null && params.length > 0) {
                Pair<String, Boolean> param = params[0];
                try {
                    String strValue = param.second ? "hidden" : "visible";
                    // On an IOException the error is logged and false is returned, which shows the
                    // error toast.
                    FormConfig.setPropertyAndStore(properties, "formconfig.properties", param.first, strValue);
                    return true;
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(logTag, e.toString(), e);
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (activity != null) {
                if (result != null && result) {
                    Toast.makeText(
                            activity,
                            getString(R.string.text_admin_developer_mode_form_config_file_updated),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(
                            activity,
                            getString(R.string.text_admin_developer_mode_error_while_updating_form_config_file),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }
    }

    /**
     * Takes two lists in order: the category|count entries and then the checked titles.
     */
    private class SaveFormsSelectionTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        private Properties properties;

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        @SafeVarargs
        @Override
        protected final Boolean doInBackground(ArrayList<String>... params) {
            // Reads params[0] as the categories and params[1] as the titles, which is the order
            // saveFormsSelection passes them in.
            if (params != null && params.length > 0) {
                try {
                    FormConfig.writeCategoriesAndTitles(
                            properties,
                            "formconfig.properties",
                            params[0],
                            params[1]
                    );
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(logTag, e.toString(), e);
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Toast.makeText(
                        activity,
                        getString(R.string.text_admin_developer_mode_forms_selection_updated),
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                Toast.makeText(
                        activity,
                        getString(R.string.text_admin_developer_mode_form_config_selection_error_while_updating),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * Stores the whole title-to-visibility map with a single putAllAndStore call.
     */
    private class SaveModulesSelectionTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {
        private Properties properties;

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        @SafeVarargs
        @Override
        protected final Boolean doInBackground(HashMap<String, String>... params) {
            if (params != null && params.length > 0) {
                try {
                    FormConfig.putAllAndStore(properties, "formconfig.properties", params[0]);
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(logTag, e.toString(), e);
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Toast.makeText(
                        activity,
                        getString(R.string.text_admin_developer_mode_modules_selection_updated),
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                Toast.makeText(
                        activity,
                        getString(R.string.text_admin_developer_mode_form_config_selection_error_while_updating),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * Reads the three deletion flags off the main thread and applies them on it; the map is keyed
     * by the switch itself, so onPostExecute needs no id lookup.
     */
    private class LoadSwitchStatesTask extends AsyncTask<Void, Void, HashMap<View, Boolean>> {

        @Override
        protected HashMap<View, Boolean> doInBackground(Void... params) {
            // Loads its own copy rather than reading the formConfig field, so it reflects the file
            // as it is when the task runs.
            Properties formConfigFile = FormConfig.loadFormConfig();

            HashMap<View, Boolean> result = new HashMap<>();

            result.put(templateDeletionSwitch, FormConfig.isTemplateHiddenIn(formConfigFile));
            result.put(draftsDeletionSwitch, FormConfig.isDraftHidden(formConfigFile));
            result.put(submissionDeletionSwitch, FormConfig.isDeleteHidden(formConfigFile));

            return result;
        }

        @Override
        protected void onPostExecute(HashMap<View, Boolean> result) {
            super.onPostExecute(result);

            for (Iterator<Map.Entry<View, Boolean>> iterator = result.entrySet().iterator()
                 ; iterator.hasNext(); ) {
                Map.Entry<View, Boolean> entry = iterator.next();
                ((Switch) entry.getKey()).setChecked(entry.getValue());
                iterator.remove();
            }

            // Attached only after the stored states are set, so those setChecked calls do not
            // reach onCheckedChanged and rewrite the file.
            templateDeletionSwitch.setOnCheckedChangeListener(DeveloperModeFragment.this);
            draftsDeletionSwitch.setOnCheckedChangeListener(DeveloperModeFragment.this);
            submissionDeletionSwitch.setOnCheckedChangeListener(DeveloperModeFragment.this);
        }
    }

    private class LoadFormsTask extends AsyncTask<Void, Void, HashMap<String, HashMap<String, Boolean>>> {
        @Override
        protected HashMap<String, HashMap<String, Boolean>> doInBackground(Void... params) {
            // Builds a map from category to a map from display name to checked, where checked
            // means the title appears in the stored selection.
            HashMap<String, HashMap<String, Boolean>> categories = new HashMap<>();

            ArrayList<String> titles = new ArrayList<>();
            // Reads the formConfig field, so it reflects the last load in bindSettings or in a
            // save.
            List<PropertySection> sections = FormConfig.getCategoryList(formConfig);
            // useCategories is true exactly when the config has no category sections. In that case
            // any stored title matches whatever its category is; otherwise a title matches only
            // inside the section whose name equals its category.
            boolean useCategories = sections.isEmpty();
            if (useCategories) {
                titles = FormConfig.getTitles(formConfig);
            }

            ContentResolver cr = activity.getContentResolver();
            // Lists only rows whose soft_delete is 0, ordered by display name.
            Cursor cursor = cr.query(
                    FormsProviderAPI.FormsColumns.CONTENT_URI,
                    new String[]{
                            "displayName",
                            "clsaCategory"
                    },
                    "soft_delete = ?",
                    new String[]{String.valueOf(0)},
                    "displayName ASC"
            );

            // If the query returns null, the empty map still opens an empty dialog.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String category = cursor.getString(
                            cursor.getColumnIndex("clsaCategory")
                    );
                    String title = cursor.getString(
                            cursor.getColumnIndex("displayName")
                    );

                    HashMap<String, Boolean> titlesInCategory;
                    // Groups rows by category, creating the inner map the first time a category
                    // appears.
                    if (categories.containsKey(category)) {
                        titlesInCategory = categories.get(category);
                    } else {
                        titlesInCategory = new HashMap<>();
                        categories.put(category, titlesInCategory);
                    }

                    boolean matched = false;

                    if (useCategories) {
                        for (String t : titles) {
                            // The match ignores case: a stored "survey a" checks a form named
                            // "Survey A".
                            if (t.equalsIgnoreCase(title)) {
                                titlesInCategory.put(title, true);
                                matched = true;
                                break;
                            }
                        }
                    } else {
                        for (PropertySection section : sections) {
                            if (section.getName() != null
                                    && section.getName().equals(category)) {
                                // loop through titles
                                for (String t: section.getTitles()) {
                                    if (t.equalsIgnoreCase(title)) {
                                        titlesInCategory.put(title, true);
                                        matched = true;
                                        break;
                                    }
                                }
                                // Stops at the first section that names this category and holds
                                // the title.
                                if (matched) { break;}
                            }
                        }
                    }

                    // If a title appears in two rows of one category, the value from its last row
                    // wins.
                    if (!matched) {
                        titlesInCategory.put(title, false);
                    }

                }
                cursor.close();
            }

            return categories;
        }

        @Override
        protected void onPostExecute(HashMap<String, HashMap<String, Boolean>> result) {
            super.onPostExecute(result);
            // A screen left while the query ran has no child fragment manager to show it in.
            if (isAdded()) {
                showFormsDialog(result);
            }
        }
    }

    private class LoadModulesTask extends AsyncTask<Void, Void, TreeMap<String, Boolean>> {
        @Override
        protected TreeMap<String, Boolean> doInBackground(Void... params) {
            // Returns a TreeMap, so the modules reach the dialog sorted by key.
            return FormConfig.getVisibilitySettings();
        }

        @Override
        protected void onPostExecute(TreeMap<String, Boolean> result) {
            super.onPostExecute(result);
            // A screen left while the query ran has no child fragment manager to show it in.
            if (isAdded()) {
                showModulesDialog(result);
            }
        }
    }

}
