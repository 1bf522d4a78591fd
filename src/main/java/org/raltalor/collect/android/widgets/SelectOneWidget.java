package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;

/**
 * A select-one question as radio buttons. With autoAdvance, picking a choice stores it at once.
 */
public class SelectOneWidget extends QuestionWidget {

    private final List<SelectChoice> mItems;
    private final List<RadioButton> buttons = new ArrayList<>();

    public SelectOneWidget(Context context, FormEntryPrompt prompt, boolean autoAdvance) {
        super(context, prompt);
        mItems = getDynamicItems(context, prompt);

        String answer = null;
        if (prompt.getAnswerValue() != null) {
            answer = prompt.getAnswerValue().getValue() instanceof Selection
                    ? ((Selection) prompt.getAnswerValue().getValue()).getValue()
                    : prompt.getAnswerValue().getDisplayText();
        }

        RadioGroup group = new RadioGroup(context);
        for (SelectChoice item : mItems) {
            RadioButton button = new RadioButton(context);
            button.setId(newUniqueId());
            button.setText(prompt.getSelectChoiceText(item));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
            button.setEnabled(!prompt.isReadOnly());
            group.addView(button);
            buttons.add(button);
            if (item.getValue().equals(answer)) {
                button.setChecked(true);
            }
        }
        if (autoAdvance) {
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    Collect.getInstance().getFormController().answerQuestion(mPrompt.getIndex(), getAnswer());
                }
            });
        }
        addView(group);
    }

    public List<SelectChoice> getItems() {
        return mItems;
    }

    @Override
    public IAnswerData getAnswer() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isChecked()) {
                return new SelectOneData(new Selection(mItems.get(i)));
            }
        }
        return null;
    }

    @Override
    public void clearAnswer() {
        for (RadioButton button : buttons) {
            button.setChecked(false);
        }
        if (!buttons.isEmpty()) {
            ((RadioGroup) buttons.get(0).getParent()).clearCheck();
        }
    }

    @Override
    public void setFocus(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
