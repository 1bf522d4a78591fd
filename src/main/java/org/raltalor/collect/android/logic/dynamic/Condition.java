/*
 * Evaluates one node of a rule's condition tree and returns true or false. `evaluate` dispatches
 * on the type string given to `setType`. The types and/or/not recurse into child conditions with
 * the same arguments. The other types check answers from the current form or from external answers
 * keyed by instance and then question id. They can also read preference values under
 * scope-prefixed keys, ask whether a region is enabled, or query instance and submission content
 * providers for a form's status. Setters and add methods configure the node before evaluation;
 * evaluation itself can write `mAnswerOperator`.
 */
package org.raltalor.collect.android.logic.dynamic;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.belvaren.preferences2.PreferenceManager2;

import net.grandcentrix.tray.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.core.WrongTypeException;

import org.raltalor.collect.android.database.dao.InstancesDao;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

public class Condition {

    private static final String LOG_TAG = Condition.class.getSimpleName();

    /**
     * Only "or" changes answer matching, so any one matching question makes it true; any other
     * value, blank included, requires every question to match.
     */
    private static final String ANSWER_OPERATOR_OR = "or";
    private static final String ANSWER_OPERATOR_AND = "and";

    /**
     * Messages for the ConditionException thrown when a condition type lacks the setup it needs.
     */
    private static final String ERROR_NO_QUESTIONS = "questions list is empty";
    private static final String ERROR_NO_RESOLVER = "no resolver";
    private static final String ERROR_NO_CONDITIONS = "condition list empty";
    private static final String ERROR_NO_PROPERTY_VALUE = "for property, no value";
    private static final String ERROR_NO_PROPERTY_KEY = "for property, no key";
    private static final String ERROR_NO_PREFERENCES = "for property, no preferences";
    private static final String ERROR_NO_REGION = "no region defined";

    /**
     * Compared case-sensitively in `evaluate`; a type string matching none of these evaluates to
     * false without error.
     */
    private static final String TYPE_AND = "and";
    private static final String TYPE_OR = "or";
    private static final String TYPE_NOT = "not";
    private static final String TYPE_ANSWER = "answer";
    private static final String TYPE_PROPERTY = "property";
    private static final String TYPE_IN_REGION = "inRegion";
    private static final String TYPE_FORM_STATUS = "formStatus";
    private static final String TYPE_EQUALS = "equals";
    private static final String TYPE_CONTAINS = "contains";

    /**
     * Status names understood by `evaluateFormStatus`; any other status string gives false.
     */
    private static final String FORM_STATUS_EXISTING = "existing";
    private static final String FORM_STATUS_SUBMITTED = "submitted";
    private static final String FORM_STATUS_SUBMITTED_LOCALLY = "submittedLocally";
    private static final String FORM_STATUS_SUBMITTED_LAST = "submittedLast";

    /**
     * Content provider URI parts for the submissions table, queried with an instance `_id` as
     * `FORM_ID`.
     */
    private static final String FORMS_PROVIDER_AUTHORITY =
            "com.belvaren_marlin.data.provider.forms";
    private static final String FORMS_DB_TABLE_SUBMISSIONS =
            "FORM_SUBMISSIONS";
    private static final String FORMS_DB_SUBMISSIONS_COLUMN_FORM_ID =
            "FORM_ID";
    private static final String FORMS_DB_SUBMISSIONS_COLUMN_STATUS =
            "SUBMISSIONS_STATUS";
    /**
     * A submission's integer status is turned into a string and compared with this value's string
     * form.
     */
    private static final int CM_REQUEST_STATUS_COMPLETED = 1;
    /**
     * Gives `evaluateFormStatus` the id of the last submitted form when the status is
     * submittedLast.
     */
    private Rule rule;

