/*
 * Passes the text through unchanged, without trimming as the other adapters do; the default is
 * empty.
 */
package com.midavel.android.app_config;

class StringParameterIoAdapter implements ParameterIoAdapter<String> {

    @Override
    public String read(Parameter parameter) {
        return parameter.value;
    }

    @Override
    public String defaultValue() {
        return "";
    }
}
