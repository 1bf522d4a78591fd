/*
 * Turns header values of the form name|count, plus numbered titleN properties, into named
 * PropertySection groups. isValid screens a header first. collectTitles then reads the count,
 * gathers that many present titles without scanning past title100, appends the section to the
 * caller's list and returns the index to resume from.
 */
package com.belvaren.contact.model;

import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertySection {
    private List<String> titles;
    private String name;

    public PropertySection(String name, List<String> titles) {
        this.titles = titles;
        this.name = name;
    }

    private static String parseName(String string) {
        return string.split("\\|")[0];
    }

    public List<String> getTitles() {
        return titles;
    }

    public String getName() {
        return name;
    }

    // Reads "titleN" properties from index on until the count given in value is reached, then adds the section.
    public static int collectTitles(String value, int index, Properties properties, List<PropertySection> sections) {
        int num = parseCount(value);
        int i = 0;
        int startIndex = index;
        List<String> titles = new ArrayList<>();
        // Missing indexes are skipped. For "Gear|2" from index 3 with only title3 and title5 set,
        // j=6 adds section "Gear" and returns 6. If the count is never reached, no section is
        // added and the last found index is returned.
        for (int j = index; j <= 100; j++) {
            if (i >= num) {
                sections.add(new PropertySection(parseName(value), titles));
                return startIndex + 1;
            }
            String title = properties.getProperty("title" + j);
            if (title != null) {
                i++;
                titles.add(title);
                startIndex = j;
            }
        }
        return startIndex;
    }

    /**
     * Text that is not an integer once spaces are removed is logged and counts as 0.
     */
    private static int parseCount(String value) {
        String valueSplit =  value.split("\\|")[1];
        try {
            return Integer.parseInt(valueSplit.replace(" ",""));
        }
        catch (NumberFormatException e) {
            AppLogger.errorWithStackTrace(SubmissionDao.TAG,"Cannot parse to integer",e);
            return 0;
        }
    }

    public static boolean isValid(String value) {
        // split drops trailing empty fields, so "Gear|" is rejected here.
        return value.contains("|") && value.split("\\|").length > 1;
    }
}