    /**
     * Used for the region lookup and to open AppPreferences in `evaluateProperty`.
     */
    private Context mContext;
    private String mType;
    private String mPropertyValue;
    private String mPropertyKey;
    /**
     * Read through `Boolean.valueOf`, so only "true" (in any letter case) means the key must
     * exist; any other non-null text means it must be absent.
     */
    private String mPropertyExists;
    /**
     * Set to "and" inside `evaluateAnswer` when blank, so the default stays in the field for later
     * calls.
     */
    private String mAnswerOperator;
    private String mStatus;
    private String mFormId;
    private String mRegion;
    private String mScope;
    /**
     * Children of and/or/not nodes, evaluated in insertion order.
     */
    private List<Condition> mConditions = new ArrayList<Condition>();
    /**
     * Questions compared by `evaluateAnswer`; `mAnswers` and `mProperties` are the ordered
     * operands of equals and contains.
     */
    private List<Question> mQuestions = new ArrayList<Question>();
    private List<Answer> mAnswers = new ArrayList<Answer>();
    private List<Property> mProperties = new ArrayList<Property>();

    public Condition(Context context, Rule rule) {
        this.mContext = context;
        this.rule = rule;
    }

    /**
     * Matches every configured question's expected pattern against an answer. The result starts
     * true for "and" and false for "or". Each matching question sets it true under "or", and each
     * mismatch sets it false otherwise. Answers come either from the external map or from the
     * current form, depending on `dataChanged` and on whether any question names a form. For
     * example, with "or" and two questions of which only the second matches, the result goes
     * false, then true.
     */
    private boolean evaluateAnswer(String questionId, String answerI,
                                   HashMap<String, FormController.Answer> answers,
                                   String instanceName, HashMap<String,
            HashMap<String, String>> eAnswers, boolean dataChanged)
            throws ConditionException {

        if (mQuestions == null || mQuestions.isEmpty()) {
            throw new ConditionException(ERROR_NO_QUESTIONS);
        }

        boolean evaluate = true;
        // changed data is always read from the external answers
        boolean externalAnswers = dataChanged;

        // A null or whitespace-only operator is replaced permanently by "and" before the starting
        // value is chosen.
        if (mAnswerOperator == null || mAnswerOperator.trim().length() == 0) {
            mAnswerOperator = ANSWER_OPERATOR_AND;
        }

        if (mAnswerOperator != null && mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
            evaluate = false;
        }

        // When data changed, any question whose external-answer flag is the text "false" switches
        // every question without a form id to the "key_current_answers" entry of the external map.
        if (dataChanged) {
            for (Question q : mQuestions) {

                if (q.getExternalAnswer() != null && q.getExternalAnswer().equals("false")) {
                    instanceName = "key_current_answers";
                    break;
                }
            }
        } else {
            // Without a data change, the external map is used only if at least one question names
            // its own form.
            for (Question q : mQuestions) {
                if (q.getFormId() != null) {
                    externalAnswers = true;
                    break;
                }
            }
        }

        if(externalAnswers){
            for (Question q : mQuestions) {
                // A question's own form id overrides the instance name. A missing instance or
                // question entry yields null, which `wildCardMatch` treats as a mismatch.
                String instance = q.getFormId() != null ? q.getFormId() : instanceName;
                String answer = getExternalAnswer(eAnswers, instance, q.getId());

                if (wildCardMatch(answer, q.getAnswer())) {
                    if (mAnswerOperator != null && mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                        evaluate = true;
                    }
                } else {
                    if (mAnswerOperator == null || !mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                        evaluate = false;
                    }
                }
            }
            return evaluate;
        }
            // Current-form path. Questions missing an id or an expected answer are skipped and
            // leave the running result unchanged.
            for (Question q : mQuestions) {
                if (q != null && q.getId() != null && q.getAnswer() != null) {
                    // The question being answered right now is matched against `answerI` directly
                    // instead of being looked up in the answers map.
                    if (q.getId().equals(questionId)) {
                        if (wildCardMatch(answerI, q.getAnswer())) {
                            if (mAnswerOperator != null && mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                                evaluate = true;
                            }
                        } else {
                            if (mAnswerOperator == null || !mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                                evaluate = false;
                            }
                        }
                    } else {
                        // If no usable entry in `answers` carries this question id, the result is
                        // set to false whatever the operator. Under "or", a later matching
                        // question can still set it back to true.
                        boolean allEmpty = true;
                        for (Map.Entry<String, FormController.Answer> answerE : answers.entrySet()) {
                            // Entries lacking a value, answer, display text or id are skipped, so
                            // they count as not found.
                            if (answerE != null && answerE.getValue() != null
                                    && answerE.getValue().getAnswer() != null
                                    && answerE.getValue().getAnswer().getDisplayText() != null
                                    && answerE.getValue().getId() != null) {
                                if (q.getId().equals(answerE.getValue().getId())) {
                                    if (wildCardMatch(answerE.getValue().getAnswer().getDisplayText(),
                                            q.getAnswer())) {
                                        if (mAnswerOperator != null
                                                && mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                                            evaluate = true;
                                        }
                                    } else {
                                        if (mAnswerOperator == null
                                                || !mAnswerOperator.equals(ANSWER_OPERATOR_OR)) {
                                            evaluate = false;
                                        }
                                    }
                                    allEmpty = false;
                                }
                            }
                        }
                        if (allEmpty) {
                            evaluate = false;
                        }
                    }
                }
            }
            return evaluate;
        }

