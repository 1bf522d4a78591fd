/*
 * Reads and writes the form configuration held as Properties. formconfig.properties and
 * tcpipconfig.properties are loaded through ConfigPropertyReader, and a bundled copy comes from
 * the app assets. Form lists use numbered keys (categoryN, titleN), visibility keys hold "visible"
 * or "hidden", and the Project key names the project. Nothing is cached: each getter reloads the
 * file, and each writer rewrites the whole table as UTF-8 under Collect.FORMS_PATH, so keys it did
 * not touch are kept.
 */
package com.belvaren.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.Collect;

import com.belvaren.AppConstants;
import com.belvaren.ConfigPropertyReader;
import com.belvaren.contact.model.PropertySection;
import com.belvaren.settings.FormSetting;
import com.belvaren.log.AppLogger;

public class FormConfig {
    private static final String TAG = "FormConfig";
    private static final String PROJECT_KEY = "Project";

    /**
     * Max number of unique categories.
     */
    public static final int MAX_CATEGORIES = 100;

    private FormConfig() {
        // Static class
    }

    public static boolean isTemplateHidden() {
        // The file is reloaded on every call.
        return isTemplateHiddenIn(loadFormConfig());
    }

    public static TreeMap<String, Boolean> getVisibilitySettings() {
        final TreeMap<String, Boolean> visibilitySettings = new TreeMap<>();

        for (final FormSetting formSetting : FormSetting.values()) {
            // The TreeMap sorts entries by setting key. Each value comes from
            // FormSetting.isEnabled, not from the table.
            visibilitySettings.put(formSetting.getKey(), formSetting.isEnabled());
        }

        return visibilitySettings;
    }

    public static ArrayList<String> getCategories(@NonNull final Properties properties) {
        final ArrayList<String> categories = new ArrayList<>();

        int counter = 1;
        // This reads category1 through category99, because the loop stops before MAX_CATEGORIES.
        // Gaps are skipped, so category1=A and category3=B give [A, B].
        while (counter < MAX_CATEGORIES) {
            final String nextCategory = properties.getProperty("category" + counter);
            if (nextCategory != null) {
                categories.add(nextCategory);
            }
            counter++;
        }

        categories.trimToSize();

        return categories;
    }

    public static ArrayList<String> getTitles(@NonNull final Properties properties) {
        final ArrayList<String> titles = new ArrayList<>();

        final Enumeration<?> propertyNames = properties.propertyNames();
        String propertyName;
        while (propertyNames.hasMoreElements()) {
            propertyName = (String) propertyNames.nextElement();
            // This matches any name containing "title", such as "title2" or "subtitle". Values
            // come in the table's enumeration order, not in number order.
            if (propertyName.contains("title")) {
                titles.add(properties.getProperty(propertyName));
            }
        }
        titles.trimToSize();

        return titles;
    }

    public static List<PropertySection> getCategoryList(@NonNull final Properties allFormsProperties) {
        final List<PropertySection> sections = new ArrayList<>();

        int order = 0;
        int iterator = 1;
        String line;
        while (iterator < FormConfig.MAX_CATEGORIES) {
            line = allFormsProperties.getProperty("category" + iterator);
            if (line != null && PropertySection.isValid(line)) {
                // The order value returned by collectTitles is passed into the next call, so
                // numbering continues across categories instead of restarting at 0.
                order = PropertySection.collectTitles(line, order, allFormsProperties, sections);
            }
            iterator++;
        }

        return sections;
    }

    public static boolean isDeleteHidden(@NonNull final Properties config) {
        // A missing key counts as visible. The match ignores case, so "HIDDEN" also hides.
        final String deleteVisible = config.getProperty("Delete", "visible");
        return deleteVisible.equalsIgnoreCase("hidden");
    }

    public static boolean isDraftHidden(@NonNull final Properties config) {
        final String draftVisible = config.getProperty("Draft", "visible");
        return draftVisible.equalsIgnoreCase("hidden");
    }

    public static boolean isAfscProject() {
        // Check what project is being used
        final String project = getProject();

        // If Project is missing, getProject returns "", so this gives false.
        return project.equalsIgnoreCase("AFSC");
    }

    public static boolean setProject(String project) {
        try {
            // The current file is loaded first so other keys are kept. The method returns false
            // only when storing throws.
            return setPropertyAndStore(loadFormConfig(), "formconfig.properties", PROJECT_KEY, project);
        } catch (IOException e) {
            AppLogger.error(TAG, " unable to update Project property in formconfig.properties");
        }
        return false;
    }

    public static boolean isTemplateHiddenIn(@NonNull final Properties config) {
        final String deleteVisible = config.getProperty("Template", "visible");
        return deleteVisible.equalsIgnoreCase("hidden");
    }

    public static void saveCategoriesAndTitles(@NonNull final ArrayList<String> categories,@NonNull final ArrayList<String> titles) throws IOException {
        final Properties config = loadFormConfig();
        writeCategoriesAndTitles(config, "formconfig.properties", categories, titles);
    }

    public static ArrayList<String> getTitlesFromAssets(final Context context) {
        final ArrayList<String> deviceSpecificTitles = new ArrayList<>();

        final Properties properties = loadFromAssets(context);
        if (properties != null) {
            return getTitles(properties);
        }

        return deviceSpecificTitles;
    }

