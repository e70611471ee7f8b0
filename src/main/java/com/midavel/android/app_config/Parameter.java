package com.midavel.android.app_config;

/**
 * A value bound to a config field, with the priority of its source.
 */
class Parameter {

    /** Ordered from the weakest source to the strongest. */
    enum Priority {
        LOWEST,
        BASE,
        APP,
        SERVER
    }

    final String id;
    final String value;
    final Priority priority;
    final ParameterGroup group;
    final Param description;

    Parameter(RawParameter rawParameter, ParameterGroup group, Param description) {
        this.id = rawParameter.id;
        this.value = rawParameter.value;
        this.priority = rawParameter.priority;
        this.group = group;
        this.description = description;
    }

    /** The value of another parameter, taken over by this binding. */
    Parameter(Binding binding, Parameter source) {
        // The id, group and description come from the binding, but the source's priority is kept.
        // A value taken over from another parameter competes as strongly as where it came from.
        this(binding, source.value, source.priority);
    }

    /** A default value of the binding's adapter. */
    Parameter(Binding binding, String defaultValue) {
        // LOWEST, so a value from any real source beats an adapter default.
        this(binding, defaultValue, Priority.LOWEST);
    }

    private Parameter(Binding binding, String value, Priority priority) {
        this.id = binding.id;
        this.value = value;
        this.priority = priority;
        this.group = binding.group;
        this.description = binding.description;
    }

    ParameterGroup group() {
        return group;
    }

    /**
     * Orders by id text only. The same id from two sources compares equal.
     */
    static int compareId(Parameter p1, Parameter p2) {
        return p1.id.compareTo(p2.id);
    }

    @Override
    public String toString() {
        return String.format("%s = %s (%s, group %s)", id, value, priority, group.name);
    }
}
