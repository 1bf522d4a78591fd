package com.belvaren.forms;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.db.contract.FormContract;
import com.belvaren.prefs.MultiProcessPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.util.KeyStoreAesHelper;

import net.grandcentrix.tray.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.raltalor.collect.android.utilities.CuracaoFormsUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds text or binary output from a template file and an XML answer file. Parsed settings,
 * repeat-group counters, outputValues and outputString are instance fields that processing calls
 * read and append to, so an instance serves one sequence of calls at a time.
 */
public class FormProcessor {

    private static final String LOG_TAG        = FormProcessor.class.getSimpleName();
    /**
     * Filled in template order by the repeat paths of processTemplateFields and
     * processInstanceFile. In processInstanceFile, listString holds one label per value, kept in
     * step with this list.
     */
    ArrayList<String> outputValues = new ArrayList<>();

    public static final String STUFFING_TAG = "stuffing";
    public static final String FORM_ID_FIELD = "formID";
    /**
     * A field type ending in this suffix, e.g. "text_noReplace", creates a field of type "text"
     * with its enabled flag off. That flag is later passed to setFieldValueWithReplacements.
     */
    private static final String NO_REPLACE_SUFFIX = "_noReplace";


    // Database
    private static final String QUESTIONS_TABLE              = "QUESTIONS_TABLE";
    private static final String ID_COLUMN                    = "_id";
    private static final String FORM_ID_COLUMN               = "FORM_ID";
    private static final String QUESTION_COLUMN              = "QUESTION";
    private static final String VALUE_COLUMN                 = "VALUE";
    /**
     * Key under which readFormValues and readRepeatGroups store the root element's id attribute.
     * saveQuestions and loadSavedAnswers need it to find a form's stored rows.
     */
    private static final String FORM_ID_PROCESSOR_KEY        = "QFORMID_FOR_FORM_PROCESSOR";


    // Coordinates
    private double latitude;
    private double longitude;
    private double binaryLatitude;
    private double binaryLongitude;

    // Dates
    private Date fixDate;

    // Template
    private HashMap<String, FormField> fieldMap;
    private FormProcessorTemplate      mainTemplate;
    private FormProcessorTemplate         archiveTemplate;
    private FormProcessorTemplate      submissionEmail;
    private FormProcessorTemplate      subjectTemplate;
    private ArrayList<String> internetFields;
    private ArrayList<String>          internetValues;
    private ArrayList<String>          repeatedFields;
    private String formName;
    private String                     replaceValue;

    // Encryption
    private String encryption;

    // Reserved tags
    private static final String TLAT_TAG       = "tlat";
    private static final String TLON_TAG       = "tlon";
    private static final String TDATE_TAG      = "tdate";
    private static final String LAT_TAG        = "lat";
    private static final String LON_TAG        = "lon";
    private static final String DATE_TAG       = "date";
    private static final String TID_TAG        = "tid";
    private static final String SEQ_TAG        = "_seq";
    private static final String CAN_TAG        = "Lib_CAN";
    private static final String SDATE_TAG      = "sdate";
    private static final String BTLAT_TAG      = "btlat";
    private static final String BTLON_TAG      = "btlon";
    private static final String BTID_TAG       = "btid";
    private static final String BLAT_TAG       = "blat";
    private static final String BLON_TAG       = "blon";
    private static final String BTDATE_TAG     = "btdate";
    private static final String BDATE_TAG      = "bdate";
    private static final String FIXED_TAG      = "fixed";

    /**
     * Static, and refilled by every constructor. toPaddedBinary inserts at most 64 zeros per pass,
     * so wider fields take several passes.
     */
    private static char[]   PAD_CHARS;

    // Flags
    private int     tidValue;
    private Date currentDate;
    private boolean dateFromGps;
    private boolean binaryLocationNeeded;
    private boolean dateNeeded;
    private boolean tidNeeded;
    private int     binaryMode;
    private long             gpsTime;
    private       File            currentFile;
    // Shared Preferences
    private       MultiProcessPreferences preferences;
    private FormProcessorTemplate freeformNameTemplate;
    private ArrayList<String>  requiredFields;
    private ArrayList<FormUpdateRule> updateRules;
    private HashSet<String>           updateKeys;
    private boolean              hasUpdates;
    private TemplateDbHelper     dbHelper;
    private String version;
    private Context                    context;

    String repeatCount;
    /**
     * Reserved tags for text templates:
     *      tlat, lat: latitude, tlon, lon: longitude (5 decimals)
     *      tid: trip id
     *      _seq: sequence number, incremented on each use and reset every year
     *      Lib_CAN: code built from the processed string stored for the form
     *      date, tdate: date of the location fix, sdate: current UTC date,
     *      all followed by an optional date pattern (default yyyy/MM/dd HH:mm:ss)
     *
     * Reserved tags for binary templates (arguments separated by commas):
     *      btlat bit_count[,multiplier]: (latitude + 90) * multiplier
     *      btlon bit_count[,multiplier]: east longitude * multiplier
     *      blat bit_count[,multiplier]: same as btlat with the location given by setLocation
     *      blon bit_count[,multiplier]: same as btlon with the location given by setLocation
     *      btid: trip id on 20 bits
     *      btdate year_offset,year_bits,month_bits,day_bits,hour_bits,minute_bits,second_bits:
     *          date of the location fix, a zone with 0 bits is left out
     *      bdate: same as btdate with the current date
     *      fixed bit_count,value: constant value
     *      stuffing
     *
     * Values are padded with leading zeroes to the bit count.
     *
     * For fields which need to be "stuffed" with 0s to fit a multiple of a byte,
     * add: <stuffing>
     * in the template. These tags are replaced by the needed 0s.
     */

    public FormProcessor(Context context, File template) throws FormProcessingException {
        // Throws for a null or missing template file. The template is parsed before the
        // constructor returns, so every instance has a main template whose placeholders have been
        // checked. Only the application context is kept.
        AppLogger.debug(LOG_TAG, "FormProcessor");
        this.context = context.getApplicationContext();

        preferences = MultiProcessPreferences.getInstance(context);

        if (template == null) {
            throw new FormProcessingException("Null file creating FormProcessor");
        } else if (!template.exists()) {
            throw new FormProcessingException("File not found creating FormProcessor: " + template.getAbsolutePath());
        }

        fieldMap = new HashMap<>();
        repeatedFields = new ArrayList<>();
        // parseTemplateFile appends to these lists, so they must exist before it runs.
        currentRepeatFields = new ArrayList<>();
        repeatGroupNames = new ArrayList<>();
        updateRules = new ArrayList<>();
        updateKeys = new HashSet<>();
        dbHelper = new TemplateDbHelper(this.context);
        overLimit = false;

        PAD_CHARS = new char[64];
        Arrays.fill(PAD_CHARS, '0');
        parseTemplateFile(template);
    }

    /*
     * This code parses the template file and retrieves the list
     * of fields
     */

