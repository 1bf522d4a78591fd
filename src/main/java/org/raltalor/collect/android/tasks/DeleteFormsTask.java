package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import org.raltalor.collect.android.listeners.DeleteFormsListener;
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * Deletes the given form rows (and, through the provider, their files) off the UI thread, then
 * reports how many were deleted.
 */
public class DeleteFormsTask extends AsyncTask<Long, Void, Integer> {

    private ContentResolver contentResolver;
    private DeleteFormsListener deleteListener;

    @Override
    protected Integer doInBackground(Long... params) {
        int deleted = 0;
        if (params == null || contentResolver == null) {
            return deleted;
        }
        for (Long id : params) {
            Uri deleteForm = Uri.withAppendedPath(FormsProviderAPI.FormsColumns.CONTENT_URI, id.toString());
            deleted += contentResolver.delete(deleteForm, null, null);
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Integer result) {
        contentResolver = null;
        if (deleteListener != null) {
            deleteListener.deleteComplete(result);
        }
    }

    public void setContentResolver(ContentResolver resolver) {
        contentResolver = resolver;
    }

    public void setDeleteListener(DeleteFormsListener listener) {
        deleteListener = listener;
    }
}
