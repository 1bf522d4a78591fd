package org.raltalor.collect.android.utilities;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

public class MediaUtils {

    /**
     * Removes the image's media-store rows and the file itself. Returns the number of rows
     * removed.
     */
    public static int deleteImageFileFromMediaProvider(Context context, String imageFile) {
        int count = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + " = ?", new String[]{imageFile});
        File file = new File(imageFile);
        if (file.exists()) {
            file.delete();
        }
        return count;
    }
}
