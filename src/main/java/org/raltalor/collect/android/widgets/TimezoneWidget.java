/*
 * Offers a spinner of time zones read from a string-array resource, each shown and stored as a
 * label of the current GMT offset, a space, and the zone ID. setItems builds the choices,
 * fillInPreviousAnswer selects the saved or device zone by matching the ID after the last space,
 * and getAnswer returns the selected label as a string.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

public class TimezoneWidget extends SpinnerWidget {

    public TimezoneWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
    }

    private ArrayList<SelectChoice> setSelectChoices(String[] timezones) {
        ArrayList<SelectChoice> items = new ArrayList<>();

        int index = 0;
        for (String timezone : timezones) {
            // Label and value are the same string, e.g. "GMT+01:00 Europe/Paris", so the saved
            // answer carries both the offset and the ID.
            String value = formatGMTOffset(timezone) + " " + timezone;
            SelectChoice sc = new SelectChoice(value, value);
            items.add(sc);
            sc.setIndex(index++);
        }

        return items;
    }

    @Override
    public void fillInPreviousAnswer() {
        String answer;
        if (mPrompt.getAnswerValue() != null) {
            Object objAnswer = mPrompt.getAnswerValue().getValue();
            if (objAnswer instanceof Selection) {
                answer = ((Selection) objAnswer).getValue();
            } else {
                answer = (String) objAnswer;
            }
        } else {
            // With no saved answer the device's default zone ID is used, so the spinner starts on
            // the local zone.
            answer = TimeZone.getDefault().getID();
        }

        // A bare ID with no space gives lastIndexOf -1, so substring(0) keeps the whole string.
        String answerId = answer.substring(answer.lastIndexOf(' ') + 1);
        for (int i = 0; i < mItems.size(); i++) {
            // Match on the zone ID after the offset in the "offset ID" label; the first
            // matching label is selected.
            String value = mItems.get(i).getValue();
            if (value.substring(value.lastIndexOf(' ') + 1).equals(answerId)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public String formatGMTOffset(String timezone) {
        TimeZone tz = TimeZone.getTimeZone(timezone);
        SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ", Locale.US);
        sdf.setTimeZone(tz);
        // The offset is taken at the current instant, so daylight saving shifts it; an unknown ID
        // falls back to GMT, giving "GMT+00:00".
        return sdf.format(new Date());
    }

    @Override
    public IAnswerData getAnswer() {
        int i = spinner.getSelectedItemPosition();

        // Position -1 means nothing is selected, and the last spinner position is also treated as
        // no answer.
        if (i == -1 || i == spinner.getCount() - 1) {
            return null;
        } else {
            SelectChoice sc = mItems.get(i);
            return new StringData(sc.getValue());
        }
    }

    @Override
    public void setChoices(FormEntryPrompt prompt) {
        for (int i = 0; i < mItems.size(); i++) {
            choices[i] = mItems.get(i).getValue();
        }
    }

    @Override
    public void setItems(Context context, FormEntryPrompt prompt, Boolean quickAdvance) {
        // Choices are rebuilt from the resource each time, in resource order.
        mItems = setSelectChoices(context.getResources().getStringArray(R.array.timezones_array));
    }
}
