package org.raltalor.collect.android.logic.dynamic;

import android.content.ContentResolver;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.raltalor.collect.android.database.dao.InstancesDao;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Holds the rules loaded from one file and picks which of them apply to a given trigger.
 */
public class FormRules {
    private static final String LOG_TAG = "FormRules";
    public static final String KEY_CURRENT_ANSWERS = "key_current_answers";
    private List<Rule> mRules;
    private String mFilename;
    private HashMap<String, HashMap<String, FormController.Answer>> mFormRefAnswers;
    private HashMap<String, HashMap<String, String>> mExternalFormRefAnswers;
    private HashMap<String, String> mCurrentAnswers;

    /**
     * Form refs are kept as map keys with null values; only the key set is read, through
     * getFormRefs.
     */
    public FormRules(String filename, List<Rule> rules, List<String> formRefs, HashMap<String, HashMap<String, String>> answers) {
        mFilename = filename;
        mRules = rules;
        mFormRefAnswers = new HashMap<>();
        for (String formRef : formRefs) {
            mFormRefAnswers.put(formRef, null);
        }
        mExternalFormRefAnswers = answers;
    }

    @Nullable
    private String getLastSubmittedFormId(@NonNull ContentResolver cr) {
        return InstancesDao.getInstance(cr).getLastSubmittedFormId();
    }

    public List<EvaluationResult> evaluate(String type, String elementId, String wildCardMatchId,
                                           HashMap<String, FormController.Answer> answers, String when,
                                           SharedPreferences sharedPrefs, String instanceDbId, int index, ContentResolver cr) throws ConditionException {
        // Looked up once per call and set on every rule before its match test, including rules
        // that are then skipped.
        String lastSubmittedFormId = getLastSubmittedFormId(cr);
        for (Rule rule : mRules) {
            rule.setLastSubmittedForm(lastSubmittedFormId);
            // Rules reaching this test are expected to have had setWhen called, which turns a null
            // when into post.
            if (rule.getType() == null || !rule.getType().equals(type)
                    || rule.getId() == null || !rule.getId().equals(elementId)
                    || !rule.getWhen().equals(when)) {
                // either the trigger type does not match, or the element id does not match or
                // the when does not match
                // either way, look at the next rule in the list
                continue;
            }
            // Rules are tried in list order and the first rule with an acting result wins. Its
            // whole list is returned, non-acting results included.
            List<EvaluationResult> evaluationResults = rule.evaluate(elementId, wildCardMatchId, answers, sharedPrefs, instanceDbId, index, cr, mExternalFormRefAnswers);
            if (evaluationResults == null || evaluationResults.size() <= 0) {
                // no results; look at next rule in list
                continue;
            }
            for (EvaluationResult result : evaluationResults) {
                if (result.shouldAct()) {
                    //TODO: handle multiple actions from rule result instead of returning the first one evaluating to true
                    return evaluationResults;
                }
            }
        }
        // return default if no rule evaluates to true
        List<EvaluationResult> results = new ArrayList<>();
        // Callers always get at least one result; a single non-acting result means nothing
        // applies.
        results.add(new EvaluationResult(false));
        return results;
    }

    /**
     * Same as the overload below, with the last submitted form id read from the instances table.
     */
    public List<EvaluationResult> evaluateForm(String type, ContentResolver cr, SharedPreferences sharedPrefs, String when) throws ConditionException {
        String lastSubmittedForm = getLastSubmittedFormId(cr);
        return evaluateForm(type, cr, sharedPrefs, when, lastSubmittedForm);
    }

    /**
     * For form rules the rule id is compared with when, not with an element id.
     */
    public List<EvaluationResult> evaluateForm(String type, ContentResolver cr, SharedPreferences sharedPrefs, String when, String lastSubmittedForm) throws ConditionException {
        for (Rule rule : mRules) {
            rule.setLastSubmittedForm(lastSubmittedForm);
            if (rule.getType() == null || !rule.getType().equals(Rule.FORM)
                    || rule.getId() == null || !rule.getId().equals(when)) {
                // either the trigger type does not match, or the element id does not match
                // either way, look at the next rule in the list
                continue;
            }
            List<EvaluationResult> evaluationResults = rule.evaluate(cr, sharedPrefs);
            if (evaluationResults == null || evaluationResults.size() <= 0) {
                // no results; look at next rule in list
                continue;
            }
            for (EvaluationResult result : evaluationResults) {
                // Unlike the other evaluate methods, a non-acting result is enough here if its
                // type matches the requested type.
                if (result.shouldAct() || (result.getType() != null && result.getType().equals(type))) {
                    return evaluationResults;
                }
            }
        }
        // return default if no rule evaluates to true
        List<EvaluationResult> results = new ArrayList<>();
        results.add(new EvaluationResult(false));
        return results;
    }

