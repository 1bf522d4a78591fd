/*
 * Packs collected files into a report archive, and reads or extracts zip archives. collectFiles
 * must run first: it walks a file or directory tree under the external storage root and records
 * each file's path relative to that root, skipping duplicates. zipReports then writes every
 * recorded file into one archive, with each entry placed under a folder named after the output
 * file. readFirstEntry returns the text of the first entry, and the static unzip extracts every
 * entry into a target directory and refuses entries whose path would leave it.
 */
package com.belvaren.util;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;

import com.belvaren.log.AppLogger;

public class ZipUtils {
    private static final String TAG = "ZipUtils";
    /**
     * Filled by collectFiles and never cleared, so repeated calls on one instance add to the same
     * list that zipReports archives.
     */
    private List<String> relativePaths = new ArrayList<>();
    /**
     * Read once when the class loads; relativePath and zipReports both build paths from it.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getPath();

    public void zipReports(String outputFile) {
        long startTime = System.currentTimeMillis();
        int BUFFER = 1024;
        FileInputStream in = null;
        byte[] buffer = new byte[BUFFER];

        ZipArchiveOutputStream zipOutputStream = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            zipOutputStream = new ZipArchiveOutputStream(fos);
            zipOutputStream.setComment("Thorium report");
            // Strips the reports directory path and the last four characters, e.g. an output file
            // .../Reports/run1.zip gives run1; outputFile must lie in that directory for the
            // substring bounds to hold.
            String prefix = outputFile.substring((storageRoot + File.separator + "thorium" +
                    File.separator + "Reports" + File.separator).length(),
                    outputFile.length() - 4);
            ZipArchiveEntry ze;
            // Iterate over the collected files
            for (String fileName : relativePaths) {
                try {
                    // Entry names keep the relative path under the prefix folder, e.g. the
                    // collected path logs/a.txt becomes run1/logs/a.txt.
                    ze = new ZipArchiveEntry(prefix + File.separator + fileName);
                    zipOutputStream.putArchiveEntry(ze);
                    in = new FileInputStream(storageRoot + File.separator + fileName);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                } catch (ZipException | FileNotFoundException e) {
                    // A bad entry, or a file gone or unreadable since it was collected, is skipped
                    // (its entry stays empty). Any other IOException abandons the whole archive.
                    AppLogger.errorWithStackTrace(TAG, "zipIt exception: " + fileName, e);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    // Finishes the current entry, whether filled or left empty, before the loop
                    // moves on to the next file.
                    zipOutputStream.closeArchiveEntry();
                }
            }
            // Closing here writes out the rest of the archive; the closeQuietly calls below matter
            // only when an exception skipped this line.
            zipOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(zipOutputStream);
            IOUtils.closeQuietly(fos);
            // Uses integer division, so 1999 ms is logged as 1 s.
            AppLogger.debug(TAG, "Zipped in " + (System.currentTimeMillis() - startTime) / 1000 + " s");
        }
    }

    @Nullable
    public String readFirstEntry(@NonNull File file) throws IOException {
        ZipInputStream zis = null;
        String contents = null;
        try {
            //get the zip file content
            zis = new ZipInputStream(new FileInputStream(file));
            //get the zipped file list entry
            ZipEntry entry = zis.getNextEntry();
            // Returns null when the archive is empty or its first entry is a directory; later
            // entries are never read.
            if (entry != null && !entry.isDirectory()) {
                // An unknown size (-1) is read to the end of the entry; the loop below is then
                // skipped. The size is taken once, since reading to the end sets it on the entry.
                long size = entry.getSize();
                byte[] theContents = size < 0 ? IOUtils.toByteArray(zis) : new byte[(int) size];

                long total = 0;
                // read can return fewer bytes than asked for, so the loop repeats until size bytes
                // are in the array.
                while (total < size) {
                    int count = zis.read(theContents, (int) total, (int) (size - total));
                    total += count;
                }

                zis.closeEntry();
                // The bytes are decoded as UTF-8 whatever encoding the entry was written in.
                contents = new String(theContents, "UTF-8");
            }
        } finally {
            IOUtils.closeQuietly(zis);
        }

        return contents;
    }

    private String relativePath(String filePath) {
        // Drops the root and the separator after it, e.g. root/logs/a.txt becomes logs/a.txt; the
        // path must start with the root for this to hold.
        return filePath.substring(storageRoot.length() + 1, filePath.length());
    }

    // Recursively traverse through all directories
    public void collectFiles(File file) {
        if (file.isFile()) {
            final String relativePath = relativePath(file.getPath());
            // contains scans the whole list, so a file reached twice through overlapping calls is
            // recorded only once.
            if (!relativePaths.contains(relativePath)) {
                relativePaths.add(relativePath);
            }
        }
        if (file.isDirectory()) {
            // List all files in the directory
            String[] fileList = file.list();
            // list() returns null for an unreadable directory or an I/O error, which ends this
            // branch without an error.
            if (fileList == null) {
                return;
            }
            // Iterate over the files
            for (String fileName : fileList) {
                collectFiles(new File(file, fileName));
            }
        }
    }

    public static void unzip(@NonNull File zipFile, @NonNull File targetDirectory) throws IOException {
        AppLogger.debug(TAG, "Unzipping " + zipFile.getAbsolutePath());

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                File destFile = new File(targetDirectory, ze.getName());
                // Reject entries that would be written outside the target directory
                if (!destFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    AppLogger.debug(TAG, "Found directory: " + ze.getName());
                    // Means this entry is a directory, so we need to create a directory
                    destFile.mkdirs();
                } else {
                    AppLogger.debug(TAG, "Unzipping " + ze.getName());
                    // Make sure the parent directory exists
                    destFile.getParentFile().mkdirs();
                    // Open an output stream to the destination file and write out the file
                    BufferedOutputStream bos = null;
                    // The parent directories were created just above, so opening the file does not
                    // fail on a missing folder.
                    bos = new BufferedOutputStream(new FileOutputStream(destFile));
                    byte[] buffer = new byte[10000];

                    int bytesRead = 0;
                    try {
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                    } catch (EOFException e) {
                        // A truncated entry keeps the bytes already written, and extraction goes
                        // on to closeEntry and the next entry.
                        AppLogger.warning(TAG, "Caught EOF exception: " + e.getMessage());
                    } finally {
                        bos.close();
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
        } catch (EOFException e) {
            // An EOF while moving between entries ends extraction without an error and keeps the
            // files written so far.
            AppLogger.warning(TAG, "Caught EOF exception: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(zis);
        }
    }
}
