package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;

/**
 * One question on screen: its label and help text, then the answer views the subclass adds.
 */
public abstract class QuestionWidget extends LinearLayout {

    /**
     * Text size, in dip, of the answer views.
     */
    protected static final int ANSWER_FONT_SIZE = 21;

    protected final FormEntryPrompt mPrompt;
    protected final int mAnswerFontsize;

    public QuestionWidget(Context context, FormEntryPrompt prompt) {
        super(context);
        setOrientation(VERTICAL);
        mPrompt = prompt;
        mAnswerFontsize = ANSWER_FONT_SIZE;

        TextView questionText = new TextView(context);
        questionText.setText(prompt.isRequired() ? prompt.getLongText() + " *" : prompt.getLongText());
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize + 2);
        addView(questionText);
        if (prompt.getHelpText() != null && !prompt.getHelpText().isEmpty()) {
            TextView helpText = new TextView(context);
            helpText.setText(prompt.getHelpText());
            addView(helpText);
        }
    }

    public static int newUniqueId() {
        return View.generateViewId();
    }

    /**
     * The answer shown, or null when the question is unanswered.
     */
    public abstract IAnswerData getAnswer();

    public abstract void clearAnswer();

    public abstract void setFocus(Context context);

    /**
     * The text field holding the answer, for widgets that have one.
     */
    public EditText getAnswerEditText() {
        return null;
    }

    /**
     * Identifies the question across screen rebuilds, e.g. to hand a dialog back to its widget.
     */
    public String getPromptQuestionId() {
        return mPrompt.getIndex().toString();
    }

    /**
     * Stores the answer shown in the form right away, so that what depends on it is up to date.
     */
    public void refreshWidgets() {
        Collect.getInstance().getFormController().answerQuestion(mPrompt.getIndex(), getAnswer());
    }

    public void unsetListeners() {
        setOnLongClickListener(null);
    }

    /**
     * The choices of a select question, with those of an itemset resolved against the answers.
     */
    protected List<SelectChoice> getDynamicItems(Context context, FormEntryPrompt prompt) {
        return prompt.getSelectChoices();
    }
}
