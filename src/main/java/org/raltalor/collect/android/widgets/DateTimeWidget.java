/*
 * Form question widget whose answer is a date-time held only as text in a non-editable EditText.
 * Tapping the text, unless the question is read-only, opens a DateTimeDialog started at the parsed
 * text or at the current time. The dialog calls back onDateTimeSet, which formats the chosen
 * Calendar into the text. getAnswer parses that text back with the same locale-dependent format.
 * After recreation, the constructor re-attaches itself to a dialog still held in the fragment
 * manager when the question ids match.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.javarosa.core.model.data.DateTimeData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

/**
 * Displays a date and time widget.
 */
public class DateTimeWidget extends QuestionWidget implements DateTimeDialog.DateTimeCallBackListener {
    /**
     * Its text is the only storage of the answer; empty text means no answer.
     */
    private EditText mDateTimeEditText;

    public DateTimeWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        // A horizontal row holding the pick icon, the text and the clear icon.
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);
        linearLayout.setLayoutParams(layoutParams);

        setUpDateTimeEditText(context);

        ImageView pickDateTimeImageView = new ImageView(context);
        pickDateTimeImageView.setImageDrawable(ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.ic_date_range_white_36dp,
                null));

        // With zero width, the weights decide the split: 6% for each icon and 88% for the text.
        LinearLayout.LayoutParams pickDateTimeImageViewLayoutParams = getLayoutParamsForView(0.06f);
        LinearLayout.LayoutParams pickDateTimeEditTextLayoutParams = getLayoutParamsForView(0.88f);
        LinearLayout.LayoutParams clearImageViewLayoutParams = getLayoutParamsForView(0.06f);

        clearImageViewLayoutParams.gravity = Gravity.CENTER;
        pickDateTimeImageViewLayoutParams.gravity = Gravity.CENTER;
        ImageView clearDateTimeImageView = setUpClearImageView(context);

        linearLayout.addView(pickDateTimeImageView, pickDateTimeImageViewLayoutParams);
        linearLayout.addView(mDateTimeEditText, pickDateTimeEditTextLayoutParams);
        linearLayout.addView(clearDateTimeImageView, clearImageViewLayoutParams);
        addView(linearLayout);

        // setAnswer needs mDateTimeEditText, which setUpDateTimeEditText created above.
        setAnswer();
        keepListenerInDialog();
    }

    /**
     * Returns null for empty text and for text the current format cannot parse. Either case makes
     * initDateTimeDialog start at the current time.
     */
    private Calendar getCalendarValue() {
        String dateTimeString = mDateTimeEditText.getText().toString();
        if(dateTimeString.length() > 0) {
            Calendar calendar = Calendar.getInstance();
            try {
                Date date = getDateTimeFormat().parse(dateTimeString);
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
            return calendar;
        } else {
            return null;
        }
    }

    @NonNull
    private SimpleDateFormat getDateTimeFormat() {
        return (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.MEDIUM,
                SimpleDateFormat.SHORT,
                Locale.getDefault());
    }

    /**
     * The zero width lets the weight alone set each child's share of the row.
     */
    private LinearLayout.LayoutParams getLayoutParamsForView(float weight) {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
    }

    /**
     * 24-hour mode follows the device setting, not the stored value.
     */
    private DateTimeDialog initDateTimeDialog() {
        Calendar calendarValue = getCalendarValue();
        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
        String promptQuestionId = getPromptQuestionId();
        DateTimeDialog dateTimeDialog;
        if (calendarValue == null) {
            dateTimeDialog = DateTimeDialog.newInstance(promptQuestionId, is24HourFormat, this);
        } else {
            dateTimeDialog = DateTimeDialog.newInstance(promptQuestionId,
                    calendarValue.get(Calendar.YEAR),
                    calendarValue.get(Calendar.MONTH),
                    calendarValue.get(Calendar.DAY_OF_MONTH),
                    calendarValue.get(Calendar.HOUR_OF_DAY),
                    calendarValue.get(Calendar.MINUTE),
                    is24HourFormat,
                    this);
        }
        return dateTimeDialog;
    }

    /**
     * A dialog restored after recreation has no listener. This hooks it back up only when its
     * question id equals this widget's, so another date-time widget on the same screen does not
     * receive the result. Nothing happens unless the context is an AppCompatActivity.
     */
    private void keepListenerInDialog() {
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }
        FragmentManager supportFragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        Fragment dateTimeFragment = supportFragmentManager.findFragmentByTag(DateTimeDialog.DIALOG_TAG);
        if (dateTimeFragment != null && dateTimeFragment instanceof DateTimeDialog) {
            DateTimeDialog currentDateTimeDialog = (DateTimeDialog) dateTimeFragment;
            if (getPromptQuestionId().equals(currentDateTimeDialog.getQuestionId())) {
                currentDateTimeDialog.setDateTimeCallBackListener(this);
            }
        }
    }

    private void setAnswer() {
        // The stored answer value is cast to Date and shown in the widget's format. With no
        // answer, the text stays empty and the hint shows.
        if (mPrompt.getAnswerValue() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) mPrompt.getAnswerValue().getValue());
            mDateTimeEditText.setText(getDateTimeFormat().format(calendar.getTime()));
        }
    }

    /**
     * The clear listener is set even for read-only questions.
     */
    private ImageView setUpClearImageView(Context context) {
        ImageView clearDateTimeImageView = new ImageView(context);
        clearDateTimeImageView.setImageDrawable(ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.ic_clear_white_36dp,
                null));
        clearDateTimeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnswer();
            }
        });
        return clearDateTimeImageView;
    }

    private void setUpDateTimeEditText(Context context) {
        mDateTimeEditText = new EditText(context);
        mDateTimeEditText.setTextSize(30);
        // Not focusable, so tapping does not bring up a keyboard; taps still reach the click
        // listener. Read-only questions get no listener, so the dialog can't be opened from them.
        mDateTimeEditText.setFocusable(false);
        mDateTimeEditText.setHint(R.string.date_time_widget_hint);

        if(!mPrompt.isReadOnly()) {
            mDateTimeEditText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateTimeDialog();
                }
            });
        }
    }

    /**
     * Does nothing unless the context is an AppCompatActivity. Any dialog already under the tag is
     * removed first. That removal is committed before show() commits its own transaction, so at
     * most one dialog is left under the tag.
     */
    private void showDateTimeDialog() {
        if (getContext() instanceof AppCompatActivity) {
            DateTimeDialog datePickerDialog = initDateTimeDialog();

            FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment dateTimeFragment = fragmentManager.findFragmentByTag(DateTimeDialog.DIALOG_TAG);
            if (dateTimeFragment != null) {
                fragmentTransaction.remove(dateTimeFragment);
                fragmentTransaction.commit();
            }
            datePickerDialog.show(fragmentManager, DateTimeDialog.DIALOG_TAG);
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mDateTimeEditText.cancelLongPress();
    }

    @Override
    public void clearAnswer() {
        // With empty text, getAnswer returns null.
        mDateTimeEditText.setText("");
    }

    @Override
    public IAnswerData getAnswer() {
        // Returns null for empty or unparsable text; otherwise it wraps the parsed Date in
        // DateTimeData.
        clearFocus();
        String dateTimeString = mDateTimeEditText.getText().toString();
        if (dateTimeString.length() > 0) {
            try {
                Date date = getDateTimeFormat().parse(dateTimeString);
                return new DateTimeData(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Nullable
    @Override
    public EditText getAnswerEditText() {
        return mDateTimeEditText;
    }

    @Override
    public void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, Calendar calendar) {
        // The text is updated before refreshWidgets runs, so getAnswer already sees the new value.
        mDateTimeEditText.setText(getDateTimeFormat().format(calendar.getTime()));
        refreshWidgets();
    }

    @Override
    public void setFocus(Context context) {
        // This hides the soft keyboard rather than focusing the field, because the answer is never
        // typed.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Long clicks go to the text field, which covers most of the widget's row.
        mDateTimeEditText.setOnLongClickListener(l);
    }
}
