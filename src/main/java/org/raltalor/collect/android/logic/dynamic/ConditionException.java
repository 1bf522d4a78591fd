package org.raltalor.collect.android.logic.dynamic;

/**
 * A rule or condition that cannot be evaluated as written.
 */
public class ConditionException extends Exception {

    public ConditionException(String message) {
        super(message);
    }
}
