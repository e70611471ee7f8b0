package com.midavel.android.app_config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a config field that {@link ParameterResolver} fills from the settings sources.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface Param {

    /** Name of the parameter under its parent's id. */
    String name();

    /** Parameters of one group are removed together on deprecation; empty gives a group of its own. */
    String group() default "";

    /** Value type when it differs from the field's type (e.g. Color for an int field); void means the field's type. */
    Class valueClass() default void.class;

    /** Id of a parameter that wins over this one. */
    String overriddenBy() default "";

    /** Id of the parameter that replaces this one. */
    String deprecatedBy() default "";

    /** Id of a parameter whose value is used when this one has none. */
    String fallback() default "";

    /** Whether the value adapter's default applies when no source has a value. */
    boolean hasDefaultValue() default false;
}
