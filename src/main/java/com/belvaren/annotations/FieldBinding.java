package com.belvaren.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept in class files but not at run time, so tools that read compiled classes can see it and
 * reflection cannot.
 */
@Target(value = {ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface FieldBinding {

    /**
     * The name of the preference to get.
     *
     * @return A string representing the preference name, if empty, then use field
     * name.
     */
    String name()
            default "";

    /**
     * The source container class.
     *
     * @return A class with the container.
     */
    Class<?> source()
            default Void.class;

    /**
     * The default value when the field is null.
     *
     * @return A result of <code>R.string.name</code>
     */
    int defaultRes()
            default 0;
}
