package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import net.grandcentrix.tray.AppPreferences;

import org.apache.commons.io.FileUtils;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryController;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormHierarchyActivity;
import org.raltalor.collect.android.activities.OnValidatingRulesConstraints;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.logic.dynamic.Rule;
import org.raltalor.collect.android.logic.dynamic.RuleXmlParser;
import org.raltalor.collect.android.provider.FormsProvider;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProvider;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * J27/J28: a form file in the forms folder is picked up by the disk sync, filled in on the entry
 * screen, saved as a draft, reopened and submitted; its rules block a bad answer and run after
 * submission.
 */
@RunWith(RobolectricTestRunner.class)
public class FormEngineTest {

    private static final String FORM = "<?xml version=\"1.0\"?>\n"
            + "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\""
            + " xmlns:jr=\"http://openrosa.org/javarosa\">\n"
            + " <h:head>\n"
            + "  <h:title>Catch report</h:title>\n"
            + "  <model>\n"
            + "   <instance>\n"
            + "    <catch id=\"catch_report\" version=\"3\" clsaCategory=\"Catch\" clsaFormType=\"1\""
            + " clsaProcessingFile=\"catch_report.txt\" communication_strategy=\"1\" clsaversion=\"3\""
            + " rule_file=\"catch_rules.xml\">\n"
            + "     <vessel/><fish/><gear/>\n"
            + "    </catch>\n"
            + "   </instance>\n"
            + "   <bind nodeset=\"/catch/vessel\" type=\"string\" required=\"true()\"/>\n"
            + "   <bind nodeset=\"/catch/fish\" type=\"int\" constraint=\". &gt; 0\" jr:constraintMsg=\"More than zero\"/>\n"
            + "   <bind nodeset=\"/catch/gear\" type=\"select1\"/>\n"
            + "  </model>\n"
            + " </h:head>\n"
            + " <h:body>\n"
            + "  <input ref=\"/catch/vessel\"><label>Vessel</label></input>\n"
            + "  <input ref=\"/catch/fish\"><label>Fish caught</label></input>\n"
            + "  <select1 ref=\"/catch/gear\"><label>Gear</label>\n"
            + "   <item><label>Net</label><value>net</value></item>\n"
            + "   <item><label>Line</label><value>line</value></item>\n"
            + "  </select1>\n"
            + " </h:body>\n"
            + "</h:html>\n";

    private static final String RULES = "<rule-list>\n"
            + " <rule type=\"question\" id=\"vessel\" when=\"post\">\n"
            + "  <condition type=\"answer\"><question id=\"vessel\">Ghost</question></condition>\n"
            + "  <action type=\"alertUser\" alertText=\"Unknown vessel\" blocking=\"true\"/>\n"
            + " </rule>\n"
            + " <rule type=\"submission\" formId=\"catch_report\">\n"
            + "  <action type=\"property\" scope=\"app\" propertyKey=\"lastCatch\" propertyValue=\"sent\"/>\n"
            + " </rule>\n"
            + "</rule-list>\n";

