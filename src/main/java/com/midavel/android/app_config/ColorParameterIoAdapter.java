package com.midavel.android.app_config;

import android.graphics.Color;

/**
 * Reads "#RRGGBB" or "#AARRGGBB" (or a colour name) into an int colour.
 */
class ColorParameterIoAdapter implements ParameterIoAdapter<Integer> {

    @Override
    public Integer read(Parameter parameter) {
        // Color.parseColor throws IllegalArgumentException on text it does not know. The default
        // "#00000000" is fully transparent.
        return Color.parseColor(parameter.value.trim());
    }

    @Override
    public String defaultValue() {
        return "#00000000";
    }
}
