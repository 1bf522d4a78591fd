package org.raltalor.collect.android.listeners;

public interface DeleteFormsListener {
    void deleteComplete(int deletedForms);
}