    private Application app;
    private ContentResolver resolver;
    private File formFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Robolectric.setupContentProvider(FormsProvider.class, FormsProviderAPI.AUTHORITY);
        Robolectric.setupContentProvider(InstanceProvider.class, InstanceProviderAPI.AUTHORITY);
        Collect.init(app);
        Collect.createODKDirs(app);
        formFile = new File(Collect.FORMS_PATH, "catch_report.xml");
        FileUtils.writeStringToFile(formFile, FORM, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "catch_rules.xml"), RULES, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "catch_report.txt"), "<version>3</version>", StandardCharsets.UTF_8);
        sync();
    }

    private void sync() throws Exception {
        new DiskSyncTask(app).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long formId() {
        try (Cursor c = resolver.query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void diskSyncAddsTheFormWithItsSettingsAndDropsItWhenTheFileGoes() throws Exception {
        try (Cursor c = resolver.query(FormsProviderAPI.FormsColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Catch report", c.getString(c.getColumnIndex("displayName")));
            assertEquals("catch_report", c.getString(c.getColumnIndex("jrFormId")));
            assertEquals("Catch", c.getString(c.getColumnIndex("clsaCategory")));
            assertEquals("catch_report.txt", c.getString(c.getColumnIndex("clsaProcessingFile")));
            assertEquals("catch_rules.xml", c.getString(c.getColumnIndex("rule_file")));
            assertEquals(0, c.getInt(c.getColumnIndex("soft_delete")));
        }
        sync();
        assertEquals(1, count(FormsProviderAPI.FormsColumns.CONTENT_URI));

        assertTrue(formFile.delete());
        sync();
        assertEquals(0, count(FormsProviderAPI.FormsColumns.CONTENT_URI));
    }

    @Test
    public void aFormIsFilledSavedAsDraftReopenedAndSubmitted() throws Exception {
        Uri formUri = ContentUris.withAppendedId(FormsProviderAPI.FormsColumns.CONTENT_URI, formId());
        ActivityController<FormEntryActivity> controller =
                Robolectric.buildActivity(FormEntryActivity.class, new Intent(Intent.ACTION_EDIT, formUri)).setup();
        FormEntryActivity activity = controller.get();

        // The required vessel stops the form while empty.
        click(activity, app.getString(R.string.form_forward));
        assertEquals("vessel", currentName());
        type(activity, "Aurora");
        click(activity, app.getString(R.string.form_forward));
        assertEquals("fish", currentName());

        // The constraint refuses 0.
        type(activity, "0");
        click(activity, app.getString(R.string.form_forward));
        assertEquals("fish", currentName());
        type(activity, "12");
        click(activity, app.getString(R.string.form_forward));
        assertEquals("gear", currentName());

        // Leaving saves a draft holding the answers so far.
        activity.onBackPressed();
        Uri draftUri;
        try (Cursor c = resolver.query(InstanceProviderAPI.InstanceColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("incomplete", c.getString(c.getColumnIndex("status")));
            assertEquals("catch_report.txt", c.getString(c.getColumnIndex("clsaProcessingFile")));
            String xml = FileUtils.readFileToString(new File(c.getString(c.getColumnIndex("instanceFilePath"))), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<vessel>Aurora</vessel>") && xml.contains("<fish>12</fish>"));
            draftUri = ContentUris.withAppendedId(InstanceProviderAPI.InstanceColumns.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
        }

        // The draft reopens with its answers; the last question leads to the hierarchy screen.
        activity = Robolectric.buildActivity(FormEntryActivity.class, new Intent(Intent.ACTION_EDIT, draftUri)).setup().get();
        assertEquals("Aurora", ((EditText) find(activity.getWindow().getDecorView(), EditText.class, null)).getText().toString());
        click(activity, app.getString(R.string.form_forward));
        click(activity, app.getString(R.string.form_forward));
        ((RadioButton) find(activity.getWindow().getDecorView(), RadioButton.class, "Line")).setChecked(true);
        click(activity, app.getString(R.string.form_forward));
        Intent hierarchy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FormHierarchyActivity.class.getName(), hierarchy.getComponent().getClassName());

        shadowOf(activity).receiveResult(hierarchy, FormHierarchyActivity.RESULT_FORM_SUBMITTED, null);
        assertTrue(activity.isFinishing());
        assertEquals(FormHierarchyActivity.RESULT_FORM_SUBMITTED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(draftUri, result.getData());
        assertEquals("1", result.getStringExtra(FormEntryActivity.KEY_COMMUNICATION_STRATEGY_TYPE));
        try (Cursor c = resolver.query(draftUri, new String[]{"status", "instanceFilePath"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("complete", c.getString(0));
            String xml = FileUtils.readFileToString(new File(c.getString(1)), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<gear>line</gear>"));
        }

        // Deleting the instance row deletes its folder.
        File folder = new File(instancePath(draftUri)).getParentFile();
        assertEquals(1, resolver.delete(draftUri, null, null));
        assertFalse(folder.exists());
    }

    @Test
    public void aBlockingRuleRefusesTheAnswerAndSubmissionRulesSaveTheirProperty() throws Exception {
        Uri formUri = ContentUris.withAppendedId(FormsProviderAPI.FormsColumns.CONTENT_URI, formId());
        Robolectric.buildActivity(FormEntryActivity.class, new Intent(Intent.ACTION_EDIT, formUri)).setup();
        FormController formController = Collect.getInstance().getFormController();
        formController.setContext(app);

        final FormController.FailedConstraint[] failed = new FormController.FailedConstraint[1];
        OnValidatingRulesConstraints listener = new OnValidatingRulesConstraints() {
            @Override
            public void onErrorOccurred(ConditionException e) {
                throw new AssertionError(e);
            }

            @Override
            public void onFailedConstraintAppeared(FormController.FailedConstraint failedConstraint) {
                failed[0] = failedConstraint;
            }
        };
        LinkedHashMap<FormIndex, IAnswerData> answers = new LinkedHashMap<>();
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        assertEquals(FormEntryController.EVENT_QUESTION, formController.stepToNextEvent(true));
        answers.put(formController.getFormIndex(), new StringData("Aurora"));
        assertTrue(formController.validateRulesConstraints(true, listener, answers));

        answers.put(formController.getFormIndex(), new StringData("Ghost"));
        assertFalse(formController.validateRulesConstraints(true, listener, answers));
        assertNotNull(failed[0]);
        assertEquals("Unknown vessel", failed[0].message);

        Rules.executeSubmissionRules(new File(Collect.FORMS_PATH, "catch_report.txt").getAbsolutePath(), app);
        assertEquals("sent", new AppPreferences(app).getString("app.lastCatch", null));
    }

    @Test
    public void rulesOnAnExistsFlagOrAnUnansweredQuestionAreEvaluated() throws Exception {
        String xml = "<rule-list>\n"
                + " <rule type=\"question\" id=\"vessel\" when=\"post\">\n"
                + "  <condition type=\"property\" scope=\"app\" propertyKey=\"vesselSeen\" propertyExists=\"true\"/>\n"
                + "  <action type=\"alertUser\" alertText=\"Vessel seen before\"/>\n"
                + " </rule>\n"
                + " <rule type=\"question\" id=\"fish\" when=\"post\">\n"
                + "  <condition type=\"equals\"><answer questionId=\"fish\"/><answer questionId=\"gear\"/></condition>\n"
                + "  <action type=\"alertUser\" alertText=\"Same as gear\"/>\n"
                + " </rule>\n"
                + "</rule-list>\n";
        FormRules rules = new RuleXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), app);
        SharedPreferences prefs = app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        HashMap<String, FormController.Answer> answers = new HashMap<>();
        answers.put("/catch/gear", new FormController.Answer("gear", null));

        assertFalse(rules.evaluate(Rule.QUESTION, "vessel", "Aurora", answers, Rule.POST, prefs, null, -1, resolver).get(0).shouldAct());
        new AppPreferences(app).putString("app.vesselSeen", "yes");
        assertTrue(rules.evaluate(Rule.QUESTION, "vessel", "Aurora", answers, Rule.POST, prefs, null, -1, resolver).get(0).shouldAct());

        // The unanswered gear question makes the comparison false.
        assertFalse(rules.evaluate(Rule.QUESTION, "fish", "12", answers, Rule.POST, prefs, null, -1, resolver).get(0).shouldAct());
    }

    @Test
    public void theHierarchyScreenRefusesABlockedAnswerAndSubmitsTheCorrectedForm() throws Exception {
        Uri formUri = ContentUris.withAppendedId(FormsProviderAPI.FormsColumns.CONTENT_URI, formId());
        FormEntryActivity activity =
                Robolectric.buildActivity(FormEntryActivity.class, new Intent(Intent.ACTION_EDIT, formUri)).setup().get();
        type(activity, "Ghost");
        click(activity, app.getString(R.string.form_forward));
        type(activity, "3");
        click(activity, app.getString(R.string.form_forward));
        click(activity, app.getString(R.string.form_forward));
        Intent hierarchy = shadowOf(activity).getNextStartedActivityForResult().intent;

        assertEquals(FormHierarchyActivity.RESULT_FORM_NOT_READY, submitInHierarchy(hierarchy));

        Collect.getInstance().getFormController().answerQuestion(firstQuestion(), new StringData("Aurora"));
        assertEquals(FormHierarchyActivity.RESULT_FORM_SUBMITTED, submitInHierarchy(hierarchy));
    }

    @Test
    public void theHierarchyScreenListsAFormThatOpensWithAHiddenRepeat() throws Exception {
        File crewFile = new File(Collect.FORMS_PATH, "crew_list.xml");
        FileUtils.writeStringToFile(crewFile, "<?xml version=\"1.0\"?>\n"
                + "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">\n"
                + " <h:head><h:title>Crew</h:title><model><instance>\n"
                + "  <crew id=\"crew_list\"><member><name>Ann</name></member><note/></crew>\n"
                + " </instance></model></h:head>\n"
                + " <h:body>\n"
                + "  <repeat nodeset=\"/crew/member\" appearance=\"hidden\"><input ref=\"/crew/member/name\"><label>Name</label></input></repeat>\n"
                + "  <input ref=\"/crew/note\"><label>Note</label></input>\n"
                + " </h:body>\n"
                + "</h:html>\n", StandardCharsets.UTF_8);
        try {
            sync();
            long crewId;
            try (Cursor c = resolver.query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"_id"}, "jrFormId=?", new String[]{"crew_list"}, null)) {
                assertTrue(c.moveToFirst());
                crewId = c.getLong(0);
            }
            Robolectric.buildActivity(FormEntryActivity.class, new Intent(Intent.ACTION_EDIT,
                    ContentUris.withAppendedId(FormsProviderAPI.FormsColumns.CONTENT_URI, crewId))).setup();
            Collect.getInstance().getFormController().jumpToIndex(FormIndex.createEndOfFormIndex());

            // The hidden repeat is left out; the question after it is listed.
            FormHierarchyActivity hierarchy = Robolectric.buildActivity(FormHierarchyActivity.class).setup().get();
            ListView list = hierarchy.findViewById(android.R.id.list);
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            // The forms folder outlives the test.
            crewFile.delete();
        }
    }

    private FormIndex firstQuestion() {
        FormController formController = Collect.getInstance().getFormController();
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        formController.stepToNextEvent(true);
        return formController.getFormIndex();
    }

    private int submitInHierarchy(Intent intent) throws InterruptedException {
        FormHierarchyActivity hierarchy = Robolectric.buildActivity(FormHierarchyActivity.class, intent).setup().get();
        hierarchy.findViewById(R.id.submitForm).performClick();
        for (int i = 0; i < 100 && !hierarchy.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hierarchy.isFinishing());
        return shadowOf(hierarchy).getResultCode();
    }

    private String instancePath(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{"instanceFilePath"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private String currentName() {
        return Collect.getInstance().getFormController().getFormIndex().getReference().getNameLast();
    }

    private void type(Activity activity, String text) {
        ((EditText) find(activity.getWindow().getDecorView(), EditText.class, null)).setText(text);
    }

    private void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), Button.class, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((android.widget.TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