    private void parseTemplateFile(File template) throws FormProcessingException {
        AppLogger.debug(LOG_TAG,"In parse");
        try {
            // readLine drops line endings, so the text is rebuilt with "\n" whatever the file
            // used.
            BufferedReader br = new BufferedReader(new FileReader(template));
            StringBuilder  sb = new StringBuilder();
            String         line;

            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();

            /*
             *   Retrieve list of fields, formatted as:
             *   <field_name type=field_type>definition</field_name>
             *   or <field_name>value</field_name> for the processor settings
             */
            String         patternBasic   = "<(\\w+)\\s*(type=(\\w+))?\\s*>(.*?)</\\1>";
            Pattern        pattern  = Pattern.compile(patternBasic,Pattern.DOTALL);
            Matcher  m = pattern.matcher(sb.toString());

            boolean replacementsExist = false;
            while (m.find()) {
                // Tags are handled in file order and matched case-insensitively, except
                // "encryption", which must be lower case. "binary" and "template_archive"
                // therefore have to come before the field definitions that receive binaryMode and
                // archiveTemplate.
                String name = m.group(1).trim();
                if(name.toLowerCase().equals("template")) {
                    mainTemplate = new FormProcessorTemplate(this.context, m.group(4));
                } else if(name.toLowerCase().equals("template_archive")){
                    archiveTemplate = new FormProcessorTemplate(this.context, m.group(4));
                } else if(name.toLowerCase().equals("binary")){
                    // Modes: 0 = text, 1 = binary debug, 2 = binary
                    if(m.group(4).equals("true")) {
                        binaryMode = 2;
                    } else if(m.group(4).equals("debug")) {
                        binaryMode = 1;
                    } else if(m.group(4).equals("false")) {
                        binaryMode = 0;
                    }

                    // A value other than "true", "debug" or "false" leaves binaryMode as it was: 0
                    // unless an earlier binary tag set it.
                    AppLogger.debug("com.belvaren", "Binary is " + m.group(4));
                } else if(name.toLowerCase().equals("version")) {
                    version = m.group(4);
                    AppLogger.debug("com.belvaren", "Version is " + version);
                }
                else if(name.toLowerCase().equals("submission_email")){
                    submissionEmail = new FormProcessorTemplate(this.context, m.group(4));
                }
                else if(name.toLowerCase().equals("subject")){
                    subjectTemplate = new FormProcessorTemplate(this.context, m.group(4));
                }
                else if(name.toLowerCase().startsWith("update")) {
                    // Rules with no target field are dropped. hasUpdates becomes true only when at
                    // least one rule is kept.
                    FormUpdateRule rule = new FormUpdateRule(name, m.group(4));
                    if (rule.getTargetField() != null) {
                        updateRules.add(rule);
                        updateKeys.add(rule.getTargetField());
                        hasUpdates = true;
                    }
                } else if (name.toLowerCase().equals("template_internet")){
                    internetFields = new ArrayList<>();
                    // Collects the text between each '<' and the next '>': "<a> x <b>" gives ["a",
                    // "b"]. A later '<' restarts the name, and a '>' with no open '<' is ignored.
                    int tagIndex = 0;
                    int fieldOpen = -1;
                    String  content = m.group(4);
                    char[] values= content.toCharArray();
                    for(char c : values) {
                        if(c == '<'){
                            fieldOpen = tagIndex;
                        }
                        if(c == '>'){
                            if(fieldOpen != -1) {
                                internetFields.add(content.substring(fieldOpen + 1, tagIndex));
                            }
                            fieldOpen = -1;
                        }
                        tagIndex++;
                    }

                    for(String field : internetFields) {
                        AppLogger.debug(LOG_TAG, "template : " + field);
                        String type = m.group(3);
                        if (type != null) {
                            FormField fieldObject = FormField.create(m.group(3).replace(NO_REPLACE_SUFFIX, ""),
                                    m.group(4), binaryMode, archiveTemplate);
                            if (fieldObject != null) {
                                fieldObject.setEnabled(!type.contains(NO_REPLACE_SUFFIX));
                            }
                            fieldMap.put(name, fieldObject);
                        }
                    }

                } else if (name.toLowerCase().equals("replace")) {
                    // Only the last "replace" tag counts. It is applied after the whole file is
                    // read, so its position in the file does not matter.
                    replaceValue = m.group(4);
                    replacementsExist = true;
                } else if (name.toLowerCase().equals("ff_name")) {
                    freeformNameTemplate = new FormProcessorTemplate(this.context, m.group(4));
                } else if (name.toLowerCase().equals("required")) {
                    requiredFields = new FormProcessorTemplate(this.context, m.group(4)).getPlaceholderNames();
                } else if (name.equals("encryption")) {
                    encryption = m.group(4);
                } else {
                    // Any other tag defines a field under its tag name and needs a type attribute.
                    // A later definition with the same name replaces the earlier one. A null from
                    // FormField.create is stored as is and skipped at render time.
                    String type = m.group(3);
                    FormField fieldObject = FormField.create(m.group(3).replace(NO_REPLACE_SUFFIX, ""),
                            m.group(4), binaryMode, archiveTemplate);
                    if (fieldObject != null) {
                        fieldObject.setEnabled(!type.contains(NO_REPLACE_SUFFIX));
                    }
                    fieldMap.put(name, fieldObject);
                }

            }
            if(mainTemplate == null) {
                throw new FormProcessingException("No template in processing file: " + template.getAbsolutePath(),
                        (submissionEmail != null ? submissionEmail.toString() : ""));
            }

            if(replacementsExist) {
                mainTemplate.parseReplacements(replaceValue);
            }

            // Check if all template fields are available
            ArrayList<String> fieldNames = mainTemplate.getPlaceholderNames();
            AppLogger.debug(LOG_TAG, "mBinary is " + binaryMode);

            // Placeholders are walked in order. "/Repeat" is handled before the membership test
            // and "Repeat" after it, so neither marker is recorded as a repeated field. Example:
            // "Repeat 8,Catch", "Species", "/Repeat" gives repeatGroupNames ["Catch"],
            // repeatGroupFields {Catch: [Species]} and repeatedFields [Species]. Any placeholder
            // starting with "Repeat" is taken as a marker, and the group name after the comma is
            // used untrimmed.
            for(String tag : fieldNames){
                if (tag == null) continue;
                if (tag.startsWith("/Repeat")) {
                    inRepeatBlock = false;
                    repeatGroupFields.put(currentRepeatName,currentRepeatFields);
                    AppLogger.debug(LOG_TAG, " :mRepeatedGroupFields1:"+ currentRepeatName+"::" + repeatGroupFields.get(currentRepeatName).toString());
                    currentRepeatFields = new ArrayList<>();
                    AppLogger.debug(LOG_TAG, " :mRepeatedGroupFields2:"+currentRepeatName+"::" + repeatGroupFields.get(currentRepeatName).toString());
                }
                if (inRepeatBlock) {
                    repeatedFields.add(tag);
                    currentRepeatFields.add(tag);
                    AppLogger.debug(LOG_TAG, "repeated field is :: repeatname " + currentRepeatName + "::" + tag);
                }
                if (tag.startsWith("Repeat")) {
                    inRepeatBlock = true;
                    String[] parts = tag.trim().split(",");
                    currentRepeatName = parts[1];
                    AppLogger.debug(LOG_TAG, "Adding Repeat Group:: " + parts[1]);
                    repeatGroupNames.add(parts[1]);
                }

                // Calling isSpecialTag or isBinaryTag with parsing true is what sets dateNeeded,
                // tidNeeded and binaryLocationNeeded, so these flags reflect the main template
                // only. A placeholder that is not a reserved tag, a defined field or a repeat
                // marker rejects the whole template.
                if(binaryMode == 0) {
                    if(!isSpecialTag(tag, true) && !fieldMap.containsKey(tag) && !tag.startsWith("Repeat") && !tag.startsWith("/Repeat")){
                        throw new FormProcessingException("Field not defined: " + tag,
                                (submissionEmail != null? submissionEmail.toString(): mainTemplate.toString()));
                    }
                } else if (binaryMode == 2 || binaryMode == 1) {
                    if(!isBinaryTag(tag, true) && !fieldMap.containsKey(tag) && !tag.startsWith("Repeat") && !tag.startsWith("/Repeat")){
                        throw new FormProcessingException("Binary Field not defined: " + tag,
                                (submissionEmail != null? submissionEmail.toString(): mainTemplate.toString()));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new FormProcessingException(e);
        } catch (IOException e) {
            throw new FormProcessingException(e);
        }
    }

    /*
     * Function to read repeat group answers from the document and organize them in a data structure
     *
     */

    //variables for repeat groups

    int repeatNodeCount = 0;
    /**
     * Counters used by collectRepeatAnswers. They are fields, so their values carry over from one
     * answer walk into the next.
     */
    int repeatIndex = 0;
    int repeatGroupCount = 0;

    String  currentRepeatGroup = "";
    Map<String,String> fieldValues ;
    private ArrayList<String> currentRepeatFields;
    String currentRepeatNode = "";
    String previousRepeatNode = "";
    boolean inRepeatGroup = false;
    String lastValue = "";
    boolean pendingRepeat = false;

    // Set when a value does not fit in its bit count
    private boolean overLimit = false;
    String outputString = "";
    HashMap<String, Integer> repeatGroupCounts = new HashMap<>();
    private ArrayList<String> repeatGroupNames;
    HashMap<String,ArrayList<String>> repeatGroupFields = new HashMap<>();

    boolean inRepeatBlock = false;
    String currentRepeatName = "";
    boolean unusedFlag = false;

    /**
     * Returns one map per group occurrence, keyed by group name plus a 1-based index (e.g.
     * "Catch2"), each holding that occurrence's answers by field name. Also fills
     * repeatGroupCounts as a side effect. A missing or unparsable answer file yields no answers.
     */
    private HashMap<String, Map<String, String>> readRepeatGroups(File answers) throws FormProcessingException {

        HashMap<String, Map<String,String>> repeatGroups = new HashMap<>();
        HashMap<String,String> basicMap                   = new HashMap<>();
        // Open answer file
        if (answers.exists()) {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            try {
                // With this feature, documents that declare a DOCTYPE are rejected. Parsers
                // without the feature carry on without it.
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            try {
                Document doc = builderFactory.newDocumentBuilder().parse(answers);
                // If the first node is not an element, for instance a comment before the root, the
                // cast throws before any answer is stored.
                Element base = (Element) doc.getFirstChild();

                // Store form id as a field
                String formId = base.getAttribute("id");
                basicMap.put(FORM_ID_PROCESSOR_KEY, formId);

                AppLogger.debug("FP", "Processing: " + formId);
                NodeList topLevelElements = base.getChildNodes();
                // Answers are stored flat as field + group + index: "Species" in the second
                // "Catch" element becomes "SpeciesCatch2".
                collectRepeatAnswers("", topLevelElements, basicMap,repeatGroups);

            } catch (ParserConfigurationException | SAXException e) {
            } catch (IOException e) {
            } catch (ClassCastException e) {
                // The XML file is not valid, continue with the fields read so far
            }
        }

        /* **********************************************************
        ** Create and load repeat groups for the main template
        *
        repeatGroupNames is the list of specified repeat group name in the template
        repeatGroupCounts is the hashmap of all repeat groups and their number of occurences in the filled in form
        basicMap is the hashmap of  all fields and their contents
        The returned map holds, for each repeat group occurrence, its fields and their contents
         */

        if(repeatGroupCounts == null || repeatGroupNames == null)
        {
            AppLogger.debug("LT", "mRepeatedGroupCount null");
        }
        else
        {
            for (int i = 0; i<repeatGroupNames.size();i++) {

                if (repeatGroupCounts.containsKey(repeatGroupNames.get(i))) {
                    int noofGroups = repeatGroupCounts.get(repeatGroupNames.get(i));
                    AppLogger.debug(LOG_TAG, "kailash GroupName is " + repeatGroupNames.get(i) + " noofgroups is " + noofGroups);
                    for (int j = 1; j <= noofGroups; j++) {

                        HashMap<String, String> groupHashmap = new HashMap<>();
                        AppLogger.debug(LOG_TAG, "Basic keySet " + basicMap.keySet());
                        for (String key : basicMap.keySet()) {
                            // The key is found by substring, so "SpeciesCatch2" matches j = 2 and
                            // is stored as "Species".
                            if (key.contains(repeatGroupNames.get(i) + String.valueOf(j))) {
                                String value = basicMap.get(key);
                                String cleanKey = key.replace(repeatGroupNames.get(i) + j, "");
                                AppLogger.debug(LOG_TAG, "kailash countofgroups : " + j + " key:: " + cleanKey + " value::" + value);
                                groupHashmap.put(cleanKey, value);
                            }
                        }
                        AppLogger.debug(LOG_TAG,"kailash Adding for : "+repeatGroupNames.get(i)+String.valueOf(j)) ;
                        repeatGroups.put(repeatGroupNames.get(i)+String.valueOf(j), groupHashmap);
                    }

                }
            }
        }
        return repeatGroups;
    }

    @Nullable
    private String getEncryption() {
        return encryption;
    }

    /**
     * Yearly sequence for the _seq tag. Each call consumes a number and stores it, so a template
     * with two _seq tags advances twice. The year comes from the last known fix time; with no fix
     * that time is 0, which is the epoch.
     */
    private String nextSequence() {
        AppPreferences settings = new AppPreferences(context);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(fetchGpsLocation());
        int oldSq = settings.getInt("LIBERIA_SQ",0);
        // With no stored date, the current fix date is used, so the first call counts as the same
        // year and returns 1.
        String lastExecuteDate = settings.getString("LIBERIA_SQ_DATE", sdf.format(fetchGpsLocation()));

        int oldYear = calendar.get(Calendar.YEAR);
        int newSQ;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(lastExecuteDate));
            oldYear = cal.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        AppLogger.info("LT","old Year "+oldYear+":Actual "+ calendar.get(Calendar.YEAR) + " old SQ:" + oldSq);
        // A stored year not earlier than the fix year continues the count (41 becomes 42); an
        // earlier stored year restarts at 1. A stored date that fails to parse counts as the same
        // year.
        if(oldYear >= calendar.get(Calendar.YEAR))
            newSQ = oldSq + 1;
        else
            newSQ = 1;

        settings.putInt("LIBERIA_SQ", newSQ);
        String date = sdf.format(calendar.getTime());
        settings.putString("LIBERIA_SQ_DATE", date);

        // Also sets the form name to the fix date in yyyy/MM/dd, then '_', then the number.
        setFormName(sdf.format(calendar.getTime())+"_"+String.valueOf(newSQ));
        AppLogger.debug("LT","Sequence Number:"+String.valueOf(newSQ));
        return String.valueOf(newSQ);
    }


    /**
     * Sent with the action string only, so any receiver registered for that action gets it.
     */
    private void broadcastOverLimit() {
        Intent intent = new Intent("INTENT_ACTION_CURACAO_OVER_LIMIT");
        context.sendBroadcast(intent);
    }

    /**
     * Changes only the position used by blat and blon. lat, lon, tlat, tlon, btlat and btlon keep
     * the values from setCoordinates.
     */
    public void setLocation(double binLatitude, double binLongitude) {
        this.binaryLatitude = binLatitude;
        this.binaryLongitude = binLongitude;
        this.binaryLocationNeeded = false;
    }

    /**
     * Returns null when the template has no submission_email tag. Uses the text path (parsing
     * true), which never expands repeat groups.
     */
    public String processEmail(File answers) throws FormProcessingException {
        if(submissionEmail != null) {
            return processTemplateFields(submissionEmail, answers,true);
        }
        return null;
    }

    /**
     * Used in both text and binary modes; the resulting string is turned into bytes.
     */
    public byte[] processTemplate(File answers) throws  FormProcessingException {
        return processBinaryTemplate(mainTemplate, answers);
    }

    public String processTemplateArchive(File answers) throws FormProcessingException {
        AppLogger.debugWithFlag(LOG_TAG, "Processing template archive", true);
        if(archiveTemplate == null) {
            return null;
        }
        // Same update-rule step as processTemplateFields: saved answers replace the current ones
        // only when some rule changed them, and the answers are stored again either way.
        Map<String, String> fields = readFormValues(answers);
        if (hasUpdates) {
            Map<String, String> updatedFields = loadSavedAnswers(fields);
            if (updatedFields != null) {
                boolean updated = false;
                for(FormUpdateRule rule: updateRules) {
                    if(rule.apply(updatedFields)) {
                        updated = true;
                    }
                }
                if(updated) {
                    fields = updatedFields;
                }
            }
            saveQuestions(fields);
        }
        // Placeholders that are neither reserved tags nor defined fields keep whatever value the
        // template already holds.
        for(int i = 0; i < archiveTemplate.getPlaceholderNames().size(); ++i) {
            String tag = archiveTemplate.getPlaceholderNames().get(i);
            if(isSpecialTag(tag, false)) {
                archiveTemplate.setFieldValue(i, resolveSpecialTag(tag));
            } else if(fieldMap.containsKey(tag)) {
                String value = fieldMap.get(tag).render(fields);
                // An empty required field falls back to the "app.<tag>" setting, whose default is
                // "".
                if (TextUtils.isEmpty(value) && isRequiredField(tag)) {
                    value = getSharedPreference(tag);
                    AppLogger.debugWithFlag(LOG_TAG, "Required field " + tag + " is empty, value from shared prefs: " + value, true);
                }
                archiveTemplate.setFieldValue(i, value);
            }
        }
        return archiveTemplate.toString();
    }

    public String processFreeformName(File answers) throws FormProcessingException {
        AppLogger.debugWithFlag(LOG_TAG, "Processing freeform name", true);
        if(freeformNameTemplate != null) {
            return processTemplateFields(freeformNameTemplate, answers,true);
        }
        return null;
    }

    public ArrayList<String> getInternetFields() {
        return internetFields;
    }

    public @NonNull ArrayList<String> getInternetValues() {
        return internetValues;
    }

    /**
     * True when the main template uses blat or blon and neither setLocation nor setCoordinates has
     * been called since parsing.
     */
    public boolean isLocationNeeded() {
        return binaryLocationNeeded;
    }

    /**
     * Set during parsing by lat, lon, tlat, tlon, date, tdate, btlat, btlon and btdate.
     * setCoordinates clears it.
     */
    public boolean isDateNeeded() {
        return dateNeeded;
    }

    public boolean isTidNeeded() {
        return tidNeeded;
    }

    /**
     * Prefers the time passed to setGpsTime, then the last known fix time. When neither is
     * available, currentDate keeps its previous value. Only bdate reads currentDate.
     */
    public void useCurrentDate() {
        if(gpsTime != 0) {
            currentDate = new Date(gpsTime);
            dateFromGps = true;
        }
        else if(this.fetchGpsLocation() !=0) {
            currentDate = new Date(this.fetchGpsLocation());
            dateFromGps = true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        AppLogger.debug("LT date","useCurrentDate " + (currentDate != null ? sdf.format(currentDate) : "none") + " (From GPS:" + dateFromGps + ")");
    }

    /**
     * date, tdate and sdate match by prefix so a pattern can follow. As a result, any field name
     * starting with one of them is taken as a reserved tag. With parsing true, the method records
     * which inputs setCoordinates or setTid must provide.
     */
    private boolean isSpecialTag(String tag, boolean parsing) {
        String tagName = tag.trim().toLowerCase();
        if (tagName.equals(TLAT_TAG) || tagName.equals(TLON_TAG) ||
                tagName.startsWith(TDATE_TAG)|| tagName.equals(LAT_TAG) || tagName.equals(LON_TAG) ||  tagName.startsWith(DATE_TAG)) {
            if (parsing) {
                dateNeeded = true;
            }
            return true;
        } else if (tagName.equals(TID_TAG)) {
            if (parsing) {
                tidNeeded = true;
            }
            return true;
        } else if (tagName.equals(SEQ_TAG)) {
            return true;
        } else if (tagName.equals(CAN_TAG.toLowerCase())) {
            return true;
        } else if (tagName.startsWith(SDATE_TAG)) {
            return true;
        }
        return false;
    }

    /**
     * The tag is lower-cased for matching, but date patterns are cut from the original text, so
     * "date HH:mm" keeps its case-sensitive pattern "HH:mm". Unknown tags resolve to "".
     */
    private String resolveSpecialTag(String tag) throws FormProcessingException {
        String tagName = tag.trim().toLowerCase();
        String value = "";
        // Converting through float keeps about 7 significant digits before rounding to 5 decimals.
        // String.format uses the default locale, so 12.3456789 gives "12.34568" or, in some
        // locales, "12,34568".
        if(tagName.equals(LAT_TAG))     { value = String.format("%.5f",(float)Float.valueOf(String.valueOf(latitude)));}
        else if (tagName.equals(LON_TAG)) { value = String.format("%.5f",(float)Float.valueOf(String.valueOf(longitude)));}
        else if(tagName.equals(TID_TAG)){ value = String.valueOf(tidValue);}
        else if(tagName.startsWith(DATE_TAG)) {
            String tagValue = tag.trim().substring(DATE_TAG.length()).trim() ;
            if(tagValue.length() == 0) {
                tagValue = "yyyy/MM/dd HH:mm:ss";
            }
            // A bad pattern or any other failure writes "Date Error: <message>" into the output
            // instead of throwing. date and tdate format the fix date in the device's time zone.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(tagValue);
                String dateValue = sdf.format(fixDate);

                AppLogger.debug("LT date","isFromGPS:" + dateFromGps + " Date " + dateValue);
                 value = dateValue;
            } catch(Exception e) {
                value = "Date Error" + (e.getMessage() != null?  (": " + e.getMessage()):"");
            }
        }
        // Decimal coordinates
        else if(tagName.equals(TLAT_TAG)) {value = String.format("%.5f",(float)Float.valueOf(String.valueOf(latitude)));}
        else if(tagName.equals(TLON_TAG)) {value = String.format("%.5f",(float)Float.valueOf(String.valueOf(longitude)));}
        else if(tagName.startsWith(TDATE_TAG)) {
                String tagValue = tag.trim().substring(TDATE_TAG.length()).trim() ;
                if(tagValue.length() == 0) {
                    tagValue = "yyyy/MM/dd HH:mm:ss";
                }
                try {
                    SimpleDateFormat sdf     = new SimpleDateFormat(tagValue);
                    value            = sdf.format(fixDate);
                } catch (Exception e) {
                    value = "Date Error" + (e.getMessage() != null?  (": " + e.getMessage()):"");
                }
        }
        // Sequence number
        else if(tagName.equals(SEQ_TAG)) {
            // Advances and stores the sequence on every resolution; see nextSequence.
            return nextSequence();
        }else if(tagName.equals(CAN_TAG.toLowerCase())) {
            // Reads currentFile, so it depends on processTemplateFields having set it.
            return getProcessedSequenceCode();
        }else if(tagName.startsWith(SDATE_TAG)) {
            String tagValue = tag.trim().substring(SDATE_TAG.length()).trim() ;
            if(tagValue.length() == 0) {
                tagValue = "yyyy/MM/dd HH:mm:ss";
            }
            try {
                DateTimeFormatter dtf     = DateTimeFormat.forPattern(tagValue);
                DateTime dt = new DateTime(DateTimeZone.UTC);
                value = dt.toString(dtf);
            } catch(Exception e) {
                value = "Date Error" + (e.getMessage() != null?  (": " + e.getMessage()):"");
            }
        }
        return value;
    }

    public String processSubject(File answers) throws FormProcessingException {
        AppLogger.debugWithFlag(LOG_TAG, "Processing eform subject", true);
        if(subjectTemplate != null) {
            return processTemplateFields(subjectTemplate, answers,true);
        }
        return null;
    }

    /**
     * The length of the binary form decides: 5 is "101", which exceeds 2 bits. A negative value
     * has 64 binary digits and exceeds any smaller count. A bit count of 0 or less skips the
     * check. The flag stays set until processInstanceFile clears it.
     */
    private void checkBitLimit(long value, int bitCount) {
        if (bitCount > 0) {
            if (Long.toBinaryString(value).length() > bitCount){
                AppLogger.warning(LOG_TAG, "Over Limit");
                overLimit = true;
            }
        }
    }

    /**
     * Only "AES", in any case, encrypts, using the key under the fixed alias. Any other name logs
     * a warning and returns the plain UTF-8 bytes.
     */
    private byte[] encrypt(String data) {
        if(encryption != null) {
            switch(encryption.toUpperCase()) {
                case "AES":
                    return KeyStoreAesHelper.encryptWithStoredKey(this.context, data, "ALIAS_ENCRYPTION_KEY_PIROP_OBSERVERS");
                default:
                    AppLogger.warning(LOG_TAG, "Unknown encryption algorithm: " + encryption);
            }
        }
        return data.getBytes(Charset.forName("UTF-8"));
    }

    public void setGpsTime(long tm) {
        gpsTime = tm;
    }

    private String getSharedPreference(String tag) {
        AppPreferences preferences = new AppPreferences(context);
        return preferences.getString("app." + tag, "");
    }
    
    /**
     * One point feeds the text tags and, until setLocation is called, blat and blon. The date
     * feeds date, tdate and btdate, and also becomes currentDate for bdate. dt must not be null,
     * since it is formatted for the log.
     */
    public void setCoordinates(double lat, double lon, Date dt) {
        latitude = lat;
        longitude = lon;
        fixDate = dt;

        dateNeeded = false;

        binaryLatitude = latitude;
        binaryLongitude = longitude;
        binaryLocationNeeded = false;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        AppLogger.debug("LT date","Thorium date " + sdf.format(dt));

        dateFromGps = false;
        currentDate = fixDate;
    }

    /**
     * Accepts whatever Double.parseDouble accepts, including surrounding spaces, "1e3" and "NaN".
     * A null argument throws.
     */
    public static boolean isNumeric(String string) {
        try {
            Double.parseDouble(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getReplaceValue() {
        return replaceValue;
    }

    /**
     * All checks are prefix matches on the lower-cased tag so arguments can follow, as in "btlat
     * 16,100". bdate sets no flag because it uses currentDate.
     */
    private boolean isBinaryTag(String tag, boolean parsing) {
        String tagName = tag.trim().toLowerCase();
        if(tagName.startsWith(BTLAT_TAG) ||  tagName.startsWith(BTLON_TAG)) {
            if(parsing) {
                dateNeeded = true;
            }
            return true;
        } else if (tagName.startsWith(BLAT_TAG) || tagName.startsWith(BLON_TAG)) {
            if (parsing) {
                binaryLocationNeeded = true;
            }
            return true;
        } else if (tagName.startsWith(BTID_TAG)) {
            if (parsing) {
                tidNeeded = true;
            }
            return true;
        } else if (tagName.startsWith(BTDATE_TAG)) {
            if (parsing) {
                dateNeeded = true;
            }
            return true;
        } else if (tagName.startsWith(BDATE_TAG)) {
            return true;
        } else if (tagName.startsWith(FIXED_TAG)) {
            return true;
        } else if (tagName.startsWith(STUFFING_TAG)) {
            return true;
        }
        return false;
    }
    /**
     * Needs a "formID" field and an answer file already set by processTemplateFields. Uses the
     * PROCESSED_STRING of the first row stored for that form id. Example: "RC/07/SQ/23/DA/1234"
     * gives "07//RSQ/23//YR/34". Returns "" when there is no row or the stored string is null.
     */
    public String getProcessedSequenceCode()
    {
        Cursor cursor = null;

        String fileFormId= "";
        try {
            Map<String, String> formFields = readFormValues(currentFile);
            String sseq="";
            AppLogger.debug("mFields",fieldMap.keySet().toString());
            fileFormId = fieldMap.get(FORM_ID_FIELD).render(formFields);
            AppLogger.debug("LT","processed formId:" + fileFormId);
            String sProcessString = "";

            cursor = context.getContentResolver().query(
                    FormContract.FormEntry.CONTENT_URI,
                    new String[]{"PROCESSED_STRING"},
                    "FORM_ID = ?",
                    new String[]{fileFormId}, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    sProcessString = cursor.getString(cursor.getColumnIndex("PROCESSED_STRING"));
                    if (sProcessString != null) {
                        String srsq, syr, spc;
                        int idxRC = sProcessString.indexOf("RC/") + 3;
                        srsq = sProcessString.substring(idxRC, sProcessString.indexOf("/", idxRC));

                        int idxSQ = sProcessString.indexOf("SQ/") + 3;
                        syr = sProcessString.substring(idxSQ, sProcessString.indexOf("/", idxSQ));

                        // +5 skips "DA/" and the next two characters; the two after that are
                        // taken.
                        int idxDA = sProcessString.indexOf("DA/") + 5;
                        spc = sProcessString.substring(idxDA, idxDA + 2);

                        sseq = srsq + "//RSQ/" + syr + "//YR/" + spc;
                    }
                }
            }
            return sseq;
        }
        catch(FormProcessingException e)
        {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }
    public String getFormName() {
        return formName;
    }
    public void setTid(int tid) {
        tidValue = tid;
        tidNeeded = false;
    }

    /**
     * Goes through processTemplateFields with parsing false, so repeat groups are expanded. An
     * empty result gives a zero-length array, never null.
     */
    public byte[] processBinaryTemplate(FormProcessorTemplate mProcessorTemplate, File answers) throws FormProcessingException {

        byte[] bytesNull = new byte[0];
        AppLogger.debugWithFlag(LOG_TAG, "Processing template", true);
        String listString = processTemplateFields(mProcessorTemplate, answers, false);
        // The result is encrypted only when the template names an algorithm, the encryption
        // setting is on and a key exists under the alias. Otherwise it is returned as plain UTF-8.
        if(!TextUtils.isEmpty(listString)) {
            // check if encryption enabled or not
            if (encryption != null &&
                    preferences.getBoolean("SHARED_PREF_KEY_ENCRYPTION_ENABLED", false)
                    && KeyStoreAesHelper.loadEncryptionKey(this.context, "ALIAS_ENCRYPTION_KEY_PIROP_OBSERVERS") != null) {
                    return encrypt(listString);
            }

            return listString.getBytes(Charset.forName("UTF-8"));
        }
        return bytesNull;
    }

    /*
     * Stores the previous answers of the forms, used by the update rules.
     */

    private class TemplateDbHelper extends SQLiteOpenHelper {

        /**
         * onUpgrade does nothing, so raising DB_VERSION alone leaves the table as it is.
         */
        private static final String DB_NAME    = "template_values_db";
        private static final int    DB_VERSION = 1;

        public TemplateDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + QUESTIONS_TABLE + "(" +
                    ID_COLUMN +         " INTEGER PRIMARY KEY," +
                    FORM_ID_COLUMN +    " TEXT NON NULL," +
                    QUESTION_COLUMN +   " TEXT NON NULL," +
                    VALUE_COLUMN +      " TEXT" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }

    /**
     * Stores a form's answers as its baseline: all earlier rows for the form id are deleted, then
     * every answer except the update-rule targets is written. Without a form id, nothing is
     * stored.
     */
    private void saveQuestions(Map<String, String> fields) {
        if(!fields.containsKey(FORM_ID_PROCESSOR_KEY)) {
            return;
        }

        String formId = fields.get(FORM_ID_PROCESSOR_KEY);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(db != null) {
            // Remove all previous entries
            db.delete(QUESTIONS_TABLE, FORM_ID_COLUMN + " = ?", new String[] {formId});

            // Add all entries except the updatable ones
            for(Map.Entry<String, String> entry: fields.entrySet()) {
                if(!updateKeys.contains(entry.getKey())) {
                    ContentValues cv = new ContentValues();
                    cv.put(FORM_ID_COLUMN, formId);
                    cv.put(QUESTION_COLUMN, entry.getKey());
                    cv.put(VALUE_COLUMN, entry.getValue());
                    db.insert(QUESTIONS_TABLE, "NULL", cv);
                }
            }
        }
    }

    /**
     * The tag is lower-cased and split once on whitespace: "btlat 16,100" gives bit count 16 and
     * multiplier 100. Missing, extra or non-numeric arguments raise FormProcessingException.
     * stuffing and unknown tags return "", because stuffing is applied after assembly.
     */
    private String computeBinaryTag(String tag) throws FormProcessingException {
        String                name   = tag.trim().toLowerCase();
        String                mField = "";

        if (name.startsWith(BTLAT_TAG)) {
            AppLogger.debug(LOG_TAG, "btlat:: " + name);
            String[] fieldTokens = name.split("\\s+", 2);

            if (fieldTokens.length != 2) {
                throw new FormProcessingException("Missing arguments for btlat");
            }

            String[] arguments = fieldTokens[1].split(",");
            if (arguments.length != 1 && arguments.length != 2) {
                throw new FormProcessingException("Wrong argument count for btlat");
            }

            try {
                int bitCount   = Integer.valueOf(arguments[0].trim());
                int multiplier = (arguments.length == 2) ? Integer.valueOf(arguments[1].trim()) : 1;

                // Shifts latitude into 0..180 and truncates. Example: -33.5 with multiplier 100
                // gives 5650, which is "0001011000010010" in 16 bits. Values too large for the bit
                // count keep only their low bits.
                long value = (int) ((latitude + 90) * multiplier);
                mField = toBinaryString(value, bitCount);
                AppLogger.debug(LOG_TAG, "btlat final value" + mField);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else if (name.startsWith(BTLON_TAG)) {
            AppLogger.debug(LOG_TAG, "btlon:: " + name);
            String[] fieldTokens = name.split("\\s+", 2);

            if (fieldTokens.length != 2) {
                throw new FormProcessingException("Missing arguments for btlon");
            }

            String[] arguments = fieldTokens[1].split(",");
            if (arguments.length != 1 && arguments.length != 2) {
                throw new FormProcessingException("Wrong argument count for btlon");
            }

            try {
                int    bitCount   = Integer.valueOf(arguments[0].trim());
                int    multiplier = (arguments.length == 2) ? Integer.valueOf(arguments[1].trim()) : 1;
                // West longitudes wrap to 180..360, so the value spans 0..360. Example: -70.25
                // with multiplier 100 gives 28975.
                double eastLongitude = (longitude < 0) ? longitude + 360 : longitude;

                long value = (int) (eastLongitude * multiplier);

                mField = toBinaryString(value, bitCount);
                AppLogger.debug(LOG_TAG, "btlon final value" + mField);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else if (name.startsWith(BLAT_TAG)) {
            AppLogger.debug(LOG_TAG, "blat:: " + name);
            String[] fieldTokens = name.split("\\s+", 2);

            if (fieldTokens.length != 2) {
                throw new FormProcessingException("Missing arguments for blat");
            }

            String[] arguments = fieldTokens[1].split(",");
            if (arguments.length != 1 && arguments.length != 2) {
                throw new FormProcessingException("Wrong argument count for blat");
            }

            try {
                int bitCount   = Integer.valueOf(arguments[0].trim());
                int multiplier = (arguments.length == 2) ? Integer.valueOf(arguments[1].trim()) : 1;

                long value = (int) ((binaryLatitude + 90) * multiplier);

                mField = toBinaryString(value, bitCount);

                AppLogger.debug(LOG_TAG, "blat final value" + mField);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else if (name.startsWith(BLON_TAG)) {
            AppLogger.debug(LOG_TAG, "blon tag:: " + name);
            String[] fieldTokens = name.split("\\s+", 2);

            if (fieldTokens.length != 2) {
                throw new FormProcessingException("Missing arguments for blon");
            }

            String[] arguments = fieldTokens[1].split(",");
            if (arguments.length != 1 && arguments.length != 2) {
                throw new FormProcessingException("Wrong argument count for blon");
            }

            try {
                int bitCount   = Integer.valueOf(arguments[0].trim());
                int multiplier = (arguments.length == 2) ? Integer.valueOf(arguments[1].trim()) : 1;
                double longitude = (binaryLongitude < 0) ? binaryLongitude + 360 : binaryLongitude;

                long value = (int) (longitude * multiplier);

                mField = toBinaryString(value, bitCount);


                AppLogger.debug(LOG_TAG, "blon final value" + mField);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else if (name.startsWith(BTID_TAG)) {
            // Always 20 bits. A trip id above 1048575 keeps its low 20 bits, so 1048577 becomes 1.
            mField = toBinaryString(tidValue, 20);
            AppLogger.debug(LOG_TAG, "btid: " + mField);
        } else if (name.startsWith(BTDATE_TAG)) {
            String[] fieldTokens = name.split("\\s+", 2);

            if (fieldTokens.length != 2) {
                throw new FormProcessingException("Missing arguments for btdate");
            }

            String[] arguments = fieldTokens[1].split(",");
            // The seven arguments are the year offset, then the bits for year, month, day, hour,
            // minute and second; a zone with 0 bits is left out. Month and day are 1-based, and
            // the year is the full year minus the offset. Example: "btdate 0,0,4,5,5,6,6" for
            // month 3, day 9, 14:05:00 gives "0011" "01001" "01110" "000101" "000000", 26 bits in
            // all. Values use the device's time zone.
            if (arguments.length != 7) {
                throw new FormProcessingException("Wrong argument count for btdate");
            }

            try {
                int yearOffset = Integer.valueOf(arguments[0].trim());
                int yearBits   = Integer.valueOf(arguments[1].trim());
                int monthBits  = Integer.valueOf(arguments[2].trim());
                int dayBits    = Integer.valueOf(arguments[3].trim());
                int hourBits   = Integer.valueOf(arguments[4].trim());
                int minuteBits = Integer.valueOf(arguments[5].trim());
                int secondBits = Integer.valueOf(arguments[6].trim());

                if (yearBits > 0) {
                    mField += toBinaryString(fixDate.getYear() + 1900 - yearOffset, yearBits);
                }
                if (monthBits > 0) {
                    mField += toBinaryString(fixDate.getMonth() + 1, monthBits);
                }
                if (dayBits > 0) {
                    mField += toBinaryString(fixDate.getDate(), dayBits);
                }
                if (hourBits > 0) {
                    mField += toBinaryString(fixDate.getHours(), hourBits);
                }
                if (minuteBits > 0) {
                    mField += toBinaryString(fixDate.getMinutes(), minuteBits);
                }
                if (secondBits > 0) {
                    mField += toBinaryString(fixDate.getSeconds(), secondBits);
                }
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
            AppLogger.debug(LOG_TAG, "Binary Date : " + fixDate.getYear()+ "-"+ fixDate.getMonth() + "-" + fixDate.getDate() + " "+ fixDate.getHours() + ":" + fixDate.getMinutes()+":"
                    + fixDate.getSeconds());
            AppLogger.debug(LOG_TAG, "Date Value is " + mField);
        } else if (name.startsWith(BDATE_TAG)) {
            // Without currentDate the tag contributes no bits, and no exception is raised.
            if(currentDate == null)
            {
                return "";
            }
            String[] fieldTokens = name.split("\\s+", 2);

            if (fieldTokens.length != 2) {
                throw new FormProcessingException("Missing arguments for bdate");
            }

            String[] arguments = fieldTokens[1].split(",");
            if (arguments.length != 7) {
                throw new FormProcessingException("Wrong argument count for bdate");
            }

            try {
                int yearOffset = Integer.valueOf(arguments[0].trim());
                int yearBits   = Integer.valueOf(arguments[1].trim());
                int monthBits  = Integer.valueOf(arguments[2].trim());
                int dayBits    = Integer.valueOf(arguments[3].trim());
                int hourBits   = Integer.valueOf(arguments[4].trim());
                int minuteBits = Integer.valueOf(arguments[5].trim());
                int secondBits = Integer.valueOf(arguments[6].trim());

                if (yearBits > 0) {
                    mField += toBinaryString(currentDate.getYear() + 1900 - yearOffset, yearBits);
                }
                if (monthBits > 0) {
                    mField += toBinaryString(currentDate.getMonth() + 1, monthBits);
                }
                if (dayBits > 0) {
                    mField += toBinaryString(currentDate.getDate(), dayBits);
                }
                if (hourBits > 0) {
                    mField += toBinaryString(currentDate.getHours(), hourBits);
                }
                if (minuteBits > 0) {
                    mField += toBinaryString(currentDate.getMinutes(), minuteBits);
                }
                if (secondBits > 0) {
                    mField += toBinaryString(currentDate.getSeconds(), secondBits);
                }
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
            AppLogger.debug(LOG_TAG, "Date Value is " + mField);
        } else if (name.startsWith(FIXED_TAG)) {
            String[] fieldTokens = name.split("\\s+", 2);

            if (fieldTokens.length != 2) {
                throw new FormProcessingException("Missing arguments for fixed");
            }

            String[] arguments = fieldTokens[1].split(",");
            if (arguments.length != 2) {
                throw new FormProcessingException("Wrong argument count for fixed");
            }

            try {
                int bitCound  = Integer.valueOf(arguments[0].trim());
                // Integer.decode reads "0x1F" or "#1F" as hexadecimal and a leading 0 as octal, so
                // "fixed 8,010" gives "00001000", not ten.
                int fixed = Integer.decode(arguments[1].trim());

                mField = toBinaryString(fixed, bitCound);
            } catch (NumberFormatException e) {
                throw new FormProcessingException(e);
            }
        } else if (name.startsWith(STUFFING_TAG)) {
            // Do nothing
        }
        return mField;
    }

    /**
     * currentFile is set first because resolving Lib_CAN reads it. parsing true selects the plain
     * text path; false expands repeat groups when the template has any.
     */
    public String processTemplateFields(FormProcessorTemplate mProcessorTemplate, File answers, boolean parsing) throws FormProcessingException {

        currentFile = answers;
        Map<String, String> fields = readFormValues(answers);

        // Saved answers replace the current ones only when some rule changed them. The answers are
        // saved again either way, so the first run for a form id records its baseline.
        if (hasUpdates) {
            Map<String, String> updatedFields = loadSavedAnswers(fields);
            if (updatedFields != null) {
                boolean updated = false;
                for (FormUpdateRule rule : updateRules) {
                    if (rule.apply(updatedFields)) {
                        updated = true;
                    }
                }
                if (updated) {
                    fields = updatedFields;
                }
            }
            saveQuestions(fields);
        }

        // internetValues is created once and kept, so values from earlier calls remain; duplicates
        // are skipped. HashMap iteration leaves the order of these entries unspecified.
        if(internetValues == null) {
            internetValues = new ArrayList<>();
        }
        if(this.internetFields != null && this.internetFields.size() > 0) {
            for(Map.Entry<String, FormField> entry : this.fieldMap.entrySet())
            {
                if(internetFields.contains(entry.getKey())) {
                    String value = entry.getValue().render(fields);
                    if (!internetValues.contains(value)) {
                        internetValues.add(value);
                    }
                }
            }
        }
        // Never taken with parsing true, so email, subject and freeform name do not expand repeat
        // groups.
        if (repeatedFields.size() != 0 && !parsing) {
            HashMap<String, Map<String,String>> repeatGroupMap = readRepeatGroups(answers);
            String mRepeatedGroupName = "";
            int numofgroups = 0;
            for (int i = 0; i < mProcessorTemplate.getPlaceholderNames().size(); ++i) {
                String tag = mProcessorTemplate.getPlaceholderNames().get(i);
                if(isSpecialTag(tag, false)) {
                    mProcessorTemplate.setFieldValue(i, resolveSpecialTag(tag));
                } else if (tag.startsWith("Repeat")) {
                    inRepeatGroup = true;
                    String[] parts = tag.trim().split(",");
                    if(parts.length == 2)
                    {
                        // "Repeat 8,Catch" gives width 8 and group "Catch". The count is written
                        // as zero-padded decimal, so 3 becomes "00000003". If the group has no
                        // recorded count, numofgroups keeps the previous group's value (0 at
                        // first).
                        int  bitCount = Integer.valueOf(parts[0].substring(parts[0].indexOf(" ")+1));
                        mRepeatedGroupName = parts[1];
                        if(repeatGroupCounts!=null && repeatGroupCounts.containsKey(mRepeatedGroupName)) {
                            numofgroups = repeatGroupCounts.get(mRepeatedGroupName);
                        }
                        if(bitCount > 0) {
                            outputValues.add(String.format("%0" + bitCount + "d", numofgroups));

                        }

                    }
                } else if (tag.startsWith("/Repeat")) {
                    inRepeatGroup = false;
                    // Renders the group's fields once per occurrence, in template order. An
                    // occurrence with no collected answers passes a null map to render.
                    for (int j = 1; j <= numofgroups; j++) {
                        Map<String, String> map = new HashMap<>();
                        map= repeatGroupMap.get(mRepeatedGroupName+String.valueOf(j));
                        for(String key: repeatGroupFields.get(mRepeatedGroupName)) {
                            if (fieldMap.get(key) != null) {
                                String val = fieldMap.get(key).render(map);
                                outputValues.add(val);
                            }
                        }
                    }
                } else if (fieldMap.containsKey(tag)) {
                    if (!repeatedFields.contains(tag) && fieldMap.get(tag)!=null) {
                        mProcessorTemplate.setFieldValueWithReplacements(i, fieldMap.get(tag).render(fields), fieldMap.get(tag).isEnabled());
                        outputValues.add(fieldMap.get(tag).render(fields));
                    }
                }
            }
            for(String val : outputValues) {
                outputString += val;
            }

            if(this.internetFields != null && this.internetFields.size() > 0) {
                if(this.internetValues == null) {
                    this.internetValues = new ArrayList<>();
                }
                for(Map.Entry<String, Map<String,String>> entry : repeatGroupMap.entrySet()) {
                    for(Map.Entry<String, String> entry2: entry.getValue().entrySet()) {
                        if (internetFields.contains(entry2.getKey())) {
                            if (!internetValues.contains(entry2.getValue())) {
                                this.internetValues.add(entry2.getValue());
                            }
                        }
                    }
                }
            }
            // The text returned here comes from rendering the template with the per-occurrence
            // maps, not from outputString.
            return mProcessorTemplate.render(repeatGroupMap);
        }else {

            for (int i = 0; i < mProcessorTemplate.getPlaceholderNames().size(); ++i) {
                String tag = mProcessorTemplate.getPlaceholderNames().get(i);
                AppLogger.debug(LOG_TAG, "getTemplateFields field " + tag + isSpecialTag(tag,false));
                if(isSpecialTag(tag,false)) {
                    mProcessorTemplate.setFieldValue(i, resolveSpecialTag(tag));
                } else {
                    if (fieldMap.containsKey(tag)) {
                        if (fieldMap.get(tag) != null) {
                            String value = fieldMap.get(tag).render(fields);
                            // Same required-field fallback as in processTemplateArchive.
                            if (TextUtils.isEmpty(value) && isRequiredField(tag)) {
                                value = getSharedPreference(tag);
                                AppLogger.debugWithFlag(LOG_TAG, "Required field " + tag + " is empty, value from shared prefs: " + value, true);
                            }
                            mProcessorTemplate.setFieldValueWithReplacements(i, value, fieldMap.get(tag).isEnabled());
                            if(this.internetFields != null && this.internetFields.size() > 0) {
                                if(this.internetValues == null) {
                                    this.internetValues = new ArrayList<>();
                                }
                                if(internetFields.contains(tag)) {
                                    if (!internetValues.contains(value)) {
                                        this.internetValues.add(value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        AppLogger.debug(LOG_TAG,"Processed Template String " + mProcessorTemplate.toString());
        return mProcessorTemplate.toString();

    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the 1-based position in the list below, so "10 - 30 kg" gives 3. "unknown",
     * "desconocido" and "inconnu" match in any case and give 9, as "Unknown" does. Other labels
     * must match exactly. Null, empty or unlisted values give -1.
     */
    private int getWeightCategoryIndex(String value) {
        if(value == null || value.equals("")) {
            return -1;
        } else if(value.toLowerCase().equals("unknown") || value.toLowerCase().equals("desconocido") ||
                    value.toLowerCase().equals("inconnu")) {
            return 9;
        }

        String[] weightCategories = new String[] {
                "< 3 kg",
                "3 - 10 kg",
                "10 - 30 kg",
                "6 - 20 kg",
                "30 - 50 kg",
                "20 - 40 kg",
                "> 50 kg",
                "40 - 60 kg",
                "Unknown",
                "< 10 kg",
                "> 10 kg",
                "12",
                "> 30 kg"
        };

        for(int i = 0; i < weightCategories.length; ++i) {
            if(value.equals(weightCategories[i])) {
                return i + 1;
            }
        }
        return -1;

    }

    public void setFormName(String fileName){
        formName  = fileName;
    }

    /*
     * Open xml file containing the form answers and return a map of values indexed
     * by tag path
     */

    private Map<String, String> readFormValues(File answers) throws FormProcessingException {
        // Keys are slash-joined element paths below the root: a q1 element with text " 5 " inside
        // grp gives "grp/q1" = "5". The root id is stored under FORM_ID_PROCESSOR_KEY, as "" when
        // the attribute is missing. Values are trimmed, blank ones are skipped, and a repeated
        // path keeps its last value. Any parse failure or a non-element first node happens before
        // storing, so it leaves the map empty.
        HashMap<String, String> fieldMap = new HashMap<>();

        // Open answer file
        if (answers.exists()) {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            try {
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            try {
                Document doc = builderFactory.newDocumentBuilder().parse(answers);
                Element base = (Element) doc.getFirstChild();

                // Store form id as a field
                String formId = base.getAttribute("id");
                fieldMap.put(FORM_ID_PROCESSOR_KEY, formId);

                AppLogger.debug("FP", "Processing: " + formId);
                NodeList topLevelElements = base.getChildNodes();
                collectAnswers("", topLevelElements, fieldMap);
            } catch (ParserConfigurationException | SAXException e) {
            } catch (IOException e) {
            } catch (ClassCastException e) {
                // The XML file is not valid, continue with the fields read so far
            }
        }
        return fieldMap;
    }

    private boolean isRequiredField(String fieldName) {
        return requiredFields != null && requiredFields.contains(fieldName);
    }

    /**
     * Builds the bit string from the main template, after enabling stuffing on it.
     * readRepeatGroups runs before anything else reads the answers, so repeatGroupCounts is filled
     * before the repeat path needs it.
     */
    public String processInstanceFile(File answers) throws FormProcessingException {

        mainTemplate.setStuffingEnabled(true);

        BufferedReader br;

        try {
            // The file is read only to log its lines; a failure is logged and processing
            // continues.
            br = new BufferedReader(new FileReader(answers));
            String         line;

            while ((line = br.readLine()) != null) {
                AppLogger.debug(LOG_TAG, " instanceFile line " + line);
            }
            br.close();
        } catch (FileNotFoundException e) {
            AppLogger.error(LOG_TAG, e.toString());
        } catch (IOException e) {
            AppLogger.error(LOG_TAG, e.toString());
        }

        HashMap<String, Map<String,String>> repeatGroups = readRepeatGroups(answers);
        Map<String, String> basicMap = readFormValues(answers);
        String formId = basicMap.get(FORM_ID_PROCESSOR_KEY);
        String binaryTag;
        ArrayList<String> listString  = new ArrayList<>();
        Map<String, String> fields;
        String onboardSpeciesInBinaryFile = "";
        int onboardSpeciesField = -1;
        int OverloadField = -1;
        int ogNoofGroups = -1;
        int mNoofGroups = -1;

        // overLimit collects every over-limit value in this call and is broadcast at the end of
        // the repeat path.
        overLimit = false;
        // Without repeat groups, every placeholder is set in the template and the template text is
        // returned. This path returns before the over-limit broadcast.
        if(repeatedFields.size()==0)
        {
            fields = readFormValues(answers);

            for (int i = 0; i < mainTemplate.getPlaceholderNames().size(); ++i) {
                String tag = mainTemplate.getPlaceholderNames().get(i);

                if(isBinaryTag(tag, false)) {
                    AppLogger.debug(LOG_TAG, "Reserved field: " + tag);
                    binaryTag = computeBinaryTag(tag);
                    mainTemplate.setFieldValue(i, binaryTag);
                } else if (fieldMap.containsKey(tag)) {
                    if(fieldMap.get(tag)!=null){
                        boolean issSpecies = fieldMap.get(tag) instanceof BinarySpeciesField;
                        String binaryField = fieldMap.get(tag).render(fields);
                        if(!TextUtils.isEmpty(binaryField)){
                            AppLogger.debug(LOG_TAG, "Adding " + tag + " = " + binaryField);
                        }

                        mainTemplate.setFieldValue(i, binaryField);
                    }
                }
            }
            // For the "Ecuador_DP" form, the keys kept by CuracaoFormsUtils are cleared after the
            // values have been set.
            if(formId != null && formId.equals("Ecuador_DP"))
            {
                AppLogger.debug(LOG_TAG, "Remove all Ecuador keys");
                CuracaoFormsUtils.clearAllKeys(context);
            }
            String templateString = mainTemplate.toString();
            AppLogger.debug(LOG_TAG,"Processed Binary Template without Repeats String " + templateString);
            return templateString;
        } else {
            // With repeat groups, values go to outputValues and a label for each value goes to
            // listString. The final loop uses the labels to find stuffing points.
            for (int i = 0; i < mainTemplate.getPlaceholderNames().size(); ++i) {
                String tag = mainTemplate.getPlaceholderNames().get(i);
                AppLogger.debug(LOG_TAG, "getTemplateFields Binary field " + tag);
                if (isBinaryTag(tag, false)) {
                    binaryTag = computeBinaryTag(tag);
                    outputValues.add(binaryTag);
                    listString.add(tag);
                } else if (tag.startsWith("Repeat")) {
                    AppLogger.debug(LOG_TAG, "Repeat Group FIeld  " + tag);
                    inRepeatGroup = true;
                    String[] parts = tag.trim().split(",");
                    if (parts.length == 2) {
                        // The text after the first space is the count's width. "Repeat 6,Catch"
                        // with 70 occurrences gives "111111" and sets overLimit, because a count
                        // that does not fit is filled with ones.
                        String num = parts[0].substring(parts[0].indexOf(" ")+1);
                        int noOfDigits = Integer.valueOf(num);
                        currentRepeatGroup = parts[1];
                        if (repeatGroupNames.contains(currentRepeatGroup)) {
                            if (repeatGroupCounts != null && repeatGroupCounts.size() > 0) {
                                repeatGroupCount = repeatGroupCounts.containsKey(currentRepeatGroup) ? repeatGroupCounts.get(currentRepeatGroup) : 0;
                            } else {
                                repeatGroupCount = 0;
                            }
                            // mNoofGroups takes the first group's count only. The onboard species
                            // and overload steps add to it.
                            if (mNoofGroups < 0) {
                                mNoofGroups = repeatGroupCount;
                            }
                        }
                        AppLogger.debug(LOG_TAG, "noofgroups:: " + repeatGroupCount + "  and repeatgroupname  is:: " + currentRepeatGroup);
                        checkBitLimit(repeatGroupCount,noOfDigits);

                        repeatCount = toPaddedBinary(repeatGroupCount, noOfDigits, true);
                        outputValues.add(repeatCount);
                        listString.add("Repeat group COUNT");
                        // Index of the count entry, kept so overloadRepeatGroup can rewrite it.
                        ogNoofGroups = outputValues.size() - 1;

                    }
                }
                else if (tag.startsWith("/Repeat")) {
                    inRepeatGroup = false;
                    // Repeat this section by the number of repeated groups
                    for (int j = 1; j <= repeatGroupCount; j++) {
                        fieldValues = new HashMap<>();
                        try {
                            AppLogger.debug(LOG_TAG, "anusha Group name " + currentRepeatGroup + String.valueOf(j));
                            fieldValues = repeatGroups.get(currentRepeatGroup + String.valueOf(j));

                            AppLogger.debug(LOG_TAG, "anusha " + j + " :key: " + fieldValues.keySet());
                            AppLogger.debug(LOG_TAG, "anusha " + j + " :value: " + fieldValues.values());

                            AppLogger.debug(LOG_TAG, " babu mRepeatedGroupFields : " + repeatGroupFields.get(currentRepeatGroup).toString());
                            // For these forms, species stock is kept in AppPreferences as
                            // "quantity,unit[,size]" under one key per species. Form FA, or
                            // DonorYN rendering "1", adds the occurrence's quantity; otherwise it
                            // is subtracted.
                            if (formId != null && (formId.equals("Ecuador_FA") || formId.equals("Ecuador_TRA") || formId.equals("Ecuador_RP"))) {
                                AppPreferences settings = new AppPreferences(context);
                                if(fieldValues.containsKey("Species") && fieldValues.containsKey("Quantity_calc")) {
                                    String fieldSpecies = CuracaoFormsUtils.getSpeciesKeyInSharedPrefs(fieldValues.get("Species"));
                                    String curSpeciesValue = settings.getString(fieldSpecies, "null");
                                    int quantity = Integer.valueOf(fieldValues.get("Quantity_calc"));
                                    String unit = fieldValues.get("Unit");

                                    if(CuracaoFormsUtils.isTonsUnit(unit))
                                    {
                                        // Integer division truncates, so 1500 becomes 1.
                                        quantity = quantity/1000;
                                    }

                                    AppLogger.debug(LOG_TAG, "Current stored value :" + fieldSpecies + " => " + curSpeciesValue);
                                    if (curSpeciesValue.equals("null")) {

                                        AppLogger.debug(LOG_TAG, "New species");
                                    } else {
                                        String[] parts1 = curSpeciesValue.split(",");
                                        int storedQuantity = Integer.valueOf(parts1[0]);
                                        String storedUnit = parts1[1].trim();

                                        // When the units differ, the side in tons is multiplied by
                                        // 1000 and the unit set to "1".
                                        if (!unit.equals(storedUnit)) {
                                            if (CuracaoFormsUtils.isTonsUnit(storedUnit)) {
                                                storedQuantity *= 1000;
                                                unit = "1";
                                            } else if (CuracaoFormsUtils.isKgsUnit(storedUnit)) {
                                                quantity *= 1000;
                                                unit = "1";
                                            }
                                        }
                                        if (formId .equals("Ecuador_FA") || (fieldMap.containsKey("DonorYN")
                                                && fieldMap.get("DonorYN").render(basicMap) != null && fieldMap.get("DonorYN").render(basicMap).equals("1"))) {
                                            AppLogger.debug(LOG_TAG, "Quantity added: " + quantity);
                                            quantity += storedQuantity;
                                        } else {
                                            AppLogger.debug(LOG_TAG, "Quantity subtracted: " + quantity);
                                            quantity = storedQuantity - quantity;
                                        }
                                    }

                                    // A result of 0 or less removes the species key. A positive
                                    // multiple of 1000 in a kg unit is stored in tons with unit
                                    // "1.2", so 3000 becomes "3,1.2".
                                    if (quantity > 0) {
                                        if (quantity % 1000 == 0 && CuracaoFormsUtils.isKgsUnit(unit)) {
                                            quantity = quantity / 1000;
                                            unit = "1.2";
                                            AppLogger.debug(LOG_TAG, "Storing " + quantity + " in tons");
                                        }

                                        String toStore = quantity + "," + unit;

                                        // With Size_flag "1", Size1 and Size2 are joined before
                                        // parsing, so "12" and "5" give 125.
                                        if (fieldValues.get("Size_flag") != null && fieldValues.get("Size_flag").equals("1")) {
                                            String size = fieldValues.get("Size1") + fieldValues.get("Size2");
                                            int sizeValue = Integer.valueOf(size);
                                            toStore += "," + sizeValue;
                                        }
                                        AppLogger.debug(LOG_TAG, "Discarded " + fieldValues.get("DiscardYN"));
                                        // Nothing is stored for FA when DiscardYN is "0", for TRA
                                        // when DonorYN renders "0", or for RP when the species has
                                        // no stored entry.
                                        if(!formId.equals("Ecuador_FA") || fieldValues.get("DiscardYN") == null || !fieldValues.get("DiscardYN").equals("0")) {
                                            if(!formId.equals("Ecuador_TRA") || (!fieldMap.containsKey("DonorYN") || fieldMap.get("DonorYN").render(basicMap) == null || !fieldMap.get("DonorYN").render(basicMap).equals("0"))) {
                                                if (!formId.equals("Ecuador_RP") || !settings.getString(fieldSpecies, "null").equals("null")) {
                                                    settings.putString(fieldSpecies, toStore);
                                                }
                                            }
                                        }
                                    } else {
                                        settings.remove(fieldSpecies);
                                    }
                                    AppLogger.debug(LOG_TAG, "Updated species info: " + settings.getString(fieldSpecies, "null") + " " + fieldSpecies);
                                }
                            }

                            // Start of this occurrence in outputValues, so overloadRepeatGroup can
                            // copy it.
                            int listStringLength = outputValues.size();
                            String val = "";
                            BinaryNumberField overloadNumberField = null;

                            for (String key : repeatGroupFields.get(currentRepeatGroup)) {
                                if (fieldMap.containsKey(key)) {
                                    if (fieldMap.get(key) != null) {
                                        val = fieldMap.get(key).render(fieldValues);
                                        AppLogger.debug(LOG_TAG, "Repeat Group field: " + key + " - Value: " + val);
                                        outputValues.add(val);
                                        listString.add(key);

                                        // A number field with more than one packet marks the
                                        // occurrence to be repeated. Its position is kept so the
                                        // copies can substitute it.
                                        if (fieldMap.get(key) instanceof BinaryNumberField) {
                                            if (((BinaryNumberField) fieldMap.get(key)).getPacketCount() > 1) {
                                                // Concatenate repeat n times
                                                if (ogNoofGroups > -1 && ogNoofGroups < outputValues.size()) {
                                                    OverloadField = outputValues.size() - 1;
                                                    overloadNumberField = (BinaryNumberField) fieldMap.get(key);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (overloadNumberField != null && OverloadField > 0) {
                                AppLogger.debug(LOG_TAG, "Overloaded quantity");
                                mNoofGroups = overloadRepeatGroup(overloadNumberField, listStringLength, OverloadField, ogNoofGroups, onboardSpeciesField, mNoofGroups);
                                listString.add("Overloaded quantity stuffing");
                            }
                        }catch (NullPointerException e)
                        {
                            // A missing occurrence map, group field list or answer skips the rest
                            // of this occurrence only.
                            AppLogger.errorWithStackTrace(LOG_TAG,e.getMessage(),e);
                            continue;
                        }
                    }
                } else if (fieldMap.containsKey(tag)) {
                    if (!repeatedFields.contains(tag)) { // Only consider non repeated fields
                        if(fieldMap.get(tag)!=null)
                        {
                            String binaryField = fieldMap.get(tag).render(basicMap);
                            AppLogger.debug(LOG_TAG,"Repeat Case Field: " + tag + ":: Value: " + binaryField);
                            // The first biLimit bits of a species field hold a count of onboard
                            // species. That count is added to the group count and written as its
                            // own "Onboard Count" entry, followed by the rest of the field.
                            // Example: with biLimit 5, "00011…" and 4 groups gives "00111". An
                            // empty field still writes the count. The group count used here is
                            // that of a group named "Repeat".
                            if (fieldMap.get(tag) instanceof BinarySpeciesField) {
                                BinarySpeciesField speciesField = (BinarySpeciesField) fieldMap.get(tag);

                                if (binaryField != null && binaryField.length() > 0) {
                                    onboardSpeciesInBinaryFile = tag;
                                }
                                if(repeatGroupNames.contains("Repeat"))
                                {
                                    if(repeatGroupCounts!=null && repeatGroupCounts.size()>0)
                                    {
                                        repeatGroupCount = repeatGroupCounts.containsKey("Repeat") ? repeatGroupCounts.get("Repeat") : 0;
                                    }
                                    else
                                    {
                                        repeatGroupCount = 0;
                                    }
                                }
                                if (mNoofGroups < 0) {
                                    mNoofGroups = repeatGroupCount;
                                }
                                int biLimit = speciesField.getBitLimit();
                                if (speciesField.isOverLimit())
                                    overLimit = true;

                                if (binaryField != null) {
                                    if (binaryField.length() > (biLimit-1) ) {
                                        BinarySpeciesField mSpeciesField = (BinarySpeciesField) fieldMap.get(tag);
                                        String mFile = mSpeciesField.render(basicMap).substring(0, biLimit);
                                        int mnoofSpeciesInFile = Integer.parseInt(mFile, 2);
                                        AppLogger.debug(LOG_TAG, "noofgroups:: " + repeatGroupCount + "  and onboard species  is:: " + mnoofSpeciesInFile);
                                        mNoofGroups = mNoofGroups + mnoofSpeciesInFile;
                                        AppLogger.debug(LOG_TAG, "Calculated noofgroups:: " + mNoofGroups);

                                        checkBitLimit(mNoofGroups,biLimit);

                                        String onboardCount = toPaddedBinary(mNoofGroups, biLimit, true);
                                        outputValues.add(onboardCount);
                                        listString.add("Onboard Count");
                                        onboardSpeciesField = outputValues.size()-1;
                                        binaryField = binaryField.substring(biLimit);
                                    } else if(binaryField != null && binaryField.length() == 0) {
                                        AppLogger.debug(LOG_TAG, "noofgroups:: " + repeatGroupCount + "  and NO onboard species");
                                        AppLogger.debug(LOG_TAG, "Calculated noofgroups:: " + mNoofGroups);

                                        checkBitLimit(mNoofGroups,biLimit);

                                        String onboardCount = toPaddedBinary(mNoofGroups, biLimit, true);
                                        outputValues.add(onboardCount);
                                        listString.add("Onboard Count");
                                        onboardSpeciesField = outputValues.size()-1;
                                        binaryField = "";
                                    }
                                }
                            }
                            outputValues.add(binaryField);
                            listString.add(tag);
                        }
                    }
                }
            }

            // Values are joined in order. A value labelled "stuffing" pads outputString with zeros
            // to a whole byte instead of adding itself.
            int valueIndex = 0;
            for (String val : outputValues) {
                String currTemplate;
                if (valueIndex < listString.size()) {
                    currTemplate = listString.get(valueIndex);
                } else {
                    currTemplate = "NULL";
                }

                if ("stuffing".equals(currTemplate)) {
                    AppLogger.debug(LOG_TAG, "Adding stuffing");
                    outputString = FormProcessor.stuffBits(outputString, false);
                    ++valueIndex;
                } else {
                    AppLogger.debug(LOG_TAG, "Adding " + currTemplate + " = " + val);
                    outputString += val;
                    ++valueIndex;
                }
            }
            AppLogger.debug(LOG_TAG,"processBinaryForm Repeat Case listString :: " + outputString);
            AppLogger.debug(LOG_TAG,"Onboard Species :: " + onboardSpeciesInBinaryFile);
            // Update the stored species quantities for transhipment or return to port
            if (formId != null && (formId.equals("Ecuador_TRA") || formId.equals("Ecuador_RP")) && !onboardSpeciesInBinaryFile.equals("") && (fieldMap.get(onboardSpeciesInBinaryFile) instanceof BinarySpeciesField)) {
                // For transhipment or return to port, each line of the onboard species answer is
                // subtracted from the stored stock.
                AppLogger.debug(LOG_TAG,"Ecuador transhipment or Return Port");
                BinarySpeciesField onboardSpeciesField1 = (BinarySpeciesField) fieldMap.get(onboardSpeciesInBinaryFile);
                String fieldName = onboardSpeciesField1.getQuestion();
                if (basicMap.get(fieldName) != null &&basicMap.get(fieldName).length()>0) {
                    String[] sp = basicMap.get(fieldName).split("\\n+");
                    if(formId.equals("Ecuador_TRA")) {
                        if (fieldMap != null && fieldMap.get("DonorYN") != null) {
                            fieldMap.get("DonorYN").render(basicMap);
                        }
                    }
                    for (int k = 0; k < sp.length; k++) {
                        // Within a line, the first numeric item is the quantity, the text before
                        // it is the species name, the next item is the unit, and an optional item
                        // after that is the size. Example: "Name,12,2" gives species "Name",
                        // quantity 12 and the unit resolved from "2". Lines with fewer than three
                        // items are skipped.
                        String[] lineValues = sp[k].split(",");
                        if (lineValues.length > 2) {
                            int indexSpecies = 0;
                            for (int l = 0; l < lineValues.length; l++) {
                                if (isNumeric(lineValues[l])) {
                                    indexSpecies = l;
                                    break;
                                }
                                indexSpecies = 1;
                            }
                            // The fields before the quantity, without the comma in front of it.
                            String species = TextUtils.join(",", Arrays.copyOf(lineValues, indexSpecies));
                            species = CuracaoFormsUtils.getSpeciesCodeFromSpeciesName(species);
                            int noOfPackets = (int) Math.round(Double.parseDouble(lineValues[indexSpecies].trim()));
                            String unitValue = onboardSpeciesField1.resolveAnswer(lineValues[indexSpecies + 1].trim());
                            // An unresolved unit defaults to "1".
                            if(unitValue.length()==0){
                                unitValue="1";
                            }
                            int totalCount = noOfPackets;
                            AppPreferences settings = new AppPreferences(context);
                            String fieldSpecies = CuracaoFormsUtils.getSpeciesKeyInSharedPrefs(species);
                            String curSpeciesValue = settings.getString(fieldSpecies, "null");
                            AppLogger.debug(LOG_TAG, "Before :" + fieldSpecies + " => " + curSpeciesValue);
                            if (curSpeciesValue.equals("null")) {
                                AppLogger.debug(LOG_TAG, "New species");
                            } else {
                                String[] parts = curSpeciesValue.split(",");
                                int storedQuantity = Integer.valueOf(parts[0]);
                                String storedUnit = parts[1].trim();
                                if (!unitValue.equals(storedUnit)) {
                                    if (CuracaoFormsUtils.isTonsUnit(storedUnit)) {
                                        storedQuantity *= 1000;
                                        unitValue = "1";
                                    } else if (CuracaoFormsUtils.isKgsUnit(storedUnit)) {
                                        noOfPackets *= 1000;
                                        unitValue = storedUnit;
                                    }
                                }
                                AppLogger.debug(LOG_TAG, "Quantity subtracted: " + noOfPackets);
                                totalCount = storedQuantity - noOfPackets;

                            }


                            // Stock is floored at 0 here. Unlike the per-occurrence update, a zero
                            // result is stored rather than removed.
                            if (totalCount < 0) {
                                totalCount = 0;
                            } else if (totalCount % 1000 == 0 && CuracaoFormsUtils.isKgsUnit(unitValue)) {
                                totalCount = totalCount / 1000;
                                AppLogger.debug(LOG_TAG, "Storing " + totalCount + " in tons");
                                unitValue = "1.2";
                            }

                            String toStore = totalCount + "," + unitValue;
                            if (indexSpecies == lineValues.length - 3) {
                                toStore += "," + onboardSpeciesField1.resolveAnswer(lineValues[indexSpecies + 2].trim());
                            }

                            settings.putString(fieldSpecies, toStore);
                            AppLogger.debug(LOG_TAG, "After computation: " + fieldSpecies + " => " +
                                    settings.getString(fieldSpecies, "null"));

                        }
                    }
                }
            }
        }

        if(overLimit) {
            broadcastOverLimit();
        }
        return outputString;
    }

    /**
     * Returns the time, in ms since the epoch, of the last known GPS fix, or else of the network
     * fix. Returns 0 when both providers are off or neither has a fix. Whenever a provider is
     * enabled, the result is also stored through setGpsTime, even when it is 0.
     * getLastKnownLocation throws SecurityException without location permission.
     */
    public long fetchGpsLocation() {
        // Acquire a reference to the system Location Manager
        long tm = 0;
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        Location location;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(location!=null)
                    {
                        tm = location.getTime();
                    }
                    else if(location2!=null)
                    {
                        tm = location2.getTime();
                    }
                    setGpsTime(tm);
        }
        return tm;
    }

    /**
     * Makes an occurrence whose number field spans several packets count as that many occurrences:
     * with packet count n, n-1 copies are appended and the count entries grow by n-1. Example: 3
     * groups and packet count 4 give 6, written "0110" in a 4-bit count. Count entries keep their
     * width and are filled with ones when the total does not fit. The copies carry getRemainder()
     * in place of the field's own value. Returns the new total.
     */
    private int overloadRepeatGroup(BinaryNumberField mNumOverloadField, int listStringLength, int mQuantityPosField, int mOverloadQuantityField,int onboardSpecies, int mNoofGroups) throws FormProcessingException {

        AppLogger.debug(LOG_TAG, "Overloading repeat group");

        int noOfGroups = mNoofGroups;
        int groupsPacketCount = mNumOverloadField.getPacketCount();
        AppLogger.debug(LOG_TAG, "Current count of repeat groups: " + noOfGroups);

        noOfGroups = noOfGroups + groupsPacketCount - 1;
        AppLogger.debug(LOG_TAG, "Overload quantity, new count of repeat groups: " + noOfGroups);

        int mBitCount = -1;

        // Index 0 is treated as unset for onboardSpecies below.
        if (mOverloadQuantityField >= 0 && outputValues.get(mOverloadQuantityField).length() > 0) {
            mBitCount = outputValues.get(mOverloadQuantityField).length();

            checkBitLimit(noOfGroups, mBitCount);
            String val = toPaddedBinary(noOfGroups, mBitCount, true);
            outputValues.set(mOverloadQuantityField,val);
        }
        if (onboardSpecies > 0 && outputValues.get(onboardSpecies).length() > 0) {
            AppLogger.debug(LOG_TAG, "Onboard Count Value: " + outputValues.get(onboardSpecies));
                mBitCount = outputValues.get(onboardSpecies).length();

                checkBitLimit(noOfGroups, mBitCount);
                String val = toPaddedBinary(noOfGroups, mBitCount, true);
                outputValues.set(onboardSpecies, val);
        }

        // Only logs; the total is not capped.
        if(mBitCount > 0 && mNoofGroups + groupsPacketCount - 1 > (int) (Math.pow(2, mBitCount) - 1))
        {
            AppLogger.debug(LOG_TAG, "Limiting total nb of repeat groups");
        }

        mNoofGroups = mNoofGroups + groupsPacketCount - 1;

        AppLogger.debug(LOG_TAG, "Concatenate " + (groupsPacketCount - 1) + " times");
        String val;
        val = mNumOverloadField.getRemainder();
        StringBuilder sb = new StringBuilder();
        for (int i = listStringLength; i < outputValues.size(); ++i) {
            if (i != mQuantityPosField) {
                sb.append(outputValues.get(i));
            } else {
                sb.append(val);
            }
        }

        for (int i = 1; i < groupsPacketCount; ++i) {
            outputValues.add(sb.toString());
        }
        return mNoofGroups;
    }

    /*
     * Perform a depth first walk on the XML document to store the answers keyed by field name,
     * repeat group name and group number, and count the occurrences of each repeat group.
     */

    private boolean collectRepeatAnswers(String prefix, NodeList xmlTree, HashMap<String, String> fields, HashMap<String, Map<String,String>> mRepeatedGroupCount){

        // Keys are the leaf name + current group + index, without the path; both prefix branches
        // give the bare name. Answers outside any group take the last group seen, or "" and 0
        // before the first one, so "Q" becomes "Q0". Values are not trimmed.
        boolean hasChildren = false;

        for(int i = 0; i < xmlTree.getLength(); ++i) {
            Node node = xmlTree.item(i);
            // Consecutive siblings with the same group name are numbered 1, 2, 3 and so on. A
            // different group name restarts at 1, and repeatGroupCounts keeps the latest index for
            // each name.
            if(repeatGroupNames.contains(node.getNodeName())) {
                repeatNodeCount++;
                currentRepeatNode = node.getNodeName();
                if(previousRepeatNode.equals(currentRepeatNode))
                {
                    repeatIndex++;
                }
                else
                {
                    previousRepeatNode = currentRepeatNode;
                    repeatIndex = 0;
                    repeatIndex ++;
                }
                AppLogger.debug("FP", "processNonRepeatAnswers repeatgroupname" + currentRepeatNode+" countofgroupstest "+repeatIndex);
                repeatGroupCounts.put(currentRepeatNode, repeatIndex);
                AppLogger.debug("FP", "processNonRepeatAnswers Adding repeat group for node: " + currentRepeatNode);
                AppLogger.debug("FP", "processNonRepeatAnswers countofgroups: " + repeatNodeCount);
            }
            if(node.getNodeType() == Node.ELEMENT_NODE) {

                String fieldName;
                if(prefix.trim().length() > 0) {
                    fieldName = node.getNodeName();
                } else {
                    fieldName = node.getNodeName();
                }

                // An element holding text has a text child, so text leaves come through here and
                // are kept only for repeated fields. The else branch sees only empty elements,
                // whose blank text is skipped.
                if(node.hasChildNodes()) {
                    boolean childFields = collectRepeatAnswers(fieldName, node.getChildNodes(), fields, mRepeatedGroupCount);
                    if(!childFields) {
                        // Loop has reached end, store leaf node values of repeated fields
                        String fieldValue = node.getTextContent();
                        if(fieldValue != null && fieldValue.trim().length() > 0 && repeatedFields.contains(fieldName)) {
                                String key = fieldName + currentRepeatNode + String.valueOf(repeatIndex);
                                AppLogger.debug("FP", "Addingk group no:" + repeatIndex +":"+  key + " = " + fieldValue);
                                fields.put(key, fieldValue);
                        }
                    }
                }else {
                    // Loop has reached end, store leaf node values
                    String fieldValue = node.getTextContent();
                    if (fieldValue != null && fieldValue.trim().length() > 0) {
                        String key = fieldName + currentRepeatNode + String.valueOf(repeatIndex);
                        AppLogger.debug("FP", "Addingk else group no:" + repeatIndex + ":" + key + " = " + fieldValue);
                        fields.put(key, fieldValue);
                    }
                }

                hasChildren = true;
            }
        }
        return hasChildren;
    }

    public int getBinaryMode() {
        return binaryMode;
    }

    /*
     * Perform a depth first walk on the XML document to store all fields
     */

    private boolean collectAnswers(String prefix, NodeList xmlTree, Map<String, String> fields) {

        boolean hasChildren = false;

        for(int i = 0; i < xmlTree.getLength(); ++i) {
            Node node = xmlTree.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                String fieldName;
                if(prefix.trim().length() > 0) {
                    fieldName = prefix + "/" + node.getNodeName();
                } else {
                    fieldName = node.getNodeName();
                }

                // A text element recurses, finds no element children and then stores its own
                // trimmed text here.
                if(node.hasChildNodes()) {
                    boolean childFields = collectAnswers(fieldName, node.getChildNodes(), fields);
                    if(!childFields) {
                        // Loop has reached end, store leaf node values
                        String fieldValue = node.getTextContent();
                        if(fieldValue != null && fieldValue.trim().length() > 0) {
                            String key = fieldName;
                            AppLogger.debugWithFlag("FP", "Adding " + key + " = " + fieldValue, true);
                            fields.put(key, fieldValue.trim());
                        }
                    }
                } else {
                    // Loop has reached end, store leaf node values
                    String fieldValue = node.getTextContent();
                    if(fieldValue != null && fieldValue.trim().length() > 0) {
                        String key = fieldName;
                        AppLogger.debugWithFlag("FP", "Adding " + key + " = " + fieldValue, true);
                        fields.put(key, fieldValue.trim());
                    }
                }
                hasChildren = true;
            }
        }
        return hasChildren;
    }

    /**
     * Returns the form's stored answers with the current answers to update-rule targets laid over
     * them. Every other answer therefore takes its stored value. Returns null when there is no
     * form id or nothing is stored for it.
     */
    private Map<String, String> loadSavedAnswers(Map<String, String> fields) {
        if(!fields.containsKey(FORM_ID_PROCESSOR_KEY)) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.query(QUESTIONS_TABLE,
                    new String[] {QUESTION_COLUMN, VALUE_COLUMN},
                    FORM_ID_COLUMN + " = ?",
                    new String[] { fields.get(FORM_ID_PROCESSOR_KEY) },
                    null,
                    null,
                    null);
            if(cursor != null && cursor.moveToFirst()) {
                // Start with the form id
                Map<String, String> result = new HashMap<>();
                result.put(FORM_ID_PROCESSOR_KEY, fields.get(FORM_ID_PROCESSOR_KEY));

                // Add old answers
                while(!cursor.isAfterLast()) {
                    result.put(cursor.getString(0), cursor.getString(1));
                    cursor.moveToNext();
                }
                cursor.close();

                // Override with answers to questions which can be updated
                for(String field: updateKeys) {
                    if (fields.containsKey(field)) {
                        result.put(field, fields.get(field));
                    }
                }
                return result;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * On overflow, keeps the low bits.
     */
    public static String toBinaryString(long value, int numBits) throws FormProcessingException {
        return FormProcessor.toPaddedBinary(value, numBits, false);
    }

    /**
     * Pads binary value with leading zeroes to match bit count
     * @param value the value to convert to binary string
     * @param bitCount the number of bits contained in the resulting output
     * @param overflowFill when the value is too large, fill with ones instead of keeping the lowest bits
     * @return the binary string
     * @throws FormProcessingException
     */
    public static String toPaddedBinary(long value, int bitCount, boolean overflowFill) throws FormProcessingException {
        // A bit count of 0 yields "". Examples: 5 in 8 bits is "00000101"; 13 in 3 bits is "101"
        // with overflowFill false and "111" with true. A negative value is cut from its 64-digit
        // two's complement form.
        if(bitCount == 0) {
            return "";
        }

        StringBuilder temp = new StringBuilder(Long.toBinaryString(value));
        if(temp.length() > bitCount) {
            AppLogger.error(LOG_TAG, "Value (" + value + ") too large for bit count (" + bitCount + ")!");
            if (!overflowFill) {
                temp = new StringBuilder(temp.substring(temp.length() - bitCount));
            } else {
                temp = new StringBuilder();
                for (int i = 0; i < bitCount; ++i) {
                    temp.append("1");
                }
            }
        }

        while(temp.length() < bitCount) {
            // prepend 0 chars
            temp.insert(0, PAD_CHARS, 0, Math.min(PAD_CHARS.length, bitCount - temp.length()));
        }
        return temp.toString();
    }

    /**
     * Pads the bits before the first stuffing tag to a whole byte; see stuffBits.
     */
    public static String addStuffing(String string) {
        return stuffBits(string, true);
    }

    /**
     * With processStuffingTag true, the characters before the tag are counted (the -1 drops its
     * '<'), and every "<stuffing>" is replaced by enough zeros to reach a whole byte:
     * "10110<stuffing>11" gives "1011000011". With false, the count is the whole message length: a
     * literal tag is replaced by the zeros, otherwise they are appended. A count already on a byte
     * boundary adds no zeros, and so does a missing tag when true. Null is returned as null.
     */
    public static String stuffBits(String message, boolean processStuffingTag) {
        if(message != null) {
            String stuffing = "";
            int nbBits = (processStuffingTag) ? message.indexOf(STUFFING_TAG) - 1 : message.length();
            if (nbBits > 0) {
                int stuffedBits = (8 - (nbBits % 8)) % 8;
                if(stuffedBits > 0) {
                    stuffing = String.format("%0" + stuffedBits + "d", 0);
                }
                AppLogger.debug(LOG_TAG, "Nb bits before <" + STUFFING_TAG + "> " + nbBits);
                AppLogger.debug(LOG_TAG, "Stuffing with " + stuffedBits + " bits");
            }

            if (message.contains("<" + STUFFING_TAG + ">")) {
                message = message.replace("<" + STUFFING_TAG + ">", stuffing);
            } else if(!processStuffingTag) {
                message += stuffing;
            }
        }
        return message;
    }
}