    /**
     * True when the first operand's text contains the second's, for example "north-east"
     * containing "east". Exactly two operands are required, counted across answers and properties.
     * Slot 0 takes answer 0, or property 0 if that answer is absent or resolves to null. Slot 1
     * takes answer 1, or else property 1. The `formId` parameter receives the caller's instance
     * name, used as the form-scope key part.
     */
    private boolean evaluateContains(ContentResolver cr, SharedPreferences aPrefs,
                                     String questionId, String answerI,
                                     HashMap<String, FormController.Answer> answers,
                                     HashMap<String, HashMap<String, String>> eAnswers,
                                     int instanceId, String formId) {
        boolean evaluate = false;
        String answer0 = null;
        String answer1 = null;
        if (mAnswers == null && mProperties == null) {
            return evaluate;
        } else {
            // Null lists count as zero operands; any total other than two returns false at once.
            int ansNum = mAnswers != null ? mAnswers.size() : 0;
            int propNum = mProperties != null ? mProperties.size() : 0;
            if (ansNum + propNum != 2) {
                return evaluate;
            }
        }

        if (mAnswers != null && mAnswers.size() > 0) {
            answer0 = getAnswer(mAnswers.get(0), questionId, answerI, answers, eAnswers);
        }
        if (mAnswers != null && mAnswers.size() > 1) {
            answer1 = getAnswer(mAnswers.get(1), questionId, answerI, answers, eAnswers);
        }
        if (answer0 == null && mProperties != null && mProperties.size() > 0 ){
            answer0 = getProperty(aPrefs, mProperties.get(0).getKey(),mProperties.get(0).getScope(), formId, instanceId);
        }
        if (answer1 == null && mProperties != null && mProperties.size() > 1 ){
            answer1 = getProperty(aPrefs, mProperties.get(1).getKey(),mProperties.get(1).getScope(), formId, instanceId);
        }
        // An empty second operand is contained in any non-null first operand, so it gives true.
        if (answer0 != null && answer1 != null && answer0.contains(answer1)) {
            evaluate = true;
        }
        return evaluate;

    }

