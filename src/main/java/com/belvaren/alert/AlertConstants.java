/*
 * Holds a version number and a string value as shared public constants.
 */
package com.belvaren.alert;

public class AlertConstants {

    public static final int VERSION = 2;
    public static final String VALUE = "PLACEHOLDER_PASSWORD";
}
