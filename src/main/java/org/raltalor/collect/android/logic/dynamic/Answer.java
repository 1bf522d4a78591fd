package org.raltalor.collect.android.logic.dynamic;

/**
 * Class storing an answer retrieved from an associate form.
 */
public class Answer {

    /**
     * Identifies one answer by its form id and question id. Both stay null until set.
     */
    private String mFormId;
    private String mQuestionId;

    /** Getter for the 'formId' attribute. */
    public String getFormId() {
        return mFormId;
    }

    /** Setter for the 'formId' attribute. */
    public void setFormId(String formId) {
        mFormId = formId;
    }

    /** Getter for the 'questionId' attribute. */
    public String getQuestionId() {
        return mQuestionId;
    }

    /** Setter for the 'questionId' attribute. */
    public void setQuestionId(String questionId) {
        mQuestionId = questionId;
    }

}
