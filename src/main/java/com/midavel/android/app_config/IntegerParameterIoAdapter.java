/*
 * Parses the trimmed text as an int; text such as "1.5", or a number beyond the int range, throws
 * NumberFormatException.
 */
package com.midavel.android.app_config;

class IntegerParameterIoAdapter implements ParameterIoAdapter<Integer> {

    @Override
    public Integer read(Parameter parameter) {
        return Integer.parseInt(parameter.value.trim());
    }

    @Override
    public String defaultValue() {
        return "0";
    }
}
