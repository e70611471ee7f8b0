package com.midavel.android.app_config;

/**
 * Turns a parameter's text value into the value written to its field.
 */
interface ParameterIoAdapter<T> {

    /**
     * May throw on text it cannot parse.
     */
    T read(Parameter parameter);

    /** Text value used when a parameter with a default has no source. */
    String defaultValue();
}
