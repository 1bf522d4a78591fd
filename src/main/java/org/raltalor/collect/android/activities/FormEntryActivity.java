package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.instance.InstanceInitializationFactory;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.form.api.FormEntryPrompt;
import org.javarosa.xform.parse.XFormParser;
import org.javarosa.xform.util.XFormUtils;
import org.raltalor.collect.android.CLSAAutomaticLanguageSelection;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.database.dao.FormsDao;
import org.raltalor.collect.android.database.dao.InstancesDao;
import org.raltalor.collect.android.database.model.Form;
import org.raltalor.collect.android.database.model.Instance;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.logic.dynamic.Action;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.widgets.DateTimeWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.SignatureWidget;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * Fills in a form, one question per screen, for ACTION_EDIT on a forms row (new instance) or an
 * instances row (draft, or a template whose answers start a new instance). Leaving the screen
 * saves a draft. After the last question the hierarchy screen checks the form; when it is
 * submitted the instance is saved as "complete" and returned, with the form's communication
 * strategy, as result FormHierarchyActivity.RESULT_FORM_SUBMITTED.
 */
public class FormEntryActivity extends AppCompatActivity {

    private static final String TAG = "FormEntryActivity";
    public static final String KEY_COMMUNICATION_STRATEGY_TYPE = "KEY_COMMUNICATION_STRATEGY_TYPE";
    private static final int HIERARCHY_ACTIVITY = 2;
    private static final String STATUS_INCOMPLETE = "incomplete";
    private static final String STATUS_COMPLETE = "complete";