    public static String getProject() {
        return loadFormConfig().getProperty(PROJECT_KEY, "");
    }

    public static Properties loadTcpipConfig() {
        final ConfigPropertyReader reader = new ConfigPropertyReader();
        return reader.loadPropertiesFromForms("tcpipconfig.properties");
    }

    public static void writeCategoriesAndTitles(@NonNull final Properties properties, @NonNull final String formConfigName, @NonNull final ArrayList<String> categories,@NonNull final ArrayList<String> titles) throws IOException {
        // Remove categories
        int counter = 0;
        // Removes every numbered category up to MAX_CATEGORIES before adding, including ones after
        // a gap in the numbering.
        while (counter < MAX_CATEGORIES) {
            // The counter is raised before each remove, so category1 through category100 are
            // removed.
            counter++;
            properties.remove("category" + counter);
        }

        // Add new categories
        counter = 0;
        while (counter < categories.size()) {
            counter++;
            // List index counter-1 becomes key number counter, so [A, B] is written as category1=A
            // and category2=B.
            properties.setProperty("category" + counter, categories.get(counter - 1));
        }

        // Remove titles
        // Removes every titleN key, whatever its number.
        for (final String name : properties.stringPropertyNames()) {
            // The whole name must match, so "title12" is removed but "title" and "subtitle1" are
            // kept.
            if (name.matches("title\\d+")) {
                properties.remove(name);
            }
        }

        // Add new titles
        counter = 0;
        while (counter < titles.size()) {
            counter++;
            // Titles are numbered from 1 in list order, the same way as categories.
            properties.setProperty("title" + counter, titles.get(counter - 1));
        }

        // Save changes
        storeProperties(properties, formConfigName);
    }

    /**
     * Saves the categories and titles of the bundled asset config as the current ones.
     */
    public static void enableDemoMode(final @NonNull Context context) {
        final Properties properties = loadFromAssets(context);
        // If the asset cannot be opened, nothing is written.
        if (properties == null) {
            return;
        }

        try {
            // Only category and title keys are replaced; the current file's other keys stay as
            // they are.
            FormConfig.saveCategoriesAndTitles(
                    FormConfig.getCategories(properties), FormConfig.getTitles(properties));
        } catch (final IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Problem turning demo mode on. Can not enable all forms.", e);
        }
    }

    public static Properties loadFormConfig() {
        final ConfigPropertyReader reader = new ConfigPropertyReader();
        return reader.loadPropertiesFromForms("formconfig.properties");
    }

    public static void saveFormProperties(@NonNull final Map<String, String> updates) throws IOException {
        final Properties properties = loadFormConfig();
        putAllAndStore(properties, "formconfig.properties", updates);
    }

    public static void putAllAndStore(@NonNull final Properties properties, @NonNull final String formConfigName, @NonNull final Map<String, String> updates) throws IOException {
        for (final java.util.Map.Entry<String, String> updatedProperty : updates.entrySet()) {
            // Existing keys are overwritten and keys missing from updates are kept; the whole
            // table is then written once.
            properties.setProperty(updatedProperty.getKey(), updatedProperty.getValue());
        }

        storeProperties(properties, formConfigName);
    }

    public static boolean setPropertyAndStore(@NonNull final Properties properties, @NonNull final String formConfigName, @NonNull final String key, @NonNull final String value) throws IOException {
        properties.setProperty(key, value);
        storeProperties(properties, formConfigName);
        // The only outcomes are true or an IOException.
        return true;
    }

    public static void setAllVisibility(@NonNull final Properties properties, @NonNull final String formConfigName, final boolean visible) throws IOException {
        final String visibility;
        if (visible) {
            visibility = "visible";
        } else {
            visibility = "hidden";
        }

        for (final FormSetting formSetting : FormSetting.values()) {
            String key = formSetting.getKey();
            // Every FormSetting key gets the same value, whatever it held before.
            properties.setProperty(key, visibility);
        }

        storeProperties(properties, formConfigName);
    }

    public static void storeProperties(@NonNull final Properties properties, @NonNull final String formConfigName) throws IOException {
        // This overwrites FORMS_PATH/formConfigName, and opening it throws an IOException if the
        // file cannot be created.
        final FileOutputStream out = new FileOutputStream(Collect.FORMS_PATH + File.separator + formConfigName);
        try {
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, "UTF-8");

            properties.store(outputStreamWriter, "");
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    @Nullable
    public static Properties loadFromAssets(final Context context) {
        InputStream is = null;
        InputStreamReader isr = null;
        Properties properties = null;

        try {
            is = context.getAssets().open(AppConstants.FORM_CONFIG_PROPERTIES_PATH);
            isr = new InputStreamReader(is, "UTF-8");

            properties = new Properties();
            // If the open fails, properties stays null and null is returned. If loading fails
            // after this point, the partly filled table is returned instead.
            properties.load(isr);
        } catch (final IOException e) {
            AppLogger.errorWithStackTrace(TAG, "Unable to load asset formconfig.", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        return properties;
    }
}