    /**
     * Chains equality across every answer operand and then every property operand. Each operand
     * must resolve to non-null text equal to the one before it. For example, answers "5","5" and
     * property "5" give true, while a null anywhere gives false. Property keys use `mFormId` for
     * form scope, unlike contains, which uses the instance name.
     */
    private boolean evaluateEquals(ContentResolver cr, SharedPreferences aPrefs,
                                   String questionId, String answerI,
                                   HashMap<String, FormController.Answer> answers,
                                   HashMap<String, HashMap<String, String>> eAnswers,
                                   int instanceId) {
        boolean evaluate = true;
        String previousAnswer = null;
        // Seeding with the first answer makes the first loop pass compare that answer with itself.
        if (mAnswers != null && mAnswers.size() > 0) {
            previousAnswer = getAnswer(mAnswers.get(0),questionId,answerI,answers, eAnswers);
        }
        for (Answer a : mAnswers) {
            String answer = getAnswer(a,questionId,answerI,answers, eAnswers);
            if (answer == null || previousAnswer == null){
                return false;
            }
            if (previousAnswer != null) {
                evaluate = (evaluate && previousAnswer.equals(answer));
            }
            previousAnswer = answer;
        }

        if (mProperties != null && mProperties.size() > 0) {
            // With no answer operands the chain is seeded from the first property instead.
            if (previousAnswer == null) {
                previousAnswer = getProperty(aPrefs,mProperties.get(0).getKey(),mProperties.get(0).getScope(),mFormId,instanceId);
            }
            for (Property p : mProperties) {
                String answer = getProperty(aPrefs,p.getKey(),p.getScope(),mFormId,instanceId);
                if (answer == null || previousAnswer == null){
                    return false;
                }
                if (previousAnswer != null) {
                    evaluate = (evaluate && previousAnswer.equals(answer));
                }
                previousAnswer = answer;
            }
        }
        // With no operands at all, nothing was resolved and the condition is false.
        if (previousAnswer == null){
            return false;
        }
        return evaluate;
    }