    private Form mForm;
    private Instance mOpenedInstance;
    private LinearLayout mQuestionHolder;
    private QuestionWidget mCurrentWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Collect.getInstance() == null) {
            Collect.init(getApplicationContext());
        }
        try {
            loadForm(getIntent().getData(), savedInstanceState != null);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + getIntent().getData(), e);
            Toast.makeText(this, R.string.form_load_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(getFormController().getFormTitle());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        mQuestionHolder = new LinearLayout(this);
        mQuestionHolder.setOrientation(LinearLayout.VERTICAL);
        mQuestionHolder.setPadding(16, 16, 16, 16);
        scrollView.addView(mQuestionHolder);
        layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        Button back = new Button(this);
        back.setText(R.string.form_backward);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousQuestion();
            }
        });
        Button next = new Button(this);
        next.setText(R.string.form_forward);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextQuestion();
            }
        });
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(back, half);
        buttons.addView(next, half);
        layout.addView(buttons);
        setContentView(layout);

        // After a configuration change at the end of the form the hierarchy screen is still open.
        if (savedInstanceState == null || getFormController().getEvent() != FormEntryController.EVENT_END_OF_FORM) {
            showQuestion(true);
        }
    }

    private FormController getFormController() {
        return Collect.getInstance().getFormController();
    }

    /**
     * Builds the form controller for a forms or instances URI. After a configuration change the
     * controller already held is kept, with the question it was at.
     */
    private void loadForm(Uri uri, boolean recreated) throws IOException {
        long id = ContentUris.parseId(uri);
        String instancePath = null;
        if (InstanceProviderAPI.InstanceColumns.CONTENT_ITEM_TYPE.equals(getContentResolver().getType(uri))) {
            mOpenedInstance = InstancesDao.getInstance(this).getInstanceFromId(id);
            mForm = FormsDao.getInstance(this).getFormByFormId(mOpenedInstance.getJrFormId());
            instancePath = mOpenedInstance.getInstanceFilePath();
        } else {
            mForm = FormsDao.getInstance(this).getFormById(String.valueOf(id));
        }
        if (recreated && getFormController() != null && getFormController().getFormPath().equals(mForm.getFormFilePath())) {
            return;
        }

        FormDef formDef;
        InputStream in = new FileInputStream(mForm.getFormFilePath());
        try {
            formDef = XFormUtils.getFormFromInputStream(in);
        } finally {
            in.close();
        }
        FormEntryController fec = new FormEntryController(new FormEntryModel(formDef));
        if (instancePath != null && new File(instancePath).exists()) {
            // Fill a copy of the blank instance with the saved answers.
            TreeElement savedRoot = XFormParser.restoreDataModel(FileUtils.readFileToByteArray(new File(instancePath)), null).getRoot();
            TreeElement templateRoot = formDef.getMainInstance().getRoot().deepCopy(true);
            templateRoot.populate(savedRoot, formDef);
            formDef.getMainInstance().setRoot(templateRoot);
            formDef.initialize(false, new InstanceInitializationFactory());
        } else {
            formDef.initialize(true, new InstanceInitializationFactory());
        }
        if (instancePath == null || "template".equals(mOpenedInstance.getStatus())) {
            // A template is never changed: its answers start a new instance.
            String name = new File(mForm.getFormFilePath()).getName().replaceAll("\\.xml$", "")
                    + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date());
            instancePath = Collect.INSTANCES_PATH + File.separator + name + File.separator + name + ".xml";
            mOpenedInstance = null;
        }
        Collect.getInstance().setFormController(new FormController(mForm.getFormFilePath(), fec, new File(instancePath)));
        if (fec.getModel().getLanguages() != null) {
            fec.setLanguage(CLSAAutomaticLanguageSelection.getFormDefaultLanguage());
        }
    }

    /**
     * Stores the answer on screen. With check, an empty required question or a broken constraint
     * is shown to the user and false is returned.
     */
    private boolean saveCurrentAnswer(boolean check) {
        if (mCurrentWidget == null) {
            return true;
        }
        FormEntryPrompt prompt = getFormController().getQuestionPrompt();
        int status = getFormController().answerQuestion(getFormController().getFormIndex(), mCurrentWidget.getAnswer());
        if (check && status == FormEntryController.ANSWER_REQUIRED_BUT_EMPTY) {
            Toast.makeText(this, R.string.required_answer_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (check && status == FormEntryController.ANSWER_CONSTRAINT_VIOLATED) {
            String message = prompt.getConstraintText();
            Toast.makeText(this, message != null ? message : getString(R.string.invalid_answer_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showNextQuestion() {
        if (saveCurrentAnswer(true)) {
            getFormController().stepToNextEvent(true);
            showQuestion(true);
        }
    }

    private void showPreviousQuestion() {
        saveCurrentAnswer(false);
        getFormController().stepToPreviousEvent();
        showQuestion(false);
    }

    /**
     * Shows the question at the current index, or the nearest one in the given direction. Past
     * the last question the hierarchy screen opens; before the first, the first is shown.
     */
    private void showQuestion(boolean forward) {
        FormController formController = getFormController();
        int event = formController.getEvent();
        while (event != FormEntryController.EVENT_QUESTION) {
            if (event == FormEntryController.EVENT_END_OF_FORM && forward) {
                saveInstance(STATUS_INCOMPLETE);
                startActivityForResult(new Intent(this, FormHierarchyActivity.class), HIERARCHY_ACTIVITY);
                return;
            }
            if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT && forward) {
                askAddRepeat();
                return;
            }
            if (event == FormEntryController.EVENT_BEGINNING_OF_FORM) {
                forward = true;
            }
            event = forward ? formController.stepToNextEvent(true) : formController.stepToPreviousEvent();
        }
        mQuestionHolder.removeAllViews();
        mCurrentWidget = createWidget(formController.getQuestionPrompt());
        mQuestionHolder.addView(mCurrentWidget);
    }

    private void askAddRepeat() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.add_another_repeat, getFormController().getCaptionPrompt().getLongText()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getFormController().getmFormEntryController().newRepeat();
                        showQuestion(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getFormController().stepToNextEvent(true);
                        showQuestion(true);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private QuestionWidget createWidget(FormEntryPrompt prompt) {
        if (prompt.getControlType() == Constants.CONTROL_SELECT_ONE) {
            return new SelectOneWidget(this, prompt, false);
        }
        if (prompt.getDataType() == Constants.DATATYPE_DATE_TIME) {
            return new DateTimeWidget(this, prompt);
        }
        if (prompt.getControlType() == Constants.CONTROL_UPLOAD && "signature".equals(prompt.getAppearanceHint())) {
            return new SignatureWidget(this, prompt);
        }
        return new StringWidget(this, prompt);
    }

    /**
     * Writes the instance file and its row, carrying the form's settings the submission reads.
     * Returns the row's URI, or null when the file cannot be written.
     */
    private Uri saveInstance(String status) {
        FormController formController = getFormController();
        try {
            formController.saveInstance();
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + formController.getInstancePath(), e);
            Toast.makeText(this, R.string.form_save_error, Toast.LENGTH_LONG).show();
            return null;
        }
        String path = formController.getInstancePath().getAbsolutePath();
        InstancesDao dao = InstancesDao.getInstance(this);
        dao.upsert(new Instance.Builder()
                .setDisplayName(mForm.getDisplayName())
                .setSubmissionUri(mForm.getSubmissionUri())
                .setInstanceFilePath(path)
                .setJrFormId(mForm.getJrFormId())
                .setJrVersion(mForm.getJrVersion())
                .setSaveAsName(mOpenedInstance != null ? mOpenedInstance.getSaveAsName() : null)
                .setStatus(status)
                .setLastStatusChangeDate(System.currentTimeMillis())
                .setClsaFormType(mForm.getClsaFormType())
                .setClsaProcessingFile(mForm.getProcessingFile())
                .setClsaStrategyType(mForm.getCommunicationStrategy())
                .setClsaVersion(mForm.getClsaVersion())
                .setClsaRegion(mForm.getClsaRegion())
                .setClsaRegionShowIn(mForm.getClsaRegionShowIn())
                .setClsaRegionShowOut(mForm.getClsaRegionShowOut())
                .setRuleFile(mForm.getRuleFile())
                .build());
        return ContentUris.withAppendedId(InstanceProviderAPI.InstanceColumns.CONTENT_URI, dao.getInstanceByPath(path).getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != HIERARCHY_ACTIVITY) {
            return;
        }
        switch (resultCode) {
            case FormHierarchyActivity.RESULT_FORM_SUBMITTED:
            case FormHierarchyActivity.RESULT_FORM_ERS_CANCEL:
                Uri instanceUri = saveInstance(STATUS_COMPLETE);
                if (instanceUri != null) {
                    setResult(resultCode, new Intent().setData(instanceUri)
                            .putExtra(KEY_COMMUNICATION_STRATEGY_TYPE, mForm.getCommunicationStrategy()));
                    finish();
                }
                break;
            case FormHierarchyActivity.RESULT_FORM_OPEN_VMS_SETTINGS:
            case FormHierarchyActivity.RESULT_FORM_CONTROLLER_NULL:
                setResult(resultCode);
                finish();
                break;
            default:
                // Back on a question: the one picked in the hierarchy, the one that failed the
                // check, or the last one.
                showQuestion(getFormController().getEvent() != FormEntryController.EVENT_END_OF_FORM);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        saveCurrentAnswer(false);
        saveInstance(STATUS_INCOMPLETE);
        super.onBackPressed();
    }

    /**
     * Puts a location fix into the form's latitude and longitude questions (named as the rules'
     * default ids, "Lat" and "Lon"), in decimal degrees.
     */
    public void onLocationFound(Location location) {
        saveCurrentAnswer(false);
        FormController formController = getFormController();
        FormIndex current = formController.getFormIndex();
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;
        while ((event = formController.stepToNextEvent(true)) != FormEntryController.EVENT_END_OF_FORM) {
            if (event != FormEntryController.EVENT_QUESTION) {
                continue;
            }
            String name = formController.getFormIndex().getReference().getNameLast();
            if (name.equals(Action.DEFAULT_LAT_ID)) {
                formController.answerQuestion(formController.getFormIndex(), new DecimalData(location.getLatitude()));
            } else if (name.equals(Action.DEFAULT_LON_ID)) {
                formController.answerQuestion(formController.getFormIndex(), new DecimalData(location.getLongitude()));
            }
        }
        formController.jumpToIndex(current);
        showQuestion(true);
    }
}
