/*
 * Holds a text template with <name> placeholders, one value slot per placeholder, and a map of
 * literal text replacements, and fills the template in one of two ways. toString fills slots by
 * the offsets recorded when the template was parsed. render finds tag text and expands Repeat
 * blocks from per-group answer maps. Values can be saved to and reloaded from a SQLite table per
 * form id through the inner helper. Replacements apply when a value is stored or, in render, when
 * a group value is inserted, so parseReplacements must run before setFieldValue or loadValues for
 * their values to be rewritten.
 */
package com.belvaren.forms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormProcessorTemplate {

    private String template;
    private TemplateDatabaseHelper dbHelper;
    private String formId;
    private HashMap<String, String> replacements;

    private static final String TABLE_NAME = "TEMPLATE_TABLE";
    private static final String ID_COLUMN = "_id";
    private static final String FORM_ID_COLUMN = "FORM_ID";
    private static final String FIELD_COLUMN = "FIELD";
    private static final String VALUE_COLUMN = "VALUE";

    /**
     * Indexed in step with placeholderNames and placeholderRanges, so slot i belongs to the i-th
     * tag in the template.
     */
    private ArrayList<String> values;
    private ArrayList<String> placeholderNames;
    /**
     * Start-inclusive, end-exclusive offsets of each tag, brackets included, measured on the
     * unfilled template.
     */
    private ArrayList<Pair<Integer, Integer>> placeholderRanges;
    private boolean stuffingEnabled;

    private static final String TAG = "FormProcessorTemplate";

    public FormProcessorTemplate(Context context, String template) throws FormProcessingException {
        AppLogger.debug(TAG, "FormProcessorTemplate raw Template " + template);
        this.template = template;
        values = new ArrayList<String>();
        placeholderNames = new ArrayList<String>();
        placeholderRanges = new ArrayList<Pair<Integer, Integer>>();
        dbHelper = new TemplateDatabaseHelper(context);
        formId = null;
        replacements = new HashMap<String, String>();
        stuffingEnabled = false;
        parseTemplate(template);
        // One null slot per placeholder, so every index found by parseTemplate is accepted by
        // setFieldValue.
        for (int i = 0; i < placeholderNames.size(); i++) values.add(null);
    }

    private void parseTemplate(String template) throws FormProcessingException {

        if (template == null || template.trim().length() == 0) {
            throw new FormProcessingException("Empty template!");
        }

        // Captures the text between '<' and the next '>'. For example, "Hi <name>!" records the
        // name "name" with range (3, 9), and the stored name is trimmed.
        Pattern p = Pattern.compile("<([^>]+)>", Pattern.DOTALL);
        Matcher m = p.matcher(template);
        while (m.find()) {
            placeholderNames.add(m.group(1).trim());
            placeholderRanges.add(new Pair<Integer, Integer>(m.start(), m.end()));
        }
    }

    /**
     * Each key is replaced literally at every occurrence. HashMap order decides which pair runs
     * first when keys overlap, and pairs with a null key or value are skipped.
     */
    private String applyReplacements(String input) {
        if (replacements != null && replacements.size() > 0) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                String key = entry.getKey();
                if (key == null) continue;
                String value = entry.getValue();
                if (value == null) continue;
                input = input.replace(key, value);
            }
        }
        return input;
    }


    public void setFieldValueWithReplacements(int index, String value, boolean usereplaceMap) throws FormProcessingException {
        // Any index outside the slot list throws, whatever the message says.
        if (index < 0 || index >= values.size()) throw new FormProcessingException("Null field name");
        // A null value is stored as null without applying replacements.
        if (usereplaceMap && value != null) value = applyReplacements(value);
        values.set(index, value);
    }

    public void setFieldValue(int index, String value) throws FormProcessingException {
        setFieldValueWithReplacements(index, value, true);
    }

    public void clearValues() {
        values.clear();
        for (int i = 0; i < placeholderNames.size(); i++) values.add(null);
    }

    /**
     * Old rows for the form are deleted first, and then one row per slot is written with the slot
     * index as FIELD. A null slot leaves VALUE unset, so it is stored as SQL NULL and reads back
     * as null.
     */
    public void saveValues(String formId) throws FormProcessingException {
        AppLogger.debug("FP", "Saving field values for: " + formId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null)
            throw new FormProcessingException("Unable to get template database.");
        db.delete(TABLE_NAME, FORM_ID_COLUMN + " = ?", new String[]{formId});
        for (int i = 0; i < values.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put(FORM_ID_COLUMN, formId);
            cv.put(FIELD_COLUMN, i);
            if (values.get(i) != null)
                cv.put(VALUE_COLUMN, values.get(i));
            AppLogger.debug("FP", "Saving: " + i + " = " + values.get(i));
            db.insert(TABLE_NAME, "BAD", cv);
        }
    }

    /**
     * Rows are matched to slots by their FIELD index, and slots with no row keep their current
     * values rather than being cleared. Each value goes back through setFieldValue, so current
     * replacements are applied again. A stored index beyond the current slot count throws.
     */
    public void loadValues(String formId) throws FormProcessingException {

        AppLogger.debug("FP", "Loading field values for: " + formId);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null)
            throw new FormProcessingException("Unable to get template database.");
        Cursor c = db.query(TABLE_NAME,
                null,
                FORM_ID_COLUMN + " = ?",
                new String[]{formId},
                null,
                null,
                null);
        if (c != null) {
            try {
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop does not run.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int i = c.getInt(c.getColumnIndex(FIELD_COLUMN));
                    String v = c.getString(c.getColumnIndex(VALUE_COLUMN));
                    AppLogger.debug("FP", "Found: " + i + " = " + v);
                    setFieldValue(i, v);
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        }

    }


    public String render(Map<String, Map<String, String>> contentMap) {

        StringBuilder sb = new StringBuilder(template);
        String replacement;
        StringBuilder repeatHolder = new StringBuilder();
        String replaceStr;
        // This local shadows the template field, and from here on it holds the body of the repeat
        // block being expanded.
        StringBuilder template = new StringBuilder();
        Pair<Integer, Integer> repeatStart = null;
        Pair<Integer, Integer> repeatEnd;
        ArrayList<StringBuilder> lineArrays = new ArrayList<StringBuilder>();
        Map<String, Pair<Integer, Integer>> replaceLibrary = new HashMap<String, Pair<Integer, Integer>>();


        String groupFieldName = null;
        int repeatStartIndex = 0;
        int repeatEndIndex = 0;
        boolean inRepeat = false;

        // Placeholders are walked from last to first, so edits only change text after the ranges
        // still to be used, and earlier stored offsets stay valid.
        for (int i = placeholderNames.size() - 1; i >= 0; i--) {

            if (placeholderNames.get(i).contains("/Repeat")) { //Repeat ending field
                inRepeat = true;
                lineArrays.clear();
                repeatEnd = placeholderRanges.get(i);
                replaceLibrary.clear();
                // The nearest earlier placeholder starting with "Repeat" opens the block, and
                // every placeholder between the two is collected as a per-entry field. Every ender
                // needs such a starter before it, or repeatStart has no range for this block.
                for (int j = i - 1; j >= 0; j--) { //back propagation, search for repeat starter
                    if (placeholderNames.get(j).startsWith("Repeat")) {
                        // The block body runs from the start of the first placeholder after the
                        // starter up to the start of the ender.
                        repeatStart = placeholderRanges.get(j + 1);
                        // The starter must read "Repeat,<group>". The text after the first comma,
                        // untrimmed, names the group, e.g. "<Repeat,item>" gives "item".
                        groupFieldName = placeholderNames.get(j).split(",")[1];
                        repeatStartIndex = j;
                        break;
                    }
                    replaceLibrary.put(placeholderNames.get(j), placeholderRanges.get(j));
                }
                template = new StringBuilder(sb.substring(repeatStart.first, repeatEnd.first));//paragraph between starter and ender
                repeatEndIndex = i;

            } else if (placeholderNames.get(i).startsWith("Repeat")) {
                inRepeat = false;
                //Do nothing now

            } else if (inRepeat) {  //////inside repeat!

                // Expansion runs once, at the block's last inner placeholder. It tries keys
                // group+k for k from the map size down to 1. For example, with three map entries
                // it tries item3, item2 and item1, so numbered entries above the map size are
                // never used.
                for (int k = contentMap.size(); k >= 1; k--) { //iterate map in reverse order
                    if (contentMap.containsKey(groupFieldName + k)) {

                        /*   Get Replacements and record them from a Map collection:
                             Get Template and apply replacements
                             Append ReplacedTemplate K  */

                        StringBuilder replacedTemplate = new StringBuilder(template);

                        AppLogger.debug(TAG, groupFieldName + k + " Template: " + replacedTemplate.toString());

                        // In each copy of the body, only the first occurrence of each inner tag is
                        // filled. The value goes through the replacement map first.
                        for (String selectedKey : replaceLibrary.keySet()) {
                            String regexKey = "<" + selectedKey + ">";
                            if (contentMap.get(groupFieldName + k).containsKey(selectedKey)
                                    && contentMap.get(groupFieldName + k).get(selectedKey) != null) {
                                replaceStr = applyReplacements(contentMap.get(groupFieldName + k).get(selectedKey));


                                // The two-character texts backslash-n and backslash-s stand for a
                                // newline and a space.
                                if (replaceStr.equals("\\n")) replaceStr = "\n";
                                else if (replaceStr.equals("\\s")) replaceStr = " ";

                                if (replacedTemplate.toString().contains(regexKey)) {
                                    replacedTemplate.replace(replacedTemplate.indexOf(regexKey),
                                            replacedTemplate.indexOf("<" + selectedKey + ">") + selectedKey.length() + 2,
                                            replaceStr);
                                } else {
                                    AppLogger.error(TAG, "Cannot find " + regexKey + " in: " + replacedTemplate.toString());
                                }
                            } else if (replacedTemplate.toString().contains(regexKey)) {
                                replacedTemplate.replace(replacedTemplate.indexOf(regexKey),
                                        replacedTemplate.indexOf(regexKey) + selectedKey.length() + 2,
                                        "");
                            }
                        }
                        lineArrays.add(replacedTemplate);
                    }
                }
                //Replace Template Paragraph with Repeat Array
                repeatHolder = new StringBuilder();
                // Copies were collected from the highest k down, so appending in reverse puts them
                // in ascending order, item1 first.
                for (int l = lineArrays.size() - 1; l >= 0; l--) {
                    repeatHolder.append(lineArrays.get(l));
                }
                // The whole span from the starter tag through the ender tag, tags included,
                // becomes the joined copies; with no matching group entries the block disappears.
                sb.replace(placeholderRanges.get(repeatStartIndex).first, placeholderRanges.get(repeatEndIndex).second, repeatHolder.toString());
                AppLogger.debug(TAG, "repeatBuilder " + repeatHolder.toString());
                AppLogger.debug(TAG, "sb Repeat: " + sb.toString());
                inRepeat = false;


            } else {
                Pair<Integer, Integer> range = placeholderRanges.get(i);
                String field = placeholderNames.get(i);
                if (range.first < sb.length() && !inRepeat) {
                    if (field != null) {
                        // Inner placeholders of an already expanded block are skipped when their
                        // tag text survives only before the block, so a same-named tag outside the
                        // block is left for its own slot.
                        if (sb.toString().contains("<" + field + ">")
                                && !(i > repeatStartIndex && i < repeatEndIndex
                                && sb.lastIndexOf("<" + field + ">") < placeholderRanges.get(repeatStartIndex).first)) {

                            String regexKey = "<" + field + ">";
                            if (values.get(i) != null) {

                                replacement = values.get(i);
                                if (replacement.equals("\\n")) replacement = "\n";
                                else if (replacement.equals("\\s")) replacement = " ";

                                // The last remaining occurrence is used. Walking right to left,
                                // duplicate names fill from the end: "<a> <a>" with slot values x
                                // and y becomes "x y".
                                sb.replace(sb.lastIndexOf(regexKey),
                                        sb.lastIndexOf(regexKey) + field.length() + 2,
                                        replacement);

                            } else {

                                sb.replace(sb.lastIndexOf(regexKey),
                                        sb.lastIndexOf(regexKey) + field.length() + 2,
                                        "");

                            }

                        }
                    }
                    AppLogger.debug(TAG, "Field:" + field + " Value:" + values.get(i));
                }
            }
        }

        String output = sb.toString();

        AppLogger.debug(TAG, "sb FINAL :" + output);

        // The three-character text of two backslashes followed by t becomes a tab.
        return output.replace("\\\\t", "\t");
    }

    /**
     * Fills placeholders by their stored ranges, right to left. With stuffing enabled, the
     * "<stuffing>" tag itself is kept and the whole text is passed through
     * FormProcessor.addStuffing.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(template);
        boolean stuffing = false;
        // Replacing by stored offsets is correct only because each edit changes text at or after
        // range.first, which later-processed, earlier tags never reach.
        for (int i = placeholderNames.size() - 1; i >= 0; i--) {
            if (stuffingEnabled && placeholderNames.get(i) != null &&
                    placeholderNames.get(i).equals("stuffing")) {
                stuffing = true;
                continue;
            }
            Pair<Integer, Integer> range = placeholderRanges.get(i);
            int regex;
            if (values.get(i) != null) {
                if (values.get(i).equals("\\n")) {
                    sb.replace(range.first, range.second, "\n");
                } else if (values.get(i).equals("\\s")) {
                    sb.replace(range.first, range.second, " ");
                } else {
                    String replaceStr = values.get(i);
                    regex = range.first;
                    // When the template has the two-backslash-t marker directly before this tag,
                    // the value is left-aligned in a ten-character column, e.g. "ab" plus eight
                    // spaces. The replacement also starts three characters earlier so the marker
                    // is consumed.
                    if (this.template.contains(String.format("\\\\t<%1$s>", placeholderNames.get(i)))) {
                        AppLogger.debug(TAG, "Found tab after " + placeholderNames.get(i));
                        replaceStr = String.format("%1$-10s", values.get(i));
                        regex -= 3;
                    }
                    sb.replace(regex, range.second, replaceStr);
                }
            } else {
                sb.replace(range.first, range.second, "");
            }
        }
        // Any markers left over are removed here, whereas render turns them into tabs.
        String result = sb.toString().replace("\\\\t", "");
        return stuffing ? FormProcessor.addStuffing(result) : result;
    }

    public ArrayList<String> getPlaceholderNames() {
        return placeholderNames;
    }

    /**
     * Single-quoted items are read in pairs: each even-numbered item is the search text and the
     * next item is its replacement. For example, "'a' 'b' 'c' 'd'" maps a to b and c to d. The
     * replacement is trimmed but the search text is not. An empty search text or an unpaired last
     * item adds nothing, and a repeated search text keeps its latest replacement.
     */
    public void parseReplacements(String character1) {

        String lowerCase = null;
        int total;
        if (character1 != null && character1.trim().length() != 0) {
            Pattern p = Pattern.compile("'([^']*)'", Pattern.DOTALL);
            Matcher m = p.matcher(character1);
            total = 0;
            while (m.find()) {
                String place = m.group(1).trim();
                AppLogger.debug(TAG, "FormProcessorTemplate replace Characters :: " + place);
                if (total % 2 == 0) {
                    lowerCase = m.group(1).replaceAll("^'|'$", "");
                } else if (lowerCase.length() > 0) {
                    replacements.put(lowerCase, m.group(1).trim().replaceAll("^'|'$", ""));
                }
                total++;
            }
        }
        AppLogger.debug(TAG, "ReplacedMap:" + replacements.toString());
    }

    /**
     * Only toString reads this flag.
     */
    public void setStuffingEnabled(boolean stuffingEnabled) {
        this.stuffingEnabled = stuffingEnabled;
    }

    /**
     * Opens the database the save and load methods use, and on first creation makes the table with
     * an integer primary key, form id, slot index and value columns.
     */
    private class TemplateDatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "template_values_db";

        public TemplateDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                    ID_COLUMN + " INTEGER PRIMARY KEY," +
                    FORM_ID_COLUMN + " TEXT NON NULL," +
                    FIELD_COLUMN + " INT NON NULL," +
                    VALUE_COLUMN + " TEXT" +
                    ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            //Nothing yet
        }
    }
}
