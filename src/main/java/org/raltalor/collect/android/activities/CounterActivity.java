/*
 * Shows a list of tap counters whose values and titles survive restarts through two preference
 * files. One file maps each counter's tag, as a string, to its current count; the other holds a
 * single JSON list of CounterData with tag, value and title for every counter. The click handlers
 * take the pressed button, go to its parent layout to find the counter's tag, update the displayed
 * text, and then write both stores. onCreate opens the stores and rebuilds one inflated counter
 * view per saved entry, which also sets the next tag to hand out.
 */
package org.raltalor.collect.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.R;
import org.raltalor.collect.android.pojo.CounterData;

public class CounterActivity extends Activity {
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Static, so both stores are shared by every instance of this activity; onCreate must run
     * before any handler uses them.
     */
    static SharedPreferences sharedpreferences;
    static SharedPreferences sharedpreferencesTag;
    private static final String LOG_TAG = CounterActivity.class.getSimpleName();
    public static final String CounterTagPREFERENCES = "MyTagPrefs";

    LinearLayout container;
    private int initValue = 0;
    /**
     * Last tag handed out; new counters get count + 1. Being static, it lasts as long as the
     * process, and DeleteCounter does not reset it.
     */
    static Double count = 0.0;
    /**
     * Incremented once per AddCounter call; the delete handlers leave it unchanged.
     */
    static Integer viewCount = 0;
    /**
     * In-memory copy of the JSON list; most handlers replace it by re-reading the stored JSON, so
     * the stored list is the one that counts.
     */
    private ArrayList<CounterData> mViews = new ArrayList<CounterData>();

    /**
     * Replaces the whole stored list in one synchronous commit and returns whether the write
     * succeeded.
     */
    private boolean commitTagSharedPreferences(String gson) {
        SharedPreferences.Editor tagSharedPreferencesEditor = sharedpreferencesTag.edit();
        tagSharedPreferencesEditor.putString("MyObject", gson);
        return tagSharedPreferencesEditor.commit();
    }

    /**
     * Ignores a null tag or a negative value; otherwise re-reads the stored list, sets the value
     * on every entry whose tag equals viewTag, rebuilds mViews from the result and writes it back.
     */
    private void setValueInTagPreferences(Object viewTag, int viewValue) {
        if(viewTag == null || viewValue < 0 ){
            return;
         }
        final Gson gson = new Gson();
        //Converting JSON String to Java Object
        ArrayList<CounterData> counterDataList = gson.fromJson(sharedpreferencesTag.getString("MyObject", ""), new TypeToken<List<CounterData>>() {}.getType());
        mViews = new ArrayList<CounterData>();
        for (Integer j = 0; j< counterDataList.size(); j++){
            CounterData data = counterDataList.get(j);
            if(data.getViewTag()!=null && data.getViewTag().equals(viewTag)){
                data.setViewValue(viewValue);
            }
            mViews.add(data);//create list of all views after modifying
        }
        String json = gson.toJson(mViews);
        commitTagSharedPreferences(json);

    }

    /**
     * Inflates a new counter view, tags it, and records it in both stores with value 0 and the
     * default rename title.
     */
    public void AddCounter(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currentCounter = inflater.inflate(R.layout.fragment_counter, null);

        // The tag is a Double, so with count at 2.0 the new counter is tagged 3.0 and its count
        // key in MyPrefs is the string "3.0".
        count = count + 1;
        currentCounter.setTag(count);

        container.addView(currentCounter);
        Double viewTag = (Double) currentCounter.getTag();
        String title = getString(R.string.counter_rename);
        CounterData counterData = new CounterData(0,viewTag,title);
        mViews.add(counterData);//create list of all views after modifying
        //Converting Java object to JSON String
        Gson gson = new Gson();
        String json = gson.toJson(mViews);

        viewCount +=1;

        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The key is built the same way as String.valueOf(tag) in the other handlers, so later
        // lookups find this entry.
        editor.putString(currentCounter.getTag()+"", String.valueOf(initValue));
        editor.commit();

        SharedPreferences.Editor editorTag = sharedpreferencesTag.edit();
        editorTag.putString("MyObject", json);
        editorTag.commit();

    }

