package org.raltalor.collect.android.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers of the form engine.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public static void Log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when it cannot be read.
     */
    public static String getMd5Hash(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot hash " + file, e);
            return null;
        }
    }

    /**
     * Decodes the image at the largest power-of-two reduction that still covers the screen.
     * Null when the file is not an image.
     */
    public static Bitmap getBitmapScaledToDisplay(File f, int screenHeight, int screenWidth) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);

        int heightScale = o.outHeight / Math.max(screenHeight, 1);
        int widthScale = o.outWidth / Math.max(screenWidth, 1);
        int scale = Math.max(Math.max(widthScale, heightScale), 1);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    /**
     * Null on success, else the reason of the failure.
     */
    public static String copyFile(File sourceFile, File destFile) {
        if (!sourceFile.exists()) {
            return "Source file does not exist: " + sourceFile.getAbsolutePath();
        }
        try {
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = null;
            try {
                out = new FileOutputStream(destFile);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            return null;
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy " + sourceFile, e);
            return e.getMessage();
        }
    }
}
