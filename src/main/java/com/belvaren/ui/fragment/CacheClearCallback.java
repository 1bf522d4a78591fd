package com.belvaren.ui.fragment;

import android.widget.Toast;

import com.belvaren.tasks.CacheCleanTask;
import com.belvaren_marlin.R;

/**
 * Tells the admin whether the forms cache folder was emptied.
 */
class CacheClearCallback implements CacheCleanTask.CleanupCallback {

    private final ClearFormsCacheListener listener;

    CacheClearCallback(ClearFormsCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        if (listener.fragment.getActivity() != null) {
            Toast.makeText(listener.fragment.getActivity(), R.string.toast_cache_cleared, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure() {
        if (listener.fragment.getActivity() != null) {
            Toast.makeText(listener.fragment.getActivity(), R.string.toast_cache_clear_failed, Toast.LENGTH_LONG).show();
        }
    }
}
