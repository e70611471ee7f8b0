/*
 * Reads "true" in any case or "1", after trimming, as true; any other text, such as "yes" or "0",
 * reads as false.
 */
package com.midavel.android.app_config;

class BooleanParameterIoAdapter implements ParameterIoAdapter<Boolean> {

    @Override
    public Boolean read(Parameter parameter) {
        return Boolean.parseBoolean(parameter.value.trim()) || "1".equals(parameter.value.trim());
    }

    @Override
    public String defaultValue() {
        return "false";
    }
}
