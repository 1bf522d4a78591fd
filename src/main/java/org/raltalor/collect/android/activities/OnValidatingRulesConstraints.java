package org.raltalor.collect.android.activities;

import androidx.annotation.NonNull;

import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.logic.dynamic.ConditionException;

/**
 * Told by FormController.validateRulesConstraints when a rule blocks the form or cannot be
 * evaluated.
 */
public interface OnValidatingRulesConstraints {
    void onErrorOccurred(@NonNull ConditionException e);

    void onFailedConstraintAppeared(@NonNull FormController.FailedConstraint failedConstraint);
}
