/*
 * Unpacks a received zip into the inbox directory, passing a timestamp suffix to the unzip helper.
 * It registers every extracted file with the repository before returning the list.
 */
package com.belvaren.fes;

import androidx.annotation.NonNull;

import com.belvaren.fes.db.FesContract;
import com.belvaren.fes.db.FesRepository;
import com.belvaren.util.ZipFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FesFiles {

    private FesFiles(){}

    public static List<File> listTimestampedFiles(FesRepository repository, @NonNull File zip) {
        List<File> files = ZipFileUtils.unzip(zip, FesContract.INBOX_DIR, FesFiles.timestampSuffix());

        // Record each extracted file in the inbox
        for (File file: files) {
            repository.insertInboxFile(file);
        }

        return files;
    }

    /**
     * Builds an underscore followed by 14 digits of local time: year, month, day, 24-hour hour,
     * minute and second. The English locale keeps the digits ASCII whatever the device locale.
     */
    public static String timestampSuffix(){
        String formatPattern = "yyyyMMddHHmmss";
        String format = new SimpleDateFormat(formatPattern, Locale.ENGLISH).format(new Date());
        return "_" + format;
    }
}
