/*
 * File helpers built on java.io and Commons IO: moving a file into a directory by renaming it,
 * deleting a file or a whole tree, emptying a directory, and extracting a zip. unzip writes each
 * file entry under the destination directory and can add a suffix to names through
 * insertBeforeExtension. Entries that resolve outside that directory are rejected through
 * isInsideDirectory.
 */
package com.belvaren.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.log.AppLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ZipFileUtils {
  private final static String TAG = "ZipFileUtils";

  private ZipFileUtils() {

  }

  /**
   * The path string names the target directory, not the new file name.
   */
  public static boolean moveFile(@NonNull File inputFile, @NonNull String outputPath) {
    return moveFileToDirectory(inputFile, new File(outputPath));
  }

  /**
   * A directory is removed with all its contents. For a plain file, the boolean from delete is not
   * checked.
   */
  public static void deleteFileOrDirectory(File file) {

    if (file != null && file.exists()) {
      try {
        if (file.isDirectory()) {
          FileUtils.deleteDirectory(file);
        } else {
          file.delete();
        }

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Fails when the target exists as a file or cannot be created; otherwise it renames the file
   * into it under the same name. renameTo does not copy, so a move across file systems returns
   * false.
   */
  public static boolean moveFileToDirectory(@NonNull File inputFile, @NonNull File dir) {
    if (dir.exists() && !dir.isDirectory()) {
      AppLogger.error(TAG, dir.getName() + " is not a directory");
      return false;
    }

    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        return false;
      }
    }

    return inputFile.renameTo(new File(dir, inputFile.getName()));
  }

  public static String getFileName(String filePath) {
    File absoluteFile = new File(filePath);

    return absoluteFile.getName();
  }

  /**
   * Throws for a name that does not end in .zip, ignoring case. Otherwise it reads the entries in
   * order and returns the written files in that order. Directory entries are skipped, since each
   * file's parent folders are made from its own path.
   */
  @NonNull
  public static List<File> unzip(@NonNull File zipFile, @NonNull String destDir, @Nullable String suffix) {
    List<File> unzippedFiles = new ArrayList<>();

    if (!zipFile.getName().toLowerCase().endsWith(".zip")) {
      throw new IllegalArgumentException("The specified file is not a zip. File: " + zipFile);
    }

    ZipInputStream zipInputStream = null;
    BufferedOutputStream bufferedOutputStream = null;
    try {
      //open the zip file as a zip stream
      zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
      ZipEntry zipEntry;
      // Each entry is copied in chunks of up to 10000 bytes through this shared buffer.
      byte[] buffer = new byte[10000];

      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        if (zipEntry.isDirectory()) {
          continue;
        }

        AppLogger.debug(TAG, "Trying to unzip: " + zipEntry.getName());
        AppLogger.debug(TAG, "Destination Directory: " + destDir);

        String fileName = zipEntry.getName();
        //copy the file
        File destFile = null;
        // The suffix goes before the last dot of the file name only. For example, "a/form.xml"
        // with "_2" becomes "a/form_2.xml", and "v1.0/data" becomes "v1.0/data_2".
        destFile = new File(destDir, fileName);
        if (suffix != null) {
          destFile = new File(destFile.getParentFile(), insertBeforeExtension(destFile.getName(), suffix));
        }
        // Canonical paths resolve .. segments and links, so an entry such as ../x, which would
        // land beside destDir, is skipped and logged. An IOException while resolving falls into
        // the outer catch and undoes the extraction.
        if (!isInsideDirectory(new File(destDir, "."), destFile)) {
          AppLogger.error(TAG, "Skipping entry outside destination directory: " + zipEntry.getName());
          continue;
        }
        destFile.getParentFile().mkdirs();

        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destFile));

        int readBytes;
        //read the entry from zip file and extract it to disk
        do {
          // read returns -1 at the end of the current entry, which ends the loop.
          readBytes = zipInputStream.read(buffer, 0, buffer.length);
          if (readBytes > 0) {
            bufferedOutputStream.write(buffer, 0, readBytes);
          }

          String msg = "Read " + readBytes + " of " + zipEntry.getSize() + " bytes.";
          AppLogger.debug(TAG, msg);
        } while (readBytes > 0);

        unzippedFiles.add(destFile);

        // Each stream is closed per entry, and the finally block closes the last one a second
        // time.
        bufferedOutputStream.close();
        zipInputStream.closeEntry();
        AppLogger.debug(TAG, "destFile name: " + destFile.getName());
        AppLogger.debug(TAG, "destFile path : " + destFile.getAbsolutePath());
      }

    } catch (IOException ioe) {
      AppLogger.errorWithStackTrace(TAG, "Unable to extract file", ioe);
      // Files already extracted are removed, so a failed zip leaves none that no caller records.
      for (File unzippedFile : unzippedFiles) {
        unzippedFile.delete();
      }
      unzippedFiles.clear();

    } finally {
      try {
        if (zipInputStream != null) {
          zipInputStream.close();
        }

        if (bufferedOutputStream != null) {
          bufferedOutputStream.close();
        }
      } catch (IOException e) {
        // Ignored
      }
    }

    // The zip is deleted only when at least one file was extracted and no entry failed. On
    // failure an empty list is returned.
    if (!unzippedFiles.isEmpty()) {
      zipFile.delete();
    }

    return unzippedFiles;
  }

  /**
   * A separator is appended to the directory path so that a sibling sharing its prefix does not
   * match. With dir /data/out, /data/out2/f is rejected while /data/out/f is accepted.
   */
  private static boolean isInsideDirectory(@NonNull File dir, @NonNull File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath = dirPath + File.separator;
    }
    return filePath.startsWith(dirPath);
  }

  /**
   * A leading dot counts as the start of the extension, so .config with _2 gives _2.config.
   */
  public static String insertBeforeExtension(@NonNull String originalFileName, @NonNull String stringToAdd) {

    if (originalFileName.contains(".")) {
      int lastIndexOfDot = originalFileName.lastIndexOf(".");
      String fileNameWithoutExtension = originalFileName.substring(0, lastIndexOfDot);

      String beforeFix = fileNameWithoutExtension + stringToAdd;
      String extension = originalFileName.substring(lastIndexOfDot);

      return beforeFix + extension;

    } else {
      return originalFileName + stringToAdd;
    }
  }

  /**
   * Cleans the directory, i.e.: deletes all the files but not the directory path
   *
   * @param dir directory that is to be cleaned
   */
  public static void clearDirectory(File dir) {

    // A missing path is also not a directory, so it is logged and left alone. A failure while
    // cleaning is logged without the exception.
    if (!dir.isDirectory()) {
      AppLogger.error(TAG, dir.getName() + " is not a directory");
      return;
    }

    try {
      FileUtils.cleanDirectory(dir);
    } catch (IOException e) {
      AppLogger.error(TAG, "Unable to clean " + dir.getName());
    }
  }
}
