package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

/**
 * A select-one question as a drop-down. The last entry, "select one", stands for no answer.
 * Subclasses may supply their own items and labels through setItems and setChoices.
 */
public class SpinnerWidget extends QuestionWidget {

    protected List<SelectChoice> mItems;
    protected Spinner spinner;
    protected String[] choices;

    public SpinnerWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        setItems(context, prompt, false);
        choices = new String[mItems.size() + 1];
        setChoices(prompt);
        choices[mItems.size()] = context.getString(R.string.select_one);

        spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, choices));
        spinner.setSelection(mItems.size());
        spinner.setEnabled(!prompt.isReadOnly());
        fillInPreviousAnswer();
        addView(spinner);
    }

    public void setItems(Context context, FormEntryPrompt prompt, Boolean quickAdvance) {
        mItems = getDynamicItems(context, prompt);
    }

    public void setChoices(FormEntryPrompt prompt) {
        for (int i = 0; i < mItems.size(); i++) {
            choices[i] = prompt.getSelectChoiceText(mItems.get(i));
        }
    }

    public void fillInPreviousAnswer() {
        if (mPrompt.getAnswerValue() == null) {
            return;
        }
        String answer = mPrompt.getAnswerValue().getValue() instanceof Selection
                ? ((Selection) mPrompt.getAnswerValue().getValue()).getValue()
                : mPrompt.getAnswerValue().getDisplayText();
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getValue().equals(answer)) {
                spinner.setSelection(i);
            }
        }
    }

    @Override
    public IAnswerData getAnswer() {
        int i = spinner.getSelectedItemPosition();
        if (i == -1 || i == mItems.size()) {
            return null;
        }
        return new SelectOneData(new Selection(mItems.get(i)));
    }

    @Override
    public void clearAnswer() {
        spinner.setSelection(mItems.size());
    }

    @Override
    public void setFocus(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
