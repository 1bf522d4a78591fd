/*
 * Starts background deletion of one form or one instance record, copies the bundled clsaforms
 * assets into the forms directory, and writes a string into a .bin file under the binary
 * directory. The methods keep no state, and deletion outcomes reach the caller only through the
 * listener it passes.
 */
package com.belvaren.util;

import android.content.Context;

import com.belvaren.AppConstants;
import com.belvaren.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.tasks.DeleteFormsTask;
import org.raltalor.collect.android.tasks.DeleteInstancesTask;

public class FormFileUtils {

  private final static String TAG = "FormFileUtils";

  /**
   * The id is wrapped in a one-element array for execute. The resolver and listener are set first
   * so they are in place when the task runs.
   */
  public static void deleteForms(Context context, long formId, DeleteFormsListener dfl) {
    final Long[] toDelete = {formId};
    DeleteFormsTask dft = new DeleteFormsTask();
    dft.setContentResolver(context.getContentResolver());
    dft.setDeleteListener(dfl);
    dft.execute(toDelete);
  }

  /**
   * Delegates unchanged to deleteInstances.
   */
  public static void deleteInstanceRecord(Context context, long instanceId, DeleteInstancesListener dfl) {
    deleteInstances(context, instanceId, dfl);
  }

  public static void deleteInstances(Context context, long instanceId, DeleteInstancesListener dfl) {
    final Long[] toDelete = {instanceId};
    DeleteInstancesTask dit = new DeleteInstancesTask();
    dit.setContentResolver(context.getContentResolver());
    dit.setDeleteListener(dfl);
    dit.execute(toDelete);
  }


  /**
   * Copies each asset by name into the forms path, overwriting any file of that name. A failure on
   * one file is logged and the loop continues with the next.
   */
  public static void copyAssetForms(Context context) {

    String[] files = null;
    try {
      files = context.getResources().getAssets().list("clsaforms");
    } catch (IOException e) {
      AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
    }

    for (int i = 0; i < files.length; i++) {

      String fileName = files[i];
      AppLogger.debug(TAG, "filename :  " + fileName);

      try {
        InputStream in = context.getResources().getAssets().open("clsaforms" + File.separator + fileName);
        try {
          FileOutputStream out = new FileOutputStream(Collect.FORMS_PATH + File.separator + fileName);
          // The nested finally blocks close the output and then the input, even if copying throws.
          try {
            DialogUtils.copyStream(in, out);
            out.flush();
          } finally {
            out.close();
          }
        } finally {
          in.close();
        }
      } catch (Exception ex) {
        AppLogger.errorWithStackTrace(TAG, ex.getMessage(), ex);
      }
    }
  }

  /**
   * Only the last path part is kept, so form.xml becomes form.bin while data.txt becomes
   * data.txt.bin. The file is written into the binary directory and replaces any earlier one of
   * that name.
   */
  public static void saveAsBin(Context context, String fileNameInFull, String data) {
    AppLogger.debug(TAG, "writeToFile :" + fileNameInFull + "date: " + data);

    File formFile = new File(fileNameInFull);

    String fileNameToSave = formFile.getName();
    if (fileNameToSave.endsWith(".xml")) {
      fileNameToSave = fileNameToSave.replace(".xml", ".bin");
    } else {
      fileNameToSave = fileNameToSave + ".bin";
    }
    FileWriter fileWriter;

    try {
      File rootDirectory = new File(AppConstants.ODK_BINARY_DIR_PATH);
      rootDirectory.mkdirs();

      File absoluteFile = new File(rootDirectory, fileNameToSave);

      fileWriter = new FileWriter(absoluteFile);

      try {
        fileWriter.append(data);
        fileWriter.flush();
      } finally {
        fileWriter.close();
      }

    } catch (IOException e) {

      e.printStackTrace();
    }
  }


}
