/*
 * Parses the trimmed text as a float; text that is not a number throws NumberFormatException to
 * the caller.
 */
package com.midavel.android.app_config;

class FloatParameterIoAdapter implements ParameterIoAdapter<Float> {

    @Override
    public Float read(Parameter parameter) {
        return Float.parseFloat(parameter.value.trim());
    }

    @Override
    public String defaultValue() {
        return "0";
    }
}
