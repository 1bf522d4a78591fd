/*
 * Declares one no-argument, no-result onTrigger callback for implementers.
 */
package com.belvaren.ui.fragment;

public interface ContactSaveFragment {
    void onTrigger();
}
