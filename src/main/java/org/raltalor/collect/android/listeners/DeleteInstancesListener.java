package org.raltalor.collect.android.listeners;

public interface DeleteInstancesListener {
    void deleteComplete(int deletedInstances);
}
