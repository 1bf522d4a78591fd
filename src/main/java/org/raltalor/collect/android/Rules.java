package org.raltalor.collect.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.belvaren.AppConstants;
import android.util.Log;

import net.grandcentrix.tray.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.raltalor.collect.android.logic.dynamic.Action;
import org.raltalor.collect.android.logic.dynamic.ConditionException;
import org.raltalor.collect.android.logic.dynamic.EvaluationResult;
import org.raltalor.collect.android.logic.dynamic.FormRules;
import org.raltalor.collect.android.logic.dynamic.RuleXmlParser;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the rule files named in the forms table (rule_file, relative to FORMS_PATH) and keeps
 * each parsed file until it changes on disk.
 */
public class Rules {

    private static final String TAG = "Rules";
    private static Rules instance;

    private final HashMap<String, FormRules> rulesByPath = new HashMap<>();
    private final HashMap<String, Long> loadedAt = new HashMap<>();

    public static synchronized Rules getInstance() {
        if (instance == null) {
            instance = new Rules();
        }
        return instance;
    }

    /**
     * Null when the form has no rule file ("none", empty or null) or the file is missing or
     * cannot be parsed.
     */
    public synchronized FormRules getRule(String ruleFile) {
        if (ruleFile == null || ruleFile.trim().isEmpty() || ruleFile.equals("none")) {
            return null;
        }
        File file = new File(ruleFile).isAbsolute() ? new File(ruleFile) : new File(Collect.FORMS_PATH, ruleFile);
        if (!file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        Long loaded = loadedAt.get(path);
        if (loaded == null || loaded != file.lastModified()) {
            try (FileInputStream in = new FileInputStream(file)) {
                FormRules rules = new RuleXmlParser().parse(in, Collect.getInstance().getContext());
                rules.setFilename(path);
                rulesByPath.put(path, rules);
                loadedAt.put(path, file.lastModified());
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                Log.e(TAG, "Cannot read rules " + path, e);
                return null;
            }
        }
        return rulesByPath.get(path);
    }

    /**
     * Runs the submission rules of the forms whose processing file is the given one, once their
     * submission went out. An acting "property" result saves (or, with method "delete", removes)
     * its property under the scoped key the property conditions read: "app.key",
     * "form.formId.key" or, during a trip, "trip.region.key".
     */
    public static void executeSubmissionRules(String processingFilePath, Context context) {
        if (processingFilePath == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(FormsProviderAPI.FormsColumns.CONTENT_URI, new String[]{"jrFormId", "rule_file"},
                "clsaProcessingFile = ?", new String[]{new File(processingFilePath).getName()}, null);
        if (c == null) {
            return;
        }
        AppPreferences prefs = new AppPreferences(context);
        try {
            while (c.moveToNext()) {
                String formId = c.getString(0);
                FormRules rules = getInstance().getRule(c.getString(1));
                if (rules == null) {
                    continue;
                }
                rules.setExternalAnswers(new HashMap<String, HashMap<String, String>>());
                List<EvaluationResult> results;
                try {
                    results = rules.evaluateSubmission(formId, null,
                            context.getSharedPreferences("shared_preferences", AppConstants.MULTI_PROCESS_MODE),
                            null, -1, cr, true);
                } catch (ConditionException e) {
                    Log.e(TAG, "Submission rules of " + formId, e);
                    continue;
                }
                for (EvaluationResult result : results) {
                    if (!result.shouldAct() || !Action.TYPE_PROPERTY.equals(result.getType())
                            || result.getPropertyKey() == null) {
                        continue;
                    }
                    String key = scopedKey(prefs, result, formId);
                    if (key == null) {
                        continue;
                    }
                    if (Action.METHOD_DELETE.equals(result.getPropertyMethod())) {
                        prefs.remove(key);
                    } else if (Action.METHOD_SAVE.equals(result.getPropertyMethod())) {
                        prefs.putString(key, result.getPropertyValue());
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Null for a trip property while no trip is started, and for the instance scope, which has no
     * instance after submission.
     */
    private static String scopedKey(AppPreferences prefs, EvaluationResult result, String formId) {
        String scope = result.getScope();
        if (Action.SCOPE_APP.equals(scope)) {
            return "app." + result.getPropertyKey();
        } else if (Action.SCOPE_FORM.equals(scope)) {
            return "form." + formId + "." + result.getPropertyKey();
        } else if (Action.SCOPE_TRIP.equals(scope)) {
            String region = result.getRegion();
            if ("TRIP_STARTED".equals(prefs.getString("SHARED_PREF_KEY_TRIP_PREFIX" + region, ""))) {
                return "trip." + region + "." + result.getPropertyKey();
            }
        }
        return null;
    }
}
