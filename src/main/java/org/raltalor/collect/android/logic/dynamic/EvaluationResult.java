/*
 * Represents the outcome of evaluating a rule: an Action that also carries a flag saying whether
 * it should be carried out, plus a marker for conditions that have a property-exists attribute.
 * Rule builds these through Action.createEvaluationResult, or with act false from its first action
 * when its condition fails. FormRules hands the lists back to its callers, or returns a lone
 * act-false result when nothing matches.
 */
package org.raltalor.collect.android.logic.dynamic;

public class EvaluationResult extends Action {
    private boolean mAct;
    private boolean mPropertyExistsCondition = false;

    /**
     * Action properties keep whatever the no-argument Action constructor sets; FormRules uses this
     * with false as its no-match default.
     */
    public EvaluationResult(boolean act) {
        super();
        this.mAct = act;
    }

    /**
     * Takes over the given action's properties through its getters, so even a not-acted result
     * still reports the action's type, ids and rule id.
     */
    public EvaluationResult(boolean act, Action action) {
        this.mAct = act;
        mAlertText = action.getAlertText();
        mOptions = action.getOptions();
        mExceptions = action.getExceptions();
        mPropertyKey = action.getPropertyKey();
        mPropertyValue = action.getPropertyValue();
        mPropertyMethod = action.getPropertyMethod();
        mType = action.getType();
        mScope = action.getScope();
        mFormId = action.getFormId();
        mQuestionId = action.getQuestionId();
        mLatDegId = action.getLatDegId();
        mLatMinId = action.getLatMinId();
        mLatSecId = action.getLatSecId();
        mLatHemId = action.getLatHemId();
        mLatId = action.getLatId();
        mLonDegId = action.getLonDegId();
        mLonMinId = action.getLonMinId();
        mLonSecId = action.getLonSecId();
        mLonHemId = action.getLonHemId();
        mLonId = action.getLonId();
        mDecimalId = action.getDecimalId();
        mDatetimeId = action.getDatetimeId();
        mTimezoneId = action.getTimezoneId();
        mQuestionIds = action.getQuestionIds();
        mDisable = action.getDisable();
        mAlertMethod = action.getAlertMethod();
        mBlocking = action.getAlertBlockingStatus();
        mRegion = action.getRegion();
        mAnswerValue = action.getAnswerValue();
        mRuleId = action.getRuleId();
        mPrefsOperation = action.getPrefsOperation();
        mSharedPrefsKeyPrefix = action.getSharedPrefsKeyPrefix();
        mSharedPrefsMultiplierSuffix = action.getSharedPrefsMultiplierSuffix();
        mSharedPrefsValuesSuffix = action.getSharedPrefsValuesSuffix();
        lineNumber = action.getLineNumber();
    }

    /**
     * Stays false unless setPropertyExists(true) was called; Rule does so when its condition has a
     * property-exists attribute.
     */
    public boolean dependsOnCalculatedSharedPrefs() {
        return mPropertyExistsCondition;
    }

    public void setPropertyExists(boolean exists) {
        mPropertyExistsCondition = exists;
    }

    public boolean shouldAct() {
        return mAct;
    }
}
