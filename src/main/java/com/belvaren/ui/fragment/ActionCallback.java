/*
 * Single-method callback contract that lets a caller trigger an action without passing any
 * arguments.
 */
package com.belvaren.ui.fragment;

public interface ActionCallback {
    void onAction();
}
