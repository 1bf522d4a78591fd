/*
 * Names the two preference modes, DEFAULT and MULTIPROCESS; no behavior.
 */
package com.belvaren.annotations;

public enum PreferenceMode {
    DEFAULT, MULTIPROCESS
}
