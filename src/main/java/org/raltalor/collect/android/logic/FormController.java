package org.raltalor.collect.android.logic;

import android.content.Context;
import android.database.Cursor;

import com.belvaren.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.GroupDef;
import org.javarosa.core.model.IFormElement;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.javarosa.model.xform.XFormSerializingVisitor;
import org.raltalor.collect.android.Rules;
import org.raltalor.collect.android.activities.OnValidatingRulesConstraints;
import org.raltalor.collect.android.logic.dynamic.Action;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.logic.dynamic.Rule;
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * The form being filled in: javarosa's FormEntryController, the form definition file it came
 * from and the instance file its answers are saved to. Questions inside a "field-list" group are
 * shown together, as one screen.
 */
public class FormController {

    private static final String FIELD_LIST = "field-list";

    private final String mFormPath;
    private final FormEntryController mFormEntryController;
    private final File mInstancePath;
    private FormIndex mIndexWaitingForData;
    private Context mContext;

    public FormController(String formPath, FormEntryController fec, File instancePath) {
        mFormPath = formPath;
        mFormEntryController = fec;
        mInstancePath = instancePath;
    }

    /**
     * An answer as the rule conditions see it: the question's name and its value.
     */
    public static class Answer {
        private final String mId;
        private final IAnswerData mAnswer;

        public Answer(String id, IAnswerData answer) {
            mId = id;
            mAnswer = answer;
        }

        public String getId() {
            return mId;
        }

        public IAnswerData getAnswer() {
            return mAnswer;
        }
    }

    /**
     * A question whose answer a blocking rule refuses, with the text to show.
     */
    public static class FailedConstraint {
        public final FormIndex index;
        public final String message;

        public FailedConstraint(FormIndex index, String message) {
            this.index = index;
            this.message = message;
        }
    }

    public FormEntryController getmFormEntryController() {
        return mFormEntryController;
    }

    public FormDef getFormDef() {
        return mFormEntryController.getModel().getForm();
    }

    public String getFormPath() {
        return mFormPath;
    }

    public File getInstancePath() {
        return mInstancePath;
    }

    public String getFormTitle() {
        return mFormEntryController.getModel().getFormTitle();
    }

    public String[] getLanguages() {
        return mFormEntryController.getModel().getLanguages();
    }

