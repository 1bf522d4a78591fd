/*
 * Plain holder for one question reference: its id, the form it belongs to, a local answer, an
 * answer taken from another form, and an order value. Each string stays null, and the order stays
 * zero, until its setter runs; the order has a setter but no getter.
 */
package org.raltalor.collect.android.logic.dynamic;

public class Question {

    private String mAnswer;
    private String mExternalAnswer;
    private String mFormId;
    private String mId;
    private int mOrder;

    public Question() {
        // no op
    }

    public String getAnswer() {
        return mAnswer;
    }

    public String getExternalAnswer() {
        return mExternalAnswer;
    }

    public String getFormId() {
        return mFormId;
    }

    public String getId() {
        return mId;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public void setExternalAnswer(String answer) {
        mExternalAnswer = answer;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

}
