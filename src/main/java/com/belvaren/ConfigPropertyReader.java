/*
 * Loads key-value settings as UTF-8 text into one Properties object, either from a caller's stream
 * or from a file in the Collect forms directory. Every load call adds to that same object. A
 * separate helper counts newline bytes in a file.
 */
package com.belvaren;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import com.belvaren.log.AppLogger;

import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.Collect;

public class ConfigPropertyReader {

    /**
     * Shared across calls: a later load overwrites matching keys but keeps keys from earlier
     * loads.
     */
    private Properties properties = new Properties();

    /**
     * The caller owns and closes input; on a read error the error is logged and whatever was
     * loaded so far is returned.
     */
    public Properties loadProperties(InputStream input) {
        try {
            InputStreamReader inputs = new InputStreamReader(input, "UTF-8");
            properties.load(inputs);

        } catch (IOException e) {
            AppLogger.errorWithStackTrace("ConfigPropertyReader", e.toString(), e);
        }
        return properties;
    }

    public Properties loadPropertiesFromForms(String filename) {
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(Collect.FORMS_PATH + File.separator + filename);
            InputStreamReader inputs = new InputStreamReader(ins, "UTF-8");
            properties.load(inputs);
        } catch (IOException e) {
            AppLogger.errorWithStackTrace("ConfigPropertyReader", e.toString(), e);
        } finally {
            IOUtils.closeQuietly(ins);
        }
        return properties;
    }



    /**
     * Counts newline bytes but reports 1 for a non-empty file with none: "a\nb" gives 1, "abc"
     * gives 1, "a\nb\n" gives 2, an empty file gives 0.
     */
    public int countLines(String fullname) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(fullname));
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            boolean empty = true;
            while ((readChars = is.read(c)) != -1) {
                empty = false;
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
            return (count == 0 && !empty) ? 1 : count;
        }finally {
            is.close();
        }

    }

}