    /**
     * Group variant: no wildcard id, instance id or external answers are passed, and the index is
     * -1.
     */
    public List<EvaluationResult> evaluateGroup(String type, String name, HashMap<String, FormController.Answer> answers, String when, SharedPreferences sharedPrefs, ContentResolver cr) throws ConditionException {
        String lastSubmittedFormId = getLastSubmittedFormId(cr);
        for (Rule rule : mRules) {
            rule.setLastSubmittedForm(lastSubmittedFormId);
            if (rule.getType() == null || !rule.getType().equals(type)
                    || rule.getId() == null || !rule.getId().equals(name)
                    || !rule.getWhen().equals(when)) {
                // either the trigger type does not match, or the element id does not match or
                // the when does not match
                // either way, look at the next rule in the list
                continue;
            }
            List<EvaluationResult> evaluationResults = rule.evaluate(name, answers, sharedPrefs, cr);
            if (evaluationResults == null || evaluationResults.size() <= 0) {
                // no results; look at next rule in list
                continue;
            }
            for (EvaluationResult result : evaluationResults) {
                if (result.shouldAct()) {
                    //TODO: handle multiple actions from rule result instead of returning the first one evaluating to true
                    return evaluationResults;
                }
            }
        }
        // return default if no rule evaluates to true
        List<EvaluationResult> results = new ArrayList<>();
        results.add(new EvaluationResult(false));
        return results;
    }

    /**
     * Collects the acting results of every matching submission rule instead of stopping at the
     * first one.
     */
    public List<EvaluationResult> evaluateSubmission(String formId, HashMap<String, FormController.Answer> answers,
                                                     SharedPreferences sharedPrefs, String instanceDbId, int index,
                                                     ContentResolver cr, boolean succeeded) throws ConditionException {

        List<EvaluationResult> results = new ArrayList<>();
        if (!mRules.isEmpty()) {
            String lastSubmittedFormId = getLastSubmittedFormId(cr);
            for (Rule rule : mRules) {
                rule.setLastSubmittedForm(lastSubmittedFormId);
                if (rule.getType() == null || !rule.getType().equals(Rule.SUBMISSION)
                        || rule.getFormId() == null || !rule.getFormId().equals(formId)) {
                    // either the trigger type does not match, or the form id does not match
                    // either way, look at the next rule in the list
                    continue;
                }
                // Writes into the shared external answers map before each matching rule. That map
                // must not be null here, and the value stored is null if setCurrentAnswers was
                // never called.
                mExternalFormRefAnswers.put(FormRules.KEY_CURRENT_ANSWERS, mCurrentAnswers);
                List<EvaluationResult> evaluationResults = rule.evaluate(formId, null, answers, sharedPrefs, instanceDbId, index, cr, mExternalFormRefAnswers, succeeded);
                if (evaluationResults == null || evaluationResults.size() <= 0) {
                    // no results; look at next rule in list
                    continue;
                }
                for (EvaluationResult result : evaluationResults) {
                    if (result.shouldAct()) {
                        results.add(result);
                    }
                }
            }
        }

        // Falls back to one non-acting result when no rule matched or none acted, including when
        // there are no rules.
        if (results.size() == 0) {
            results.add(new EvaluationResult(false));
        }
        return results;
    }

    public List<String> getFormRefs() {
        List<String> refs = new ArrayList<>();
        // The raw Map.Entry type makes the key an Object, hence the cast.
        for (Map.Entry entry : mFormRefAnswers.entrySet()) {
            refs.add((String)entry.getKey());
        }
        return refs;
    }

    /**
     * Returns null when there are no external answers or none for formRef; otherwise the value for
     * wildCardMatchId, which may also be null.
     */
    public String getExternalAnswer(String formRef, String wildCardMatchId) {
        FileUtils.Log(LOG_TAG, "getExternalAnswer "+formRef+" "+wildCardMatchId);
        if (mExternalFormRefAnswers == null || mExternalFormRefAnswers.get(formRef) == null) {
            return null;
        } else {
            FileUtils.Log(LOG_TAG, mExternalFormRefAnswers.toString());
            FileUtils.Log(LOG_TAG, "Return: "+mExternalFormRefAnswers.get(formRef).get(wildCardMatchId));
            return mExternalFormRefAnswers.get(formRef).get(wildCardMatchId);
        }
    }

    public String getFilename() {
        return mFilename;
    }

    public void setCurrentAnswers(HashMap<String, String> currentAnswers) {
        mCurrentAnswers = currentAnswers;
    }

    public void setExternalAnswers(HashMap<String, HashMap<String, String>> answers) {
        mExternalFormRefAnswers = answers;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

}
