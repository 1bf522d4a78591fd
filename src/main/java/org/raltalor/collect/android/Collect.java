package org.raltalor.collect.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.javarosa.model.xform.XFormsModule;
import org.raltalor.collect.android.database.ActivityLogger;
import org.raltalor.collect.android.logic.FormController;

/**
 * The form engine's folders under the external storage, and the one form being filled in. The
 * paths are fixed when the class loads, so they do not need init.
 */
public class Collect {

    public static final String ODK_ROOT = Environment.getExternalStorageDirectory() + File.separator + "odk";
    public static final String FORMS_PATH = ODK_ROOT + File.separator + "forms";
    public static final String INSTANCES_PATH = ODK_ROOT + File.separator + "instances";
    public static final String CACHE_PATH = ODK_ROOT + File.separator + ".cache";
    public static final String METADATA_PATH = ODK_ROOT + File.separator + "metadata";
    public static final String TMPFILE_PATH = CACHE_PATH + File.separator + "tmp.jpg";

    private static Collect singleton;

    private final Context context;
    private final ActivityLogger activityLogger;
    private FormController formController;

    private Collect(Context context) {
        this.context = context;
        this.activityLogger = new ActivityLogger();
    }

    /**
     * Each call starts a new instance, so the form in progress is dropped. The context is the one
     * the rule conditions are evaluated with.
     */
    public static void init(Context context) {
        // javarosa needs its XForms parsers registered before a saved instance can be read back.
        new XFormsModule().registerModule();
        singleton = new Collect(context.getApplicationContext());
    }

    /**
     * Null until init has been called.
     */
    public static Collect getInstance() {
        return singleton;
    }

    /**
     * Creates the forms, instances, cache and metadata folders that do not exist yet. Before the
     * storage permission is granted this creates nothing; the splash screen calls it again once
     * it is.
     */
    public static void createODKDirs(Context context) {
        String[] dirs = {ODK_ROOT, FORMS_PATH, INSTANCES_PATH, CACHE_PATH, METADATA_PATH};
        for (String dirName : dirs) {
            new File(dirName).mkdirs();
        }
    }

    public Context getContext() {
        return context;
    }

    public ActivityLogger getActivityLogger() {
        return activityLogger;
    }

    public FormController getFormController() {
        return formController;
    }

    public void setFormController(FormController formController) {
        this.formController = formController;
    }
}
