package com.belvaren.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Discarded after compilation, so only annotation processors can read this configuration.
 */
@Target(value = {ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface PreferencesConfig {
    // A sentinel for "not set", because annotation members cannot default to null.
    // preferenceFileName and outputClass use "" rather than this value.
    String EMPTY = "*empty*";

    /**
     * The name for the generated 'Preferences' class.
     *
     * @return The fully qualified name.
     */
    String value()
            default EMPTY;

    /**
     * The package name for the generated 'Preferences' class.
     *
     * @return The fully qualified name.
     */
    String packagename()
            default EMPTY;

    /**
     * Specify a file name for the {@link android.content.SharedPreferences}
     * backend.
     *
     * @return The file name to request
     */
    String preferenceFileName()
            default "";

    /**
     * Specify the suffix for the {@link android.content.SharedPreferences} used
     * in the generated class.
     *
     * @return The suffix to use.
     */
    String preferencesSuffix()
            default "Prefs";

    /**
     * Specify the suffix for the generated editor class.
     *
     * @return The suffix to use.
     */
    String editorSuffix()
            default "Editor";

    /**
     * The set of sources this object will use to determine its configuration.
     *
     * @return A list of source classes.
     */
    Class<?>[] sources() default {};

    /**
     * The generated result class to write.
     *
     * @return The name of the output class.
     */
    String outputClass()
            default "";

    /**
     * A flag to define if the generated preferences should use a singleton or not,
     * defaults to true.
     *
     * @return True if the preferences will be a singleton.
     */
    boolean singleton() default true;

    /**
     * A set of constructors to use in the generated class.
     *
     * @return The list of constructors to use.
     */
    String[] preferenceConstructors() default {};

}