    /**
     * Checks the status of the form named by `mFormId`. A null resolver throws before the status
     * is even checked. submittedLast compares against the last submitted form id. The other
     * statuses look at the newest local instance of the form. existing needs only that instance.
     * submitted needs its newest submission row to have the completed status. submittedLocally
     * needs the instance status "submitted" without such a completed row.
     */
    private boolean evaluateFormStatus(ContentResolver cr)
            throws ConditionException {

        if (cr == null) {
            throw new ConditionException(ERROR_NO_RESOLVER);
        }

        if (mStatus == null) {
            return false;
        }

        int id = -1;
        String status = null;
        boolean exists = false;
        if(mStatus.equals(FORM_STATUS_SUBMITTED_LAST)){
            String lastSubmittedForm = null;
            // The rule supplies the last submitted form id. Without a rule, the instances DAO is
            // queried through the same resolver.
            if(rule != null){
                lastSubmittedForm = rule.getLastSubmittedForm();
            } else{
                Log.wtf(LOG_TAG, "Rule is null");
                lastSubmittedForm = InstancesDao.getInstance(cr).getLastSubmittedFormId();
            }
            return mFormId.equals(lastSubmittedForm);
        } else {
            // The sort clause carries "LIMIT 1", so only the instance with the highest `_id` is
            // read; its `_id` and status are kept.
            Cursor instanceCursor = cr.query(
                    InstanceProviderAPI.InstanceColumns.CONTENT_URI, new String[]{
                            "status", "_id"},
                    "jrFormId = ?",
                    new String[]{mFormId},
                    "_id DESC LIMIT 1");

            // The cursor is closed in `finally` even if reading a column throws.
            try {
                if (instanceCursor != null && instanceCursor.getCount() > 0){
                    instanceCursor.moveToFirst();
                    id = instanceCursor.getInt(instanceCursor.getColumnIndex("_id"));
                    status = instanceCursor.getString(instanceCursor.getColumnIndex("status"));
                    exists = true;
                }

            } finally {
                if (instanceCursor != null) {
                    instanceCursor.close();
                }
            }

            if (mStatus.equals(FORM_STATUS_EXISTING)) {
                return exists;
            }

            boolean completed = false;
            // `id` stays -1 when the form has no instance, so the submissions provider is not
            // queried and `completed` stays false.
            if (id > -1) {
                Uri.Builder ub = new Uri.Builder();
                ub.scheme(ContentResolver.SCHEME_CONTENT);
                ub.authority(FORMS_PROVIDER_AUTHORITY);
                ub.path(FORMS_DB_TABLE_SUBMISSIONS);

                // The submission rows are looked up with the instance `_id`, passed as a string
                // argument to `FORM_ID = ?`.
                Cursor cursor = cr.query(ub.build(),
                        new String[]{FORMS_DB_SUBMISSIONS_COLUMN_STATUS},
                        FORMS_DB_SUBMISSIONS_COLUMN_FORM_ID + " = ?",
                        new String[]{String.valueOf(id)}, "_id DESC");

                //get result
                String submissionStatus = null;
                try {
                    // The newest submission, first by _id DESC, decides.
                    if (cursor != null && cursor.moveToFirst()) {
                        submissionStatus = String.valueOf(cursor.getInt(cursor.getColumnIndex(FORMS_DB_SUBMISSIONS_COLUMN_STATUS)));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // A submission status of 1 becomes "1" and is compared as text; a missing row
                // leaves `submissionStatus` null, so the result is false.
                completed = submissionStatus != null && submissionStatus.equals(String.valueOf(CM_REQUEST_STATUS_COMPLETED));
            }


            if (mStatus.equals(FORM_STATUS_SUBMITTED)) {
                return completed;
            }

            // For example, an instance with status "submitted" and no completed submission row
            // gives true; once a row with status 1 exists it gives false.
            if (mStatus.equals(FORM_STATUS_SUBMITTED_LOCALLY)) {
                return "submitted".equals(status) && !completed;
            }
        }
        return false;
    }


    /**
     * Requires a region name, otherwise it throws. The answer comes entirely from the
     * `isRegionEnabled` lookup of `PreferenceManager2` for `mContext`.
     */
    private boolean evaluateInRegion() throws ConditionException {
        if (mRegion == null) {
            throw new ConditionException(ERROR_NO_REGION);
        }
        boolean evaluate = false;
        PreferenceManager2 preferenceManager2 = PreferenceManager2.getInstance(mContext);
        evaluate = preferenceManager2.isRegionEnabled(mRegion);
        return evaluate;
    }

    /**
     * Compares or tests a stored preference in AppPreferences, not the `aPrefs` passed to
     * `evaluate`.
     */
    private boolean evaluateProperty(String instanceName, int instanceId) throws ConditionException {

        // Because `&&` binds tighter than `||`, this rejects a blank key, or a blank value
        // together with a null exists attribute. The error then reports a missing value, a missing
        // key, or, for blank-but-non-null text such as key " ", the generic preferences error.
        if ((mPropertyValue == null || mPropertyValue.trim().equals("")) && mPropertyExists == null
                || mPropertyKey == null || mPropertyKey.trim().equals("")) {
            if (mPropertyValue == null && mPropertyExists == null) {
                throw new ConditionException(ERROR_NO_PROPERTY_VALUE);
            }
            if (mPropertyKey == null) {
                throw new ConditionException(ERROR_NO_PROPERTY_KEY);
            }
            throw new ConditionException(ERROR_NO_PREFERENCES);
        }
        boolean evaluate = true;
        AppPreferences aPrefs = new AppPreferences(mContext);

        // The key is prefixed by scope. app gives "app.key", form gives "form.<instanceName>.key",
        // and trip gives "trip.<region>.key". Otherwise it is "instance.<id>.key"; for example, a
        // null scope with instanceId 7 and key "count" gives "instance.7.count".
        String prefKey = mPropertyKey;
        if (mScope != null && mScope.equals("app")) {
            prefKey = ("app" + "."+ prefKey);
        } else if (mScope != null && mScope.equals("form")) {
            prefKey = ("form" + "." + instanceName+ "."+ prefKey);
        } else if (mScope != null && mScope.equals("trip")) {
            // A trip-scoped key is used only while the trip state stored for this region equals
            // "TRIP_STARTED"; otherwise the condition is false.
            String tripState = aPrefs.getString("SHARED_PREF_KEY_TRIP_PREFIX" + mRegion, "");
            if (tripState.equals("TRIP_STARTED")){
                prefKey = ("trip" + "." + mRegion + "." + prefKey);
            } else {
                prefKey = null;
            }
        } else if (mScope != null && mPropertyExists != null) {
            boolean exists = aPrefs.contains(mScope + "." + prefKey);
            evaluate = exists == Boolean.valueOf(mPropertyExists);
            return evaluate;
        } else {
            prefKey = ("instance" + "." + instanceId + "." + prefKey);
        }

        if (prefKey == null) {
            return false;
        }
        // Reaching here with a null value means the validation above guaranteed an exists
        // attribute, so only presence is tested.
        if (mPropertyValue == null) {
            return aPrefs.contains(prefKey) == Boolean.valueOf(mPropertyExists);
        }
        // Compares as an integer first: the configured text is parsed and the stored int is read
        // with a default of -1. For example, value "3" against a stored int 3 gives true. If the
        // value is not numeric, or the stored entry is not an int, the catches compare the text
        // with the stored string instead, using "" as the default.
        try {
            //checks whether a property is a string or int
            Log.i(LOG_TAG, "TRAY Property condition triggered, key (indicating scope) is " + prefKey + ", and value (int) is " + aPrefs.getInt(prefKey, -1));
            evaluate = Integer.parseInt(mPropertyValue) == aPrefs.getInt(prefKey, -1);
        } catch (ClassCastException ex) {
            Log.i(LOG_TAG, "TRAY Property condition triggered, key (indicating scope) is " + prefKey + ", and value (String) is " + aPrefs.getString(prefKey, ""));
            evaluate = mPropertyValue.equals(aPrefs.getString(prefKey, ""));
        } catch (NumberFormatException ex) {
            Log.i(LOG_TAG, "TRAY Property condition triggered, key (indicating scope) is " + prefKey + ", and value (String) is " + aPrefs.getString(prefKey, ""));
            evaluate = mPropertyValue.equals(aPrefs.getString(prefKey, ""));
        } catch (WrongTypeException ex) {
            Log.i(LOG_TAG, "TRAY Property condition triggered, key (indicating scope) is " + prefKey + ", and value (String) is " + aPrefs.getString(prefKey, ""));
            evaluate = mPropertyValue.equals(aPrefs.getString(prefKey, ""));
        }


        return evaluate;
    }

    /**
     * Resolves one operand to text. An operand with a form id reads the external map at that form
     * and question. Without one, the operand's question uses `actualAnswerI` if it is the question
     * just answered. Otherwise the current answers are scanned for the first entry with that id,
     * and its display text is taken. The result is null when nothing matches.
     */
    private String getAnswer(Answer answer,
                             String questionId, String actualAnswerI,
                             HashMap<String, FormController.Answer> actualAnswers,
                             HashMap<String, HashMap<String, String>> externalAnswers){

        String answerI=null;
        String formId = answer.getFormId();
        String questId =answer.getQuestionId();
        if (formId == null) {
            if (questionId == null || !(questionId.equals(questId))) {
                if (actualAnswers != null && actualAnswers.size() > 0) {
                    for (Map.Entry<String, FormController.Answer> answerE : actualAnswers.entrySet()) {
                        if (answerE.getValue() != null && answerE.getValue().getId() != null
                                && answerE.getValue().getId().equals(questId)
                                && answerE.getValue().getAnswer() != null) {
                            answerI = answerE.getValue().getAnswer().getDisplayText();
                            break;
                        }
                    }
                }
            } else {
                answerI = actualAnswerI;
            }

        } else {
            answerI = getExternalAnswer(externalAnswers, formId, questId);
        }
        return answerI;
    }

    /**
     * Two-level lookup, instance name then question id; a null map or a missing level yields null.
     */
    private String getExternalAnswer(HashMap<String, HashMap<String, String>> eAnswers,
                                     String instanceName, String questionId) {
        if (eAnswers != null) {
            if (eAnswers.get(instanceName) != null) {
                return eAnswers.get(instanceName).get(questionId);
            }
        }
        return null;
    }

    /**
     * Builds a key with the same scope scheme as `evaluateProperty`, but the form part comes from
     * `formId` and there is no existence branch. Any scope other than app/form/trip falls to the
     * instance key. Blank keys or a null `aPrefs` yield null.
     */
    private String getProperty(SharedPreferences aPrefs, String key, String scope, String formId, int instanceId)
    {
        if (key != null && !key.trim().equals("") && aPrefs != null){
            String prefKey = key;
            if (scope != null && scope.equals("app")) {
                prefKey = "app" + "." + prefKey;
            } else if (scope != null && scope.equals("form")) {
                prefKey = ("form" + "." + formId + "." + prefKey);
            } else if (scope != null && scope.equals("trip")) {
                String tripState = aPrefs.getString("SHARED_PREF_KEY_TRIP_PREFIX" + mRegion, "");
                if (tripState.equals("TRIP_STARTED")){
                    prefKey = ("trip" + "." + mRegion + "." + prefKey);
                } else {
                    prefKey = null;
                }
            } else {
                prefKey = "instance" + "." + instanceId + "." + prefKey;
            }

            if (prefKey == null) {
                return null;
            }

            String sValue;
            // The int read comes first, and any exception, such as the ClassCastException that
            // `SharedPreferences.getInt` throws for a string entry, falls back to a string read.
            // An absent key comes back as "-1" from the int default.
            try {
                sValue = String.valueOf(aPrefs.getInt(prefKey, -1));
            }catch (Exception ex){
                sValue = aPrefs.getString(prefKey, null);
            }
            return sValue;

        }
        return null;
    }

    /**
     * Matches text against a pattern in which '*' stands for any run of characters. A null text
     * never matches, and a pattern without '*' needs exact equality. Otherwise each piece between
     * stars must appear in order, each search starting after the previous piece. For "a*c" and
     * "abc", "a" is found at 0 leaving "bc", then "c" is found, so the result is true. Pieces are
     * not tied to the start or end, so "xaxcx" also matches.
     */
    private boolean wildCardMatch(String text, String pattern) {
        if (text == null) return false;
        // Create the cards by splitting using a RegEx. If more speed
        // is desired, a simpler character based splitting can be done.
        if (pattern == null || pattern.indexOf("*") < 0) {
            return text.equals(pattern);
        }
        String[] cards = pattern.split("\\*");

        // Iterate over the cards.
        for (String card : cards) {
            int idx = text.indexOf(card);

            // Card not found in text.
            if (idx == -1) {
                return false;
            }
            // Move ahead, towards the right of the text.
            text = text.substring(idx + card.length());
        }

        return true;
    }

    /**
     * Operands are appended in order; equals and contains depend on that order.
     */
    public void addAnswer(Answer answer) {
        mAnswers.add(answer);
    }

    /**
     * A "not" node must end up with exactly one child or evaluation throws.
     */
    public void addCondition(Condition condition) {
        mConditions.add(condition);
    }

    public void addProperty(Property property) {
        mProperties.add(property);
    }

    public void addQuestion(Question question) {
        mQuestions.add(question);
    }

    /**
     * Passes null context, -1 as instance id and no data change. Form-status conditions therefore
     * throw for the missing resolver, and form-scoped property keys contain the text "null".
     */
    public boolean evaluate() throws ConditionException {
        return evaluate(null, null, null, null, null, -1, null, null, false);
    }

    /**
     * Dispatches on the type. "or" evaluates children in order until one is true; after that, `||`
     * skips the rest. "and" starts true and `&&` skips remaining children after the first false,
     * so their exceptions are never raised. An empty "or" is false and an empty "and" is true.
     * Exceptions from any child propagate to the caller.
     */
    public boolean evaluate(String questionId,
                            String answerI, HashMap<String, FormController.Answer> answersHashMap,
                            SharedPreferences aPrefs, String instanceName,
                            int instanceId, ContentResolver cr,
                            HashMap<String, HashMap<String, String>> externalAnswersHashMap,
                            boolean dataChanged) throws ConditionException {
        boolean evaluate = false;
        if (mType == null) {
            evaluate = false;
        } else if (mType.equals(TYPE_ANSWER)) {
            evaluate = evaluateAnswer(questionId, answerI, answersHashMap, instanceName,
                    externalAnswersHashMap, dataChanged);
        } else if (mType.equals(TYPE_PROPERTY)) {
            evaluate = evaluateProperty(instanceName, instanceId);
        } else if (mType.equals(TYPE_OR)) {
            for (Condition c : mConditions) {
                if(!evaluate){
                    evaluate = c.evaluate(questionId,
                            answerI, answersHashMap, aPrefs, instanceName, instanceId,
                            cr, externalAnswersHashMap, dataChanged);
                }else{
                    evaluate = evaluate || c.evaluate(questionId,
                            answerI, answersHashMap, aPrefs, instanceName, instanceId,
                            cr, externalAnswersHashMap, dataChanged);
                }
            }
        } else if (mType.equals(TYPE_AND)) {
            evaluate = true;
            for (Condition c : mConditions) {
                evaluate = evaluate && c.evaluate(questionId,
                        answerI, answersHashMap, aPrefs, instanceName, instanceId,
                        cr, externalAnswersHashMap, dataChanged);
            }

        } else if (mType.equals(TYPE_NOT)) {
            if (mConditions != null && mConditions.size() == 1) {
                evaluate = !mConditions.get(0).evaluate(questionId,
                        answerI, answersHashMap, aPrefs, instanceName, instanceId,
                        cr, externalAnswersHashMap, dataChanged);
            } else {
                throw new ConditionException(ERROR_NO_CONDITIONS);
            }

        } else if (mType.equals(TYPE_FORM_STATUS)) {
            evaluate = evaluateFormStatus(cr);
        } else if (mType.equals(TYPE_IN_REGION)) {
            evaluate = evaluateInRegion();
        } else if (mType.equals(TYPE_EQUALS)) {
            evaluate = evaluateEquals(cr, aPrefs, questionId, answerI, answersHashMap,
                    externalAnswersHashMap, instanceId);
        } else if (mType.equals(TYPE_CONTAINS)) {
            // Contains receives the instance name as its form id for form-scoped properties.
            evaluate = evaluateContains(cr, aPrefs, questionId, answerI, answersHashMap,
                    externalAnswersHashMap, instanceId, instanceName);
        }
        return evaluate;
    }

    public String getPropertyExistsAttribute() {
        return mPropertyExists;
    }

    public String getPropertyKey() {
        return mPropertyKey;
    }

    public String getPropertyValue() {
        return mPropertyValue;
    }
    public Rule getRule() {
        return rule;
    }

    public String getScope() {
        return mScope;
    }

    /**
     * Only "or" changes behaviour; a blank value is replaced by "and" on first answer evaluation.
     */
    public void setAnswerOperator(String operator) {
        mAnswerOperator = operator;
    }

    /**
     * Used by form-status checks and for form-scoped properties in equals.
     */
    public void setFormId(String formId) {
        mFormId = formId;
    }

    public void setPropertyExists(String exists) {
        mPropertyExists = exists;
    }

    public void setPropertyKey(String propertykey) {
        mPropertyKey = propertykey;
    }

    public void setPropertyValue(String propertyvalue) {
        mPropertyValue = propertyvalue;
    }

    /**
     * Needed by inRegion, and part of every trip-scoped preference key.
     */
    public void setRegion(String region) {
        mRegion = region;
    }

    /**
     * Read only by property conditions; equals and contains use each Property's own scope.
     */
    public void setScope(String scope) {
        mScope = scope;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * Must equal one of the type constants exactly, including letter case, or evaluation returns
     * false.
     */
    public void setType(String type) {
        mType = type;
    }
}
