package org.raltalor.collect.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.database.dao.FormsDao;
import org.raltalor.collect.android.database.model.Form;
import org.raltalor.collect.android.listeners.DiskSyncListener;
import org.raltalor.collect.android.utilities.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Brings the forms table in line with the XForm files in FORMS_PATH: a new file gets a row, a
 * changed file (other md5) has its row rewritten, and a row whose file is gone is deleted. Files
 * that are not XForms (rules, processing templates, CSVs) are skipped.
 * <p>
 * Besides title, id, version and submission, a form declares its own settings as attributes of
 * its instance root, named as the columns they fill: clsaCategory, clsaFormType,
 * clsaProcessingFile, communication_strategy, clsaversion, region, show_in, show_out, rule_file
 * and items_csv_file. For example
 * {@code <data id="catch" version="2" clsaCategory="Catch" clsaProcessingFile="catch.txt"
 * clsaversion="2" communication_strategy="1">}.
 */
public class DiskSyncTask extends AsyncTask<Void, String, String> {

    private static final String TAG = "DiskSyncTask";

    private final Context context;
    private DiskSyncListener listener;

    public DiskSyncTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setDiskSyncListener(DiskSyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        FormsDao formsDao = FormsDao.getInstance(context);
        int added = 0;
        int updated = 0;
        int removed = 0;

        // Rows first: drop those whose file is gone, remember the others by path.
        Map<String, Form> formsByPath = new HashMap<>();
        List<Form> forms = formsDao.getAllForms();
        for (Form form : forms) {
            if (form.getFormFilePath() == null || !new File(form.getFormFilePath()).exists()) {
                removed += formsDao.delete(form.getId());
            } else {
                formsByPath.put(form.getFormFilePath(), form);
            }
        }

        File[] files = new File(Collect.FORMS_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile() || !file.getName().toLowerCase().endsWith(".xml")) {
                    continue;
                }
                Form existing = formsByPath.get(file.getAbsolutePath());
                if (existing != null && FileUtils.getMd5Hash(file).equals(existing.getMd5Hash())) {
                    continue;
                }
                Map<String, String> fields;
                try {
                    fields = parseForm(file);
                } catch (IOException | XmlPullParserException e) {
                    Log.e(TAG, "Not a form: " + file.getName(), e);
                    continue;
                }
                if (fields.get("jrFormId") == null) {
                    // Rule lists and other XML files have no instance id.
                    continue;
                }
                Form form = buildForm(file, fields);
                if (existing == null) {
                    formsDao.insert(form);
                    added++;
                } else {
                    formsDao.update(form, "_id = ?", new String[]{String.valueOf(existing.getId())});
                    updated++;
                }
            }
        }

        String result = "Forms added: " + added + ", updated: " + updated + ", removed: " + removed;
        Log.d(TAG, result);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.SyncComplete(result);
        }
    }

    private static Form buildForm(File file, Map<String, String> fields) {
        String title = fields.get("title") != null ? fields.get("title") : file.getName();
        return new Form.Builder()
                .setDisplayName(title)
                .setJrFormId(fields.get("jrFormId"))
                .setJrVersion(fields.get("version"))
                .setFormFilePath(file.getAbsolutePath())
                .setSubmissionUri(fields.get("action"))
                .setBase64RSAPublicKey(fields.get("base64RsaPublicKey"))
                .setClsaCategory(fields.get("clsaCategory"))
                .setClsaFormType(fields.get("clsaFormType"))
                .setProcessingFile(fields.get("clsaProcessingFile"))
                .setCommunicationStrategy(fields.get("communication_strategy"))
                .setClsaVersion(fields.get("clsaversion"))
                .setClsaRegion(fields.get("region"))
                .setClsaRegionShowIn(fields.get("show_in"))
                .setClsaRegionShowOut(fields.get("show_out"))
                .setRuleFile(fields.get("rule_file"))
                .setItemsCsvFile(fields.get("items_csv_file"))
                .build();
    }

    /**
     * Reads the title, the attributes of the instance root (jrFormId for its id) and those of the
     * submission element. A file with no instance gives no jrFormId.
     */
    private static Map<String, String> parseForm(File file) throws IOException, XmlPullParserException {
        Map<String, String> fields = new HashMap<>();
        InputStream in = new FileInputStream(file);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            boolean inFirstInstance = false;
            boolean rootRead = false;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("title") && fields.get("title") == null) {
                        fields.put("title", parser.nextText().trim());
                    } else if (name.equals("instance") && !rootRead) {
                        inFirstInstance = true;
                    } else if (inFirstInstance && !rootRead) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String key = parser.getAttributeName(i);
                            fields.put(key.equals("id") ? "jrFormId" : key, parser.getAttributeValue(i));
                        }
                        rootRead = true;
                    } else if (name.equals("submission")) {
                        fields.put("action", parser.getAttributeValue(null, "action"));
                        fields.put("base64RsaPublicKey", parser.getAttributeValue(null, "base64RsaPublicKey"));
                    }
                }
            }
        } finally {
            in.close();
        }
        return fields;
    }
}
