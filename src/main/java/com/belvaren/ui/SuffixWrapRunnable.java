/*
 * Defers a call to wrapSuffixText on the given dialog fragment until the runnable is run.
 */
package com.belvaren.ui;

class SuffixWrapRunnable implements Runnable {
    final EditUnitEmailDialogFragment target;

    SuffixWrapRunnable(EditUnitEmailDialogFragment editUnitEmailDialogFragment) {
        target = editUnitEmailDialogFragment;
    }

    @Override
    public void run() {
        target.wrapSuffixText();
    }
}