    public String getLanguage() {
        return mFormEntryController.getModel().getLanguage();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setIndexWaitingForData(FormIndex index) {
        mIndexWaitingForData = index;
    }

    public FormIndex getIndexWaitingForData() {
        return mIndexWaitingForData;
    }

    public FormIndex getFormIndex() {
        return mFormEntryController.getModel().getFormIndex();
    }

    public int getEvent() {
        return mFormEntryController.getModel().getEvent();
    }

    public int getEvent(FormIndex index) {
        return mFormEntryController.getModel().getEvent(index);
    }

    public FormEntryPrompt getQuestionPrompt() {
        return mFormEntryController.getModel().getQuestionPrompt();
    }

    public FormEntryPrompt getQuestionPrompt(FormIndex index) {
        return mFormEntryController.getModel().getQuestionPrompt(index);
    }

    public FormEntryCaption getCaptionPrompt() {
        return mFormEntryController.getModel().getCaptionPrompt();
    }

    public FormEntryCaption getCaptionPrompt(FormIndex index) {
        return mFormEntryController.getModel().getCaptionPrompt(index);
    }

    public int jumpToIndex(FormIndex index) {
        return mFormEntryController.jumpToIndex(index);
    }

    /**
     * The index one level up (the enclosing group or repeat), or null at the top level.
     */
    public FormIndex stepIndexOut(FormIndex index) {
        if (index.isTerminal()) {
            return null;
        }
        return new FormIndex(stepIndexOut(index.getNextLevel()), index);
    }

    /**
     * True when a group enclosing the current index shows its questions together.
     */
    public boolean indexIsInFieldList() {
        return indexIsInFieldList(getFormIndex());
    }

    private boolean indexIsInFieldList(FormIndex index) {
        for (FormIndex i = index; i != null; i = stepIndexOut(i)) {
            if (groupIsFieldList(i)) {
                return true;
            }
        }
        return false;
    }

    private boolean groupIsFieldList(FormIndex index) {
        if (!index.isInForm()) {
            return false;
        }
        IFormElement element = getFormDef().getChild(index);
        return element instanceof GroupDef && FIELD_LIST.equalsIgnoreCase(((GroupDef) element).getAppearanceAttr());
    }

    /**
     * A question, or a field-list group shown as one screen.
     */
    public boolean currentPromptIsQuestion() {
        int event = getEvent();
        return event == FormEntryController.EVENT_QUESTION
                || ((event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT)
                && indexIsInFieldList());
    }

    /**
     * With stepIntoGroup false, a field-list group is passed over as a whole.
     */
    public int stepToNextEvent(boolean stepIntoGroup) {
        int event = getEvent();
        if ((event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT)
                && groupIsFieldList(getFormIndex()) && !stepIntoGroup) {
            // Jump to the last element of the group, so the next event is the one after it.
            FormIndex last = getFormIndex();
            FormIndex child = mFormEntryController.getModel().incrementIndex(getFormIndex(), true);
            while (child.isInForm() && FormIndex.isSubElement(getFormIndex(), child)) {
                last = child;
                child = mFormEntryController.getModel().incrementIndex(child, false);
            }
            mFormEntryController.jumpToIndex(last);
        }
        return mFormEntryController.stepToNextEvent();
    }

    public int stepToPreviousEvent() {
        return mFormEntryController.stepToPreviousEvent();
    }

    /**
     * Steps back to the previous question, or to the field-list group holding it.
     */
    public int stepToPreviousScreenEvent() {
        if (getEvent() != FormEntryController.EVENT_BEGINNING_OF_FORM) {
            int event = stepToPreviousEvent();
            while (event == FormEntryController.EVENT_REPEAT_JUNCTURE
                    || event == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                    || (event == FormEntryController.EVENT_QUESTION && indexIsInFieldList())
                    || ((event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT)
                    && !indexIsInFieldList())) {
                event = stepToPreviousEvent();
            }
        }
        return getEvent();
    }

    /**
     * Leaves the groups around the current index and goes to the repeat holding them, or to the
     * beginning of the form.
     */
    public int stepToOuterScreenEvent() {
        FormIndex index = stepIndexOut(getFormIndex());
        while (index != null && getEvent(index) == FormEntryController.EVENT_GROUP) {
            index = stepIndexOut(index);
        }
        jumpToIndex(index == null ? FormIndex.createBeginningOfFormIndex() : index);
        return getEvent();
    }

    /**
     * Records the answer of a question. Returns one of FormEntryController's ANSWER_ codes; a
     * read-only question is left as it is.
     */
    public int answerQuestion(FormIndex index, IAnswerData data) {
        if (mFormEntryController.getModel().isIndexReadonly(index)) {
            return FormEntryController.ANSWER_OK;
        }
        return mFormEntryController.answerQuestion(index, data, true);
    }

    /**
     * Checks every relevant question from the start. With markCompleted, the first required
     * question left empty or answer breaking a constraint stops the check, and the form stays at
     * that question; its ANSWER_ code is returned.
     */
    public int validateAnswers(boolean markCompleted) {
        jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;
        while ((event = stepToNextEvent(true)) != FormEntryController.EVENT_END_OF_FORM) {
            if (event != FormEntryController.EVENT_QUESTION) {
                continue;
            }
            int status = answerQuestion(getFormIndex(), getQuestionPrompt().getAnswerValue());
            if (markCompleted && status != FormEntryController.ANSWER_OK) {
                return status;
            }
        }
        return FormEntryController.ANSWER_OK;
    }

    /**
     * Runs the question rules ("question" type, "post" time) of the form's rule file over the
     * given answers. A rule whose result is a blocking alert ("alertUser" with blocking "true")
     * refuses the form: the listener is told, the form goes to that question and, with
     * markCompleted, false is returned. A rule that cannot be evaluated is reported and skipped.
     * Needs setContext first.
     */
    public boolean validateRulesConstraints(boolean markCompleted, OnValidatingRulesConstraints listener,
                                            Map<FormIndex, IAnswerData> answers) {
        FormRules rules = Rules.getInstance().getRule(getRuleFile());
        if (rules == null) {
            return true;
        }
        HashMap<String, Answer> answersByRef = new HashMap<>();
        for (Map.Entry<FormIndex, IAnswerData> entry : answers.entrySet()) {
            answersByRef.put(entry.getKey().getReference().toString(),
                    new Answer(entry.getKey().getReference().getNameLast(), entry.getValue()));
        }
        for (Map.Entry<FormIndex, IAnswerData> entry : answers.entrySet()) {
            String questionId = entry.getKey().getReference().getNameLast();
            String answer = entry.getValue() == null ? null : entry.getValue().getDisplayText();
            List<EvaluationResult> results;
            try {
                results = rules.evaluate(Rule.QUESTION, questionId, answer, answersByRef, Rule.POST,
                        mContext.getSharedPreferences("shared_preferences", AppConstants.MULTI_PROCESS_MODE),
                        null, -1, mContext.getContentResolver());
            } catch (ConditionException e) {
                listener.onErrorOccurred(e);
                continue;
            }
            for (EvaluationResult result : results) {
                if (result.shouldAct() && Action.TYPE_ALERT_USER.equals(result.getType())
                        && "true".equals(result.getAlertBlockingStatus())) {
                    listener.onFailedConstraintAppeared(new FailedConstraint(entry.getKey(), result.getAlertText()));
                    jumpToIndex(entry.getKey());
                    if (markCompleted) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The rule file the forms table holds for this form file, or null.
     */
    private String getRuleFile() {
        Cursor c = mContext.getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI,
                new String[]{"rule_file"}, "formFilePath = ?", new String[]{mFormPath}, null);
        String ruleFile = null;
        if (c != null) {
            if (c.moveToFirst()) {
                ruleFile = c.getString(0);
            }
            c.close();
        }
        return ruleFile;
    }

    /**
     * Writes the answers as XML to the instance file, creating its folder.
     */
    public void saveInstance() throws IOException {
        byte[] xml = new XFormSerializingVisitor().serializeInstance(getFormDef().getMainInstance());
        mInstancePath.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(mInstancePath);
        try {
            out.write(xml);
        } finally {
            out.close();
        }
    }
}
