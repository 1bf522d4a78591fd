package org.raltalor.collect.android.logic.dynamic;

import android.content.ContentResolver;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.raltalor.collect.android.logic.FormController;

/**
 * Decides which actions fire: a rule pairs an optional Condition with a list of Actions and is
 * matched by type, id, when and form id. FormRules picks rules by these fields, stores the last
 * submitted form id on each one, then calls an evaluate overload. Each overload fills its missing
 * arguments with null, with -1 for the index and with false for form success, and then defers to
 * the nine-argument evaluate. That method turns each action into an EvaluationResult.
 */
public class Rule {
    public static final String QUESTION = "question";
    public static final String GROUP = "group";
    public static final String FORM = "form";
    public static final String PRE = "pre";
    public static final String POST = "post";
    public static final String SUBMISSION = "submission";
    /**
     * Rules built without an explicit when behave as post rules.
     */
    public static final String DEFAULT_WHEN = POST;
    private static final String ERROR_NO_ACTION = "no action";
    private static final String ERROR_NO_CONDITION_OR_ACTION = "rule not defined";

    /**
     * May stay null, and then the rule's actions fire unconditionally.
     */
    private Condition mCondition;
    private String mId;
    private List<Action> mActions;
    private String mType;
    private String mWhen;
    private String mFormId;
    /**
     * Stored for each evaluation by FormRules; this class only reads it back through the getter.
     */
    private String lastSubmittedForm;

    public Rule() {
        this.mActions = new ArrayList<>();
    }

    public void addAction(Action a) {
        this.mActions.add(a);
    }

    /**
     * Used for group rules: there is no wildcard id, instance id or external answers, and the
     * index is -1.
     */
    public List<EvaluationResult> evaluate(String ruleMatchId, HashMap<String, FormController.Answer> answers, SharedPreferences sharedPrefs, ContentResolver cr) throws ConditionException {
        return evaluate(ruleMatchId, null, answers, sharedPrefs, null, -1, cr, null);
    }

    public String getFormId() {
        return mFormId;
    }

    public String getId() {
        return mId;
    }

    public String getLastSubmittedForm() {
        return this.lastSubmittedForm;
    }

    public String getType() {
        return mType;
    }

    public String getWhen() {
        return mWhen;
    }

    public void setCondition(Condition c) {
        this.mCondition = c;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setLastSubmittedForm(String lastSubmittedFormId) {
        this.lastSubmittedForm = lastSubmittedFormId;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setWhen(String when) {
        // A null when falls back to post, so FormRules can call getWhen().equals without a null
        // check.
        if (when != null) {
            mWhen = when;
        } else {
            mWhen = DEFAULT_WHEN;
        }
    }

    /**
     * Used for form-level rules, which have no element id or answers; only preferences and the
     * resolver reach the condition.
     */
    public List<EvaluationResult> evaluate(ContentResolver cr, SharedPreferences sharedPreferences) throws ConditionException {
        return evaluate(null, null, null, sharedPreferences, null, -1, cr, null);
    }

    public List<EvaluationResult> evaluate(ContentResolver cr) throws ConditionException {
        return evaluate(null, null, null, null, null, -1, cr, null);
    }

    public List<EvaluationResult> evaluate() throws ConditionException {
        return evaluate(null, null, null, null, null, -1, null, null);
    }

    /**
     * The form-success flag defaults to false here; only the submission path in FormRules passes a
     * real value.
     */
    public List<EvaluationResult> evaluate(String ruleMatchId, String wildCardMatchId, HashMap<String, FormController.Answer> answers, SharedPreferences sharedPrefs, String instanceDbId, int index, ContentResolver cr, HashMap<String, HashMap<String, String>> externalFormRefAnswers) throws ConditionException {
        return evaluate(ruleMatchId, wildCardMatchId, answers, sharedPrefs, instanceDbId, index, cr, externalFormRefAnswers, false);
    }

    /**
     * Results follow the order of the action list. A condition that is missing or true yields one
     * result per non-null action. A false condition yields a single act-false result built from
     * the first action. A submission rule with an empty action list yields an empty list, and any
     * other rule without actions throws.
     */
    public List<EvaluationResult> evaluate(String ruleMatchId, String wildCardMatchId, HashMap<String, FormController.Answer> answers, SharedPreferences sharedPrefs, String instanceDbId, int index, ContentResolver cr, HashMap<String, HashMap<String, String>> externalFormRefAnswers, boolean formSuccessful) throws ConditionException {
        if (this.mActions != null && this.mActions.size() > 0) {
            // can have null condition
            if (mCondition == null || mCondition.evaluate(ruleMatchId, wildCardMatchId, answers, sharedPrefs, instanceDbId, index, cr, externalFormRefAnswers, formSuccessful)) {
                // condition is null or evaluates to true
                List<EvaluationResult> results = new ArrayList<>();
                // Null entries in the action list are skipped, so there may be fewer results than
                // actions.
                for (Action action : this.mActions) {
                    if (action != null) {
                        EvaluationResult result = action.createEvaluationResult();
                        // Flags every result when the condition depends on a property existing, so
                        // callers can see it through dependsOnCalculatedSharedPrefs.
                        if (mCondition != null && mCondition.getPropertyExistsAttribute() != null) {
                            result.setPropertyExists(true);
                        }
                        results.add(result);
                    }
                }
                return results;
            }
            // else condition is nonnull and evaluates to false
        } else if (this.mType != null && this.mType.equals(SUBMISSION)) {
            // a submission rule without actions yields no results
            List<EvaluationResult> results = new ArrayList<>();
            // Reached only when the action list is empty, so this loop adds nothing.
            for (Action action : this.mActions) {
                if (action != null) {
                    results.add(action.createEvaluationResult());
                }
            }
            return results;
        } else {
            // One of the two should be nonnull, either condition or action, or both
            if (mCondition != null && (this.mActions == null || this.mActions.size() == 0)) {
                // cannot evaluate because rule has a condition but no action
                throw new ConditionException(ERROR_NO_ACTION);
            }
            // Together with the check above this covers both cases, so falling out of this branch
            // always throws.
            if (mCondition == null && (this.mActions == null || this.mActions.size() == 0)) {
                // cannot evaluate because rule is empty
                throw new ConditionException(ERROR_NO_CONDITION_OR_ACTION);
            }
        }

        // must be a condition that is not met
        List<EvaluationResult> result = new ArrayList<>();
        // Only reached when actions exist but the condition was false; the result keeps the first
        // action's details so callers still know what was not triggered.
        result.add(new EvaluationResult(false, this.mActions.get(0)));
        return result;
    }

}
