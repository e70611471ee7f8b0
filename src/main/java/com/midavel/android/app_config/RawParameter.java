package com.midavel.android.app_config;

/**
 * One value read from a settings source, keyed by its full dotted id.
 */
class RawParameter {

    /**
     * For example "config.slider.enableLeft". The value is the text as read from the source.
     */
    final String id;
    final String value;
    final Parameter.Priority priority;

    RawParameter(String id, String value, Parameter.Priority priority) {
        this.id = id;
        this.value = value;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return String.format("%s = %s (%s)", id, value, priority);
    }
}
