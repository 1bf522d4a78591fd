package com.belvaren.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for methods.
 */
@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface MethodMarker {
}
