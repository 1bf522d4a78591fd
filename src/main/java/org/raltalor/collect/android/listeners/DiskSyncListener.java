package org.raltalor.collect.android.listeners;

public interface DiskSyncListener {
    void SyncComplete(String result);
}
