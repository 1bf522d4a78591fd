/*
 * Shows a row of counters, each an inflated view whose tag is a Double id, with public handlers
 * that take the clicked View. Two preference files hold the state: prefs maps the tag's string
 * form to the count as text, and tagPrefs holds the whole counter list as Gson JSON under
 * MyObject, each entry with a payload, label and number. Each change to a count writes it to prefs
 * and rewrites the JSON list, and onCreate opens both files before loadCounters rebuilds the views
 * from that list.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.log.AppLogger;
import com.belvaren.value.LabeledValue;
import com.belvaren_marlin.R;
import com.google.gson.Gson;

import java.util.ArrayList;

public class CounterActivity extends BaseActivity {
    public static final String PREFS_NAME = "MyPrefs";
    public static final String TAG_PREFS_NAME = "MyTagPrefs";
    /**
     * Static, so they are shared by every instance; onCreate opens them again each time.
     */
    static SharedPreferences prefs;
    static SharedPreferences tagPrefs;
    /**
     * Highest counter id handed out so far; being static, it is only ever raised across instances.
     */
    static Double counterId = 0.0;
    /**
     * Incremented in AddCounter only.
     */
    static Integer counterCount = 0;
    private static final String TAG = CounterActivity.class.getSimpleName();
    private LinearLayout container;
    private ArrayList<LabeledValue> counters = new ArrayList<>();

    private boolean saveCounterJson(String json) {
        // commit writes synchronously and returns whether it succeeded, unlike the apply calls
        // elsewhere.
        return tagPrefs.edit().putString("MyObject", json).commit();
    }

    // add counter view to existing linear layout
    public void AddCounter(View v) {
        LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflaterView = vi.inflate(R.layout.fragment_counter, null);
        // Raises counterId to the largest payload in the list so the new id is unique: payloads
        // 1.0 and 3.0 give 3.0, then 4.0 after the increment below.
        for (LabeledValue existing : counters) {
            Object payload = existing.getPayload();
            if (payload instanceof Double && (Double) payload > counterId) {
                counterId = (Double) payload;
            }
        }
        counterId++;
        // The id is kept as the view's tag so the handlers can read it from the clicked button's
        // parent.
        inflaterView.setTag(counterId);
        container.addView(inflaterView);

        // The entry's payload is the same Double as the view tag, which later lookups compare with
        // equals.
        LabeledValue labeledValueItem = new LabeledValue(0, (Double) inflaterView.getTag(), getString(R.string.counter_rename));
        counters.add(labeledValueItem);
        Gson gson = new Gson();
        String json = gson.toJson(counters);
        counterCount++;

        Editor prefsEditor = prefs.edit();
        // The count key is the tag's string, e.g. "4.0" for tag 4.0, matching the String.valueOf
        // lookups in the other handlers.
        prefsEditor.putString("" + inflaterView.getTag(), String.valueOf(0));
        prefsEditor.apply();

        tagPrefs = getSharedPreferences(TAG_PREFS_NAME, Context.MODE_PRIVATE);
        Editor tagPrefsEditor = tagPrefs.edit();
        tagPrefsEditor.putString("MyObject", json);
        tagPrefsEditor.apply();
    }

    // alert dialog box for rename text
    public void ChangeText(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.counter_rename_dialog_title));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok), new CounterRenameClickListener(this, input, v));

        alert.setNegativeButton(getString(R.string.cancel), new CounterCancelListener(this));

        alert.show();
    }

    // decrement counter value
    public void DcrCount(View v) {
        View current = (View) v.getParent();
        // The clicked button's parent is the counter view carrying the tag. A missing key gives
        // null, which parseInt rejects, so the handler logs and changes nothing.
        String savedValue = prefs.getString(String.valueOf(current.getTag()), null);
        int count = 0;
        try {
            count = Integer.parseInt(savedValue);
        } catch (NumberFormatException ex) {
            AppLogger.errorWithStackTrace(TAG, "Parsing error:(" + savedValue + ") is not an integer", ex);
            return;
        }

        // Counts stop at 0; a decrement at 0 has no effect.
        if (count > 0) {
            count--;
            TextView countTV = current.findViewById(R.id.counterView);
            countTV.setText(String.valueOf(count));
            countTV.setGravity(Gravity.CENTER);

            setCounterValue(current.getTag(), count);

            Editor prefsEditor = prefs.edit();
            prefsEditor.putString("" + current.getTag(), String.valueOf(count));
            prefsEditor.apply();
        }
    }

    // delete counter
    public void DeleteCounter(View v) {
        // Empties the layout inside every HorizontalScrollView beside the button, then wipes both
        // preference files and the in-memory list, so all counters are gone.
        ViewGroup parent = (ViewGroup) v.getParent();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);

            if (view instanceof HorizontalScrollView) {
                LinearLayout linearLayout = (LinearLayout) ((HorizontalScrollView) view).getChildAt(0);
                linearLayout.removeAllViews();
            }
        }
        prefs.edit().clear().apply();
        tagPrefs.edit().clear().apply();
        counters.clear();
    }

    // delete individual counter
    public void DeleteIndvCounter(View v) {
        View counterParent = (View) v.getParent();
        // The counter view is found by id under the button's parent and removed from that parent's
        // own parent.
        View counter = counterParent.findViewById(R.id.fragmentCounter);

        LinearLayout parent = (LinearLayout) counterParent.getParent();
        parent.removeView(counter);

        Gson gson = new Gson();
        // Rebuilds the list from the saved JSON without the entry whose payload equals this view's
        // tag; the counter's count stays in prefs.
        ArrayList<LabeledValue> countersTemp = gson.fromJson(tagPrefs.getString("MyObject", ""),
                new CounterFourthListToken(this).getType());
        counters = new ArrayList<>();

        for (int i = 0; i < countersTemp.size(); i++) {
            LabeledValue labeledValue = countersTemp.get(i);

            if (!labeledValue.getPayload().equals(counterParent.getTag())) {
                counters.add(labeledValue);
            }
        }
        String json = gson.toJson(counters);
        Editor tagPrefsEditor = tagPrefs.edit();
        tagPrefsEditor.putString("MyObject", json);
        tagPrefsEditor.apply();
    }

    // increment counter value
    public void IncrCount(View v) {
        View current = (View) v.getParent();
        TextView countTV = current.findViewById(R.id.counterView);

        String savedValue = prefs.getString(String.valueOf(current.getTag()), null);

        int count = 0;
        try {
            count = Integer.parseInt(savedValue);
        } catch (NumberFormatException ex) {
            AppLogger.errorWithStackTrace(TAG, "Parsing error:(" + savedValue + ") is not an integer", ex);
            return;
        }


        // A negative stored count restarts at 1; otherwise it goes up by one.
        if (count >= 0) {
            count++;
        } else {
            count = 1;
        }
        countTV.setText(String.valueOf(count));
        countTV.setGravity(Gravity.CENTER);

        // sets to tag
        setCounterValue(current.getTag(), count);

        Editor prefsEditor = prefs.edit();
        prefsEditor.putString("" + current.getTag(), String.valueOf(count));
        prefsEditor.apply();
    }

    // reset counter value
    public void ResetCount(View v) {
        View current = (View) v.getParent();
        TextView countTV = current.findViewById(R.id.counterView);

        int count = 0;

        countTV.setText(String.valueOf(count));

        // Zero is written to the JSON list as well as to prefs, so loadCounters shows it on the
        // next start.
        setCounterValue(current.getTag(), count);

        Editor prefsEditor = prefs.edit();
        prefsEditor.putString("" + current.getTag(), String.valueOf(count));
        prefsEditor.apply();
    }

    // rebuilds the counter views from the saved counter list
    public void loadCounters() {
        Gson gson = new Gson();
        // The null check covers a list that was never saved. Gson reads the untyped payload back
        // as a Double, so the restored tags match the ones AddCounter sets.
        ArrayList<LabeledValue> counterDefaultList = gson.fromJson(tagPrefs.getString("MyObject", ""),
                new CounterFirstListToken(this).getType());
        if (counterDefaultList != null) {
            for (int i = 0; i < counterDefaultList.size(); i++) {
                LabeledValue labeledValue = counterDefaultList.get(i);

                AppLogger.debug(TAG, "CounterData initialize " + labeledValue.getNumber());
                AppLogger.debug(TAG, "CounterData initialize " + labeledValue.getPayload());
                AppLogger.debug(TAG, "CounterData initialize " + labeledValue.getLabel());

                LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View inflaterView = vi.inflate(R.layout.fragment_counter, null);
                inflaterView.setTag(labeledValue.getPayload());

                TextView textview = inflaterView.findViewById(R.id.textView);
                textview.setText(labeledValue.getLabel());
                textview.setGravity(Gravity.CENTER);

                TextView counter_textview = inflaterView.findViewById(R.id.counterView);
                // The shown number comes from the JSON list, not from prefs, so it is right only
                // because every change also updates that list.
                counter_textview.setText(String.valueOf(labeledValue.getNumber()));
                counter_textview.setGravity(Gravity.CENTER);

                container.addView(inflaterView);
                // Entries are appended to counters, which AddCounter scans for the highest id.
                counters.add(labeledValue);
            }
        }
    }

    public void renameCounter(final String title, Object tag) {
        Gson gson = new Gson();
        ArrayList<LabeledValue> countersTemp = gson.fromJson(tagPrefs.getString("MyObject", ""),
                new CounterSecondListToken(this).getType());
        counters = new ArrayList<>();
        for (int i = 0; i < countersTemp.size(); i++) {
            LabeledValue labeledValue = countersTemp.get(i);
            // Only the entry matching the tag gets the new label; the whole list is then saved
            // again.
            if (labeledValue.getPayload().equals(tag)) {
                labeledValue.setLabel(title);
            }
            counters.add(labeledValue);
        }
        saveCounterJson(gson.toJson(counters));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.counter_activity);
        container = findViewById(R.id.counterContainer);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;

        // Both prefs must be open before loadCounters reads the saved list.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        tagPrefs = getSharedPreferences(TAG_PREFS_NAME, MODE_PRIVATE);
        loadCounters();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setCounterValue(Object tag, int value) {
        // A null tag or negative value leaves the saved list alone; otherwise the matching entry's
        // number is set and the list rewritten, keeping the JSON in step with prefs.
        if (tag == null || value < 0) {
            return;
        }
        Gson gson = new Gson();
        ArrayList<LabeledValue> countersTemp = gson.fromJson(tagPrefs.getString("MyObject", ""),
                new CounterThirdListToken(this).getType());
        counters = new ArrayList<>();

        for (int i = 0; i < countersTemp.size(); i++) {
            LabeledValue labeledValue = countersTemp.get(i);
            if (labeledValue.getPayload() != null &&
                    labeledValue.getPayload().equals(tag)) {
                labeledValue.setNumber(value);
            }
            counters.add(labeledValue);
        }
        saveCounterJson(gson.toJson(counters));
    }
}
