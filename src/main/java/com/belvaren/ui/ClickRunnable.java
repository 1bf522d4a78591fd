package com.belvaren.ui;

/**
 * Runnable that calls wrapSuffixText on the dialog fragment it was built with.
 */
class ClickRunnable implements Runnable {
    final EditUnitEmailDialogFragment target;

    ClickRunnable(EditUnitEmailDialogFragment editUnitEmailDialogFragment) {
        target = editUnitEmailDialogFragment;
    }

    @Override
    public void run() {
        target.wrapSuffixText();
    }
}
