/*
 * Builds a form question that shows one editable row per app preference whose key starts with
 * "Ecuador_", and turns those rows into a text answer. The constructor first walks the form's
 * questions from the current index and fills the species, units and sizes maps from the choice
 * lists of questions whose last reference name is Species, Unit or Size plus a code. It then
 * builds the rows and stores their views in values by row number. setAnswer writes a saved answer
 * back into those rows. getAnswer reads them out again as newline-separated "species, size, unit"
 * lines, so both depend on the fixed view order inside each row.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import net.grandcentrix.tray.core.TrayItem;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.core.services.locale.Localizer;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.logic.FormController;

/**
 * Question widget with one row per "Ecuador_" item from AppPreferences; each row holds an editable
 * size, a unit label and a species label, and the answer is one "species, size, unit" line per
 * row.
 */
public class EcuadorSpeciesListWidget extends QuestionWidget implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * Source of the rows; the constructor reads every stored item once and keeps only keys with
     * the "Ecuador_" prefix.
     */
    private AppPreferences mTrayPrefs = new AppPreferences(getContext());
    /**
     * clearAnswer and onCheckedChanged walk this list so that at most one of its buttons stays
     * checked.
     */
    private ArrayList<RadioButton> buttons;
    private LinearLayout mView;
    private LinearLayout.LayoutParams mLayout;
    /**
     * Maps a species code to its display name, both cut from choice text of the form "name
     * (code)".
     */
    private HashMap<String, String> species;
    /**
     * Maps a unit choice value to its display text; getAnswer searches it in reverse, from text
     * back to value.
     */
    private HashMap<String, String> units;
    /**
     * Keys join the species code and the size choice value, so several size lists share one map,
     * e.g. value "1" of SizeALB is stored as "ALB_1".
     */
    private HashMap<String, String> sizes;

    /**
     * Row number (0, 1, 2… in the order rows were built) to that row's views: size EditText, unit
     * TextView, species TextView and weight TextView, at slots 0 to 3.
     */
    private HashMap<Integer, ArrayList<View>> values;
    /**
     * Scratch list, overwritten by each matching question during the walk.
     */
    private List<SelectChoice> mItems;


    public EcuadorSpeciesListWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        FormController formController = Collect.getInstance().getFormController();
        FormEntryController fem = formController.getmFormEntryController();


        buttons = new ArrayList<RadioButton>();

        species = new HashMap<>();
        units = new HashMap<>();
        sizes = new HashMap<>();

        values = new HashMap<>();
        mView = new LinearLayout(getContext());
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setGravity(Gravity.TOP);
        mView.setPadding(0, 7, 0, 0);
        mLayout = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayout.setMargins(10, 0, 10, 0);


        // The walk starts at the current form index and steps forward as many times as the model
        // has questions.
        int groupIndex = fem.getModel().getNumQuestions();
        FormIndex i = formController.getFormIndex();

        for (int j = 0; j < groupIndex; j++) {
            // An index with no reference is skipped, but it is still advanced at the bottom of the
            // loop.
            if (i.getReference() != null) {
                if (i.getReference().getNameLast().equals("Species")) {
                    mItems = getDynamicItems(context, formController.getQuestionPrompt(i));

                    String s;
                    for (int it = 0; it < mItems.size(); it++) {
                        s = prompt.getSelectChoiceText(mItems.get(it));
                        // choice text is "name (code)"
                        if (s.contains("(") && s.contains(")")) {
                            // For "Yellowfin tuna (YFT)" the code is "YFT" and the name is
                            // "Yellowfin tuna". The name cut drops one character before the last
                            // "(" on the assumption that it is a space.
                            String code = s.substring(s.lastIndexOf("(") + 1, s.lastIndexOf(")"));
                            String name = s.substring(0, s.lastIndexOf("(") - 1);
                            species.put(code, name);
                        }
                    }

                } else if (i.getReference().getNameLast().equals("Unit")) {
                    mItems = getDynamicItems(context, formController.getQuestionPrompt(i));
                    for (int it = 0; it < mItems.size(); it++) {
                        // Choice text is read through this widget's prompt, not the prompt of the
                        // Unit question.
                        units.put(mItems.get(it).getValue(), prompt.getSelectChoiceText(mItems.get(it)));
                    }
                    Log.d("LT", "units:" + units.toString());

                } else if (i.getReference().getNameLast().equals("SizeALB")) {
                    mItems = getDynamicItems(context, formController.getQuestionPrompt(i));
                    for (int it = 0; it < mItems.size(); it++) {
                        sizes.put("ALB_" + mItems.get(it).getValue(), prompt.getSelectChoiceText(mItems.get(it)));
                    }
                } else if (i.getReference().getNameLast().equals("SizeBET")) {
                    mItems = getDynamicItems(context, formController.getQuestionPrompt(i));
                    for (int it = 0; it < mItems.size(); it++) {
                        sizes.put("BET_" + mItems.get(it).getValue(), prompt.getSelectChoiceText(mItems.get(it)));

                    }
                } else if (i.getReference().getNameLast().equals("SizeFRI")) {
                    mItems = getDynamicItems(context, formController.getQuestionPrompt(i));
                    for (int it = 0; it < mItems.size(); it++) {
                        sizes.put("FRI_" + mItems.get(it).getValue(), prompt.getSelectChoiceText(mItems.get(it)));

                    }
                } else if (i.getReference().getNameLast().equals("SizeSKJ")) {
                    mItems = getDynamicItems(context, formController.getQuestionPrompt(i));
                    for (int it = 0; it < mItems.size(); it++) {
                        sizes.put("SKJ_" + mItems.get(it).getValue(), prompt.getSelectChoiceText(mItems.get(it)));

                    }
                } else if (i.getReference().getNameLast().equals("SizeYFT")) {
                    mItems = getDynamicItems(context, formController.getQuestionPrompt(i));
                    for (int it = 0; it < mItems.size(); it++) {
                        sizes.put("YFT_" + mItems.get(it).getValue(), prompt.getSelectChoiceText(mItems.get(it)));

                    }
                }
            }
            // The index advances whether or not the question matched, so the loop always makes
            // groupIndex steps.
            i = fem.getModel().incrementIndex(i, true);
        }
        Log.d("LT", "Sizes:" + sizes.toString());
        int count = 0;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // Screen width in pixels, split across each row. On a 1080 px screen the size field gets
        // 1080/3 − 1080/12 = 270 px, the unit 90 px and the species 720 px (weight 1).
        float scrwidth = displaymetrics.widthPixels;
        // Every item whose key() starts with "Ecuador_" becomes one row; the text after the first
        // underscore is the species id, so "Ecuador_YFT" gives "YFT".
        for (TrayItem t : mTrayPrefs.getAll()){
            if (t != null && t.key().startsWith("Ecuador_")) {
                ArrayList<View> answerslines = new ArrayList<>();
                // Everything after the first underscore of the key is the species id, used for the
                // species lookup and label.
                String species_id = t.key().substring(t.key().indexOf("_") + 1);
                Log.d("WIDGET", "SpeciesID : " + species_id);
                // Entry 0 of value() is the size, and entry 1 is a unit value looked up in units, so
                // value() needs at least two comma-separated entries.
                String[] saved_values = t.value().split(",");
                LinearLayout speciesRow = new LinearLayout(getContext());
                speciesRow.setOrientation(LinearLayout.HORIZONTAL);
                speciesRow.setPadding(0, 7, 0, 0);
                LinearLayout.LayoutParams sizeLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                sizeLayout.setMargins(5, 0, 5, 0);
                EditText size = new EditText(getContext());
                TextView unit = new TextView(getContext());
                TextView spc = new TextView(getContext());
                TextView weight = new TextView(getContext());
                size.setId(QuestionWidget.newUniqueId());
                unit.setId(QuestionWidget.newUniqueId());
                spc.setId(QuestionWidget.newUniqueId());
                weight.setId(QuestionWidget.newUniqueId());
                size.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
                // The unit and species labels are drawn 6 units smaller than the answer font.
                unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize - 6);
                spc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize - 6);
                // The species label may wrap and shows at least three lines, so long names fit the
                // narrow column.
                spc.setHorizontallyScrolling(false);
                spc.setSingleLine(false);
                spc.setEllipsize(TextUtils.TruncateAt.END);
                spc.setMinLines(3);
                size.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED);
                size.setHorizontallyScrolling(false);
                size.setSingleLine(false);
                // Digits plus '.', '-', '+', space and ',' are accepted, so a decimal comma can be
                // typed; getAnswer turns it into a dot.
                size.setKeyListener(new DigitsKeyListener() {
                    @Override
                    protected char[] getAcceptedChars() {
                        return new char[]{'0', '1', '2', '3', '4',
                                '5', '6', '7', '8', '9',
                                '.', '-', '+', ' ', ','};
                    }
                });
                size.setLayoutParams(new LinearLayout.LayoutParams((int) scrwidth / 3 - (int) scrwidth / 12, LinearLayout.LayoutParams.WRAP_CONTENT));
                unit.setLayoutParams(new LinearLayout.LayoutParams((int) scrwidth / 12, LinearLayout.LayoutParams.WRAP_CONTENT));
                spc.setLayoutParams(new LinearLayout.LayoutParams((int) scrwidth / 2 + (int) scrwidth / 6, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
                size.setGravity(Gravity.CENTER);
                speciesRow.addView(size);
                speciesRow.addView(unit);
                speciesRow.addView(spc);
                // Rows are prefilled from the preference only when the question has no saved
                // answer; otherwise they stay blank here and setAnswer fills them. With value
                // "12,2" the size shows "12" and the unit shows units.get("2"). A code missing
                // from species shows as "null (code)", following Java string concatenation.
                if (prompt.getAnswerValue() == null) {
                    size.setText(saved_values[0]);
                    unit.setText(units.get(saved_values[1]));
                    spc.setText(species.get(species_id) + " (" + species_id + ")");
                    weight.setText("");
                }
                answerslines.add(size);
                answerslines.add(unit);
                answerslines.add(spc);
                // The weight view is kept at slot 3 but never added to speciesRow, so it is not
                // displayed.
                answerslines.add(weight);
                // count grows only for matching items, so the keys run 0..n−1 with no gaps and
                // line up with answer line numbers in setAnswer.
                values.put(count, answerslines);
                count++;
                mView.addView(speciesRow, mLayout);

            }
        }
        // This must run after values is built, because it writes into those rows; with no saved
        // answer it calls clearAnswer instead.
        setAnswer();
        this.setGravity(Gravity.LEFT);
        addView(mView);

    }

    /**
     * Double.parseDouble ignores leading and trailing whitespace, so a field such as " 12" counts
     * as numeric.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    private void setAnswer() {
        if (mPrompt.getAnswerValue() != null) {
            String answer =
                    (mPrompt.getAnswerValue().getValue() instanceof Selection) ? ((Selection) mPrompt.getAnswerValue().getValue()).getValue()
                            : (String) mPrompt.getAnswerValue().getValue();

            Log.d("setAnswer", "answer:" + answer);
            // Answer lines are split on runs of newlines, and line r is written into row r. Lines
            // with fewer than three comma fields, or with no matching row, are skipped.
            String[] parts = answer.split("\\n+");
            for (int r = 0; r < parts.length; r++) {
                Log.d("setAnswer", "parts " + r + " " + parts[r]);
                String[] vals = parts[r].split(",");
                if (values.containsKey(r) && vals.length > 2) {
                    // the first numeric field is the size, the next one the unit
                    int x = 0;
                    for (int f = 0; f < vals.length; f++) {
                        if (isNumeric(vals[f])) {
                            break;
                        } else {
                            x++;
                        }
                    }
                    // When no field is numeric, the second field is used as the size.
                    if (x >= vals.length) x = 1;
                    ArrayList<View> lines = values.get(r);
                    ((EditText) lines.get(0)).setText(vals[x].trim());
                    ((TextView) lines.get(1)).setText(vals[x + 1].trim());
                    // The species part ends one character (the comma) before the size text. In the
                    // example above " 12" starts at 21, so the species is the substring up to 20,
                    // "Yellowfin tuna (YFT)". indexOf finds the first match, so the same text
                    // earlier in the line cuts the name short.
                    int ind = parts[r].indexOf(vals[x]);
                    ind--;
                    String sp = parts[r].substring(0, ind);
                    Log.d("setAnswer", "Species Name " + sp);

                    String name = sp;
                    FormController formController = Collect.getInstance().getFormController();

                    if (formController != null && formController.getFormDef() != null) {
                        FormDef formDef = formController.getFormDef();
                        if (formDef.getLocalizer() != null) {
                            Localizer loc = formDef.getLocalizer();
                            if (loc.getLocale() != null && mPrompt.getQuestion().getTextID() != null
                                    && sp != null && sp.contains(")") && sp.contains("(")) {
                                String code = sp.substring(sp.lastIndexOf("(") + 1, sp.lastIndexOf(")"));
                                String pref = mPrompt.getQuestion().getTextID();

                                // Swaps this question's last reference name inside its text id for
                                // "Species/" plus the code, e.g. "Catch" becomes "Species/YFT", to
                                // fetch the localized species label. replace changes every
                                // occurrence.
                                pref = pref.replace(mPrompt.getIndex().getReference().getNameLast(), "Species/" + code);

                                name = loc.getRawText(loc.getLocale(), pref);
                            }
                        }

                    }


                    // Falls back to the raw species text when the localized lookup gives null or
                    // nothing.
                    if (name != null && name.length() > 0) {
                        ((TextView) lines.get(2)).setText(name);
                    } else {
                        ((TextView) lines.get(2)).setText(sp);
                    }
                    ((TextView) lines.get(3)).setText("");
                }


            }


        } else clearAnswer();

    }


    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
    }

    @Override
    public void clearAnswer() {
        // Unchecks only the first checked button and stops there; the row texts are left as they
        // are.
        for (RadioButton r : buttons) {
            if (r.isChecked()) {
                r.setChecked(false);
                break;
            }
        }
    }


    @Override
    public IAnswerData getAnswer() {
        clearFocus();

        StringBuilder skey = new StringBuilder();
        StringBuilder svalue = new StringBuilder();
        Iterator<Entry<Integer, ArrayList<View>>> it = values.entrySet().iterator();

        // No rows produce an empty string answer.
        if (values.size() == 0) {
            return new StringData("");
        }

        // Lines follow the HashMap's iteration order over the row numbers.
        while (it.hasNext()) {
            Entry<Integer, ArrayList<View>> entry = it.next();
            ArrayList<View> face = entry.getValue();

            EditText size = (EditText) face.get(0);
            TextView unit = (TextView) face.get(1);
            TextView spc = (TextView) face.get(2);
            String strsize = size.getText().toString();
            // An empty size is written as "0" and a decimal comma as a dot, so every line keeps
            // three fields.
            if (strsize.equals("")) strsize = "0";
            strsize = strsize.replace(',', '.');
            svalue.append(spc.getText().toString());
            svalue.append(", ");
            svalue.append(strsize);
            svalue.append(", ");
            svalue.append(unit.getText().toString());
            // skey is built alongside the answer as "code,size,unitValue" per row, joined with
            // "-". The code and unit value come from the first map entry whose display text equals
            // the label.
            for (Entry<String, String> speciesEntry : species.entrySet()) {
                if (speciesEntry.getValue().equals(spc.getText().toString())) {
                    skey.append(speciesEntry.getKey());
                    skey.append(",");
                    break;
                }
            }
            skey.append(strsize);
            skey.append(",");
            for (Entry<String, String> unitEntry : units.entrySet()) {
                if (unitEntry.getValue().equals(unit.getText().toString())) {
                    skey.append(unitEntry.getKey());
                    break;
                }
            }


            // Separators go only between rows, so there is no trailing newline or dash.
            if (it.hasNext()) {

                svalue.append("\n");
                skey.append("-");

            }

            // Rows are kept after reading, so a second call returns the same answer.
        }
        SelectChoice sc = new SelectChoice(null, svalue.toString(), skey.toString(), true);
        sc.setIndex(0);
        return new StringData(svalue.toString());


    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored; a newly checked button clears every other checked one, which
        // gives radio-group behaviour.
        if (!isChecked) {
            return;
        }
        for (RadioButton r : buttons) {
            if (r.isChecked() && buttonView != r) {
                r.setChecked(false);
            }
        }
    }


    /**
     * Listeners passed here are dropped, so long clicks on this widget do nothing.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
    }


    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }


}
