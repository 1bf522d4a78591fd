package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.javarosa.core.model.Constants;
import org.javarosa.core.model.data.DateData;
import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.utils.DateUtils;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * A typed answer: text, a whole or decimal number, or a date as yyyy-MM-dd, by the question's
 * data type. Text that does not fit the type gives no answer.
 */
public class StringWidget extends QuestionWidget {

    private final EditText mAnswer;

    public StringWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mAnswer = new EditText(context);
        mAnswer.setId(newUniqueId());
        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        switch (prompt.getDataType()) {
            case Constants.DATATYPE_INTEGER:
                mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case Constants.DATATYPE_DECIMAL:
                mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            default:
                break;
        }
        if (prompt.getAnswerValue() != null) {
            mAnswer.setText(prompt.getAnswerText());
        }
        mAnswer.setEnabled(!prompt.isReadOnly());
        addView(mAnswer);
    }

    @Override
    public IAnswerData getAnswer() {
        String s = mAnswer.getText().toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            switch (mPrompt.getDataType()) {
                case Constants.DATATYPE_INTEGER:
                    return new IntegerData(Integer.parseInt(s));
                case Constants.DATATYPE_DECIMAL:
                    return new DecimalData(Double.parseDouble(s));
                case Constants.DATATYPE_DATE:
                    return DateUtils.parseDate(s) == null ? null : new DateData(DateUtils.parseDate(s));
                default:
                    return new StringData(s);
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void clearAnswer() {
        mAnswer.setText("");
    }

    @Override
    public EditText getAnswerEditText() {
        return mAnswer;
    }

    @Override
    public void setFocus(Context context) {
        mAnswer.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mAnswer, 0);
    }
}