    /**
     * Reads the current count from MyPrefs instead of from the view and lowers it by one, never
     * below 0; at 0 nothing changes.
     */
    public void DcrCount(View v) {
        View layout = (View) v.getParent();
        String countString = sharedpreferences.getString(String.valueOf(layout.getTag()), null);
        int cnt = 0;
        try {
            // A missing entry returns null, and Integer.parseInt(null) also throws
            // NumberFormatException, so a counter with no stored count just logs and returns.
            cnt = Integer.parseInt(countString);
        }
        catch (NumberFormatException e)
        {
            Log.e(LOG_TAG, "Parsing error:(" + countString + ") is not an integer");
            return;
        }
        // Both stores are written only when the value actually changes, so a press at 0 writes
        // nothing.
        if(cnt>0) {
            --cnt;
            TextView text = (TextView) layout.findViewById(R.id.counterView);
            text.setText(String.valueOf(cnt));
            text.setGravity(Gravity.CENTER);

            //set value in tag preferences
            setValueInTagPreferences(layout.getTag(),cnt);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(layout.getTag()+"", String.valueOf(cnt));
            editor.commit();
        }
    }

    /**
     * Clears every counter at once: finds the first HorizontalScrollView beside the button,
     * empties the layout it wraps, and wipes the in-memory list and both preference files.
     */
    public void DeleteCounter(View button) {
        ViewGroup layout = (ViewGroup) button.getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View o = layout.getChildAt(i);

            if (o instanceof HorizontalScrollView) {
                HorizontalScrollView horizontalScrollView = ((HorizontalScrollView) o);
                LinearLayout childLayout = (LinearLayout) horizontalScrollView.getChildAt(0);
                childLayout.removeAllViews();
                mViews.clear();
                // Clears every key in both files, not just the counters currently shown.
                sharedpreferences.edit().clear().commit();
                sharedpreferencesTag.edit().clear().commit();
                break;
            }
        }
    }

    /**
     * Removes the counter view found under the button's parent and drops its entry from the stored
     * JSON list, matching on the parent's tag.
     */
    public void DeleteIndvCounter(View button) {
        View linearLayout = (View) button.getParent();
        View fragment = linearLayout.findViewById(R.id.fragmentCounter);
        ((LinearLayout) linearLayout.getParent()).removeView(fragment);

        final Gson gson = new Gson();
        //Converting JSON String to Java Object
        ArrayList<CounterData> counterDataList = gson.fromJson(sharedpreferencesTag.getString("MyObject", ""), new TypeToken<List<CounterData>>() {}.getType());
        mViews = new ArrayList<CounterData>();
        for (Integer j = 0; j< counterDataList.size(); j++){
            CounterData data = counterDataList.get(j);
            // Keeps every entry whose tag differs, so if several entries share that tag they are
            // all removed.
            if(!data.viewTag.equals(linearLayout.getTag())) {
                mViews.add(data);
            }
        }

        String json = gson.toJson(mViews);

        SharedPreferences.Editor editorTag = sharedpreferencesTag.edit();
        editorTag.putString("MyObject", json);
        editorTag.commit();

    }


    /**
     * Reads the stored count and raises it by one; a stored negative value is treated as a
     * restart, so "-2" becomes 1 while "4" becomes 5.
     */
    public void IncrCount(View v) {
        View layout = (View) v.getParent();

        TextView text = (TextView) layout.findViewById(R.id.counterView);

        String countString = sharedpreferences.getString(String.valueOf(layout.getTag()), null);

        int cnt = 0;
        try {
            cnt = Integer.parseInt(countString);
        }
        catch (NumberFormatException e)
        {
            Log.e(LOG_TAG, "Parsing error:(" + countString + ") is not an integer");
            return;
        }
        // Both stores get the new value; the display is updated first, before anything is written.
        if(cnt>=0) {
            ++cnt;
        } else {
            cnt = 1;
        }
        text.setText(String.valueOf(cnt));
        text.setGravity(Gravity.CENTER);
        //set value in tag preferences
        setValueInTagPreferences(layout.getTag(),cnt);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(layout.getTag()+"", String.valueOf(cnt));
        editor.commit();
    }

    /**
     * Sets the display and both stores to 0 no matter what the stored value was, without reading
     * it first.
     */
    public void ResetCount(View v) {
        View layout = (View) v.getParent();
        TextView text = (TextView) layout.findViewById(R.id.counterView);
        text.setText(String.valueOf(0));
        setValueInTagPreferences(layout.getTag(),0);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(layout.getTag()+"", String.valueOf(0));
        editor.commit();
    }

    /**
     * Opens a text dialog; OK saves the entered title for the pressed counter and shows it, and
     * Cancel closes the dialog without saving.
     */
    public void ChangeText(View currentview) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.counter_rename_dialog_title));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_text = input.getText().toString();
                // The parent is looked up only when OK is pressed, using the view passed to
                // ChangeText, so the title goes to the counter whose rename button was tapped.
                View linearLayout = (View) currentview.getParent();
                setName(m_text,linearLayout.getTag());
                TextView textView = (TextView) linearLayout.findViewById(R.id.textView);
                textView.setText(m_text);
                textView.setGravity(Gravity.CENTER);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Re-reads the stored list, sets the title on each entry whose tag equals the given tag,
     * rebuilds mViews and writes the list back.
     */
    public void setName(String textView, Object tag){
        final Gson gson = new Gson();
        //Converting JSON String to Java Object
        ArrayList<CounterData> counterDataList = gson.fromJson(sharedpreferencesTag.getString("MyObject", ""), new TypeToken<List<CounterData>>() {}.getType());
        mViews = new ArrayList<CounterData>();
        for (Integer j = 0; j< counterDataList.size(); j++){
            CounterData data = counterDataList.get(j);
            if(data.viewTag.equals(tag)){
                data.setCounterTitle(textView);
            }
            mViews.add(data);//create list of all views after modifying
        }
        String json = gson.toJson(mViews);
        commitTagSharedPreferences(json);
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
        // Anchors the activity's window to the bottom of the screen.
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        sharedpreferencesTag = getSharedPreferences(CounterTagPREFERENCES, Context.MODE_PRIVATE);
        initializeViews();
    }
    /**
     * Rebuilds the screen from the stored JSON list, inflating one counter view per entry and
     * restoring its tag, title and value.
     */
    public void initializeViews() {
        //converting JSON String to Java Object
        final Gson gson = new Gson();
        ArrayList<CounterData> listViews = gson.fromJson(sharedpreferencesTag.getString("MyObject", ""), new TypeToken<List<CounterData>>() {}.getType());
        // With nothing stored the list is null and no views are added.
        if (listViews != null) {
            for(int i=0 ; i<listViews.size() ;i++) {
                CounterData model = listViews.get(i);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View currentCounter = inflater.inflate(R.layout.fragment_counter, null);
                currentCounter.setTag(model.viewTag);
                // Raises count to the largest stored tag, so with saved tags 1.0 and 3.0 the next
                // AddCounter hands out 4.0 and does not reuse a tag.
                if (model.viewTag instanceof Double && (Double) model.viewTag > count) {
                    count = (Double) model.viewTag;
                }

                TextView text = (TextView) currentCounter.findViewById(R.id.textView);
                text.setText(model.counterTitle);
                text.setGravity(Gravity.CENTER);

                TextView counterView = (TextView) currentCounter.findViewById(R.id.counterView);
                counterView.setText(""+ model.viewValue);
                counterView.setGravity(Gravity.CENTER);

                container.addView(currentCounter);
                // Appends to mViews rather than replacing it, so the in-memory list matches the
                // rebuilt views.
                mViews.add(model);//add model in list
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
}
