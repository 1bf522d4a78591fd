package com.belvaren.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a class for the field it's attached to. Example
 * <p>
 * <pre>
 * <code>
 * class Foo {
 *      ...
 *  }
 *
 * &#064;ClassField(value = Foo.class)
 * Integer foo;
 * </code>
 * </pre>
 *
 */
@Target(value = {ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface ClassField {

    /**
     * The class for this field.
     *
     * @return A class object.
     */
    Class<?> value();
}
