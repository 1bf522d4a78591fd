package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import org.raltalor.collect.android.listeners.DeleteInstancesListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Deletes the given instance rows (and, through the provider, their folders) off the UI thread, then
 * reports how many were deleted.
 */
public class DeleteInstancesTask extends AsyncTask<Long, Void, Integer> {

    private ContentResolver contentResolver;
    private DeleteInstancesListener deleteListener;

    @Override
    protected Integer doInBackground(Long... params) {
        int deleted = 0;
        if (params == null || contentResolver == null) {
            return deleted;
        }
        for (Long id : params) {
            Uri deleteInstance = Uri.withAppendedPath(InstanceProviderAPI.InstanceColumns.CONTENT_URI, id.toString());
            deleted += contentResolver.delete(deleteInstance, null, null);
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

    public void setDeleteListener(DeleteInstancesListener listener) {
        deleteListener = listener;
    }
}
