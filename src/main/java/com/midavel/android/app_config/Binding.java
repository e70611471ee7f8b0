/*
 * Ties a settings parameter to the place its value is written, keeping the annotation, the full
 * id, the value type and the deprecation group; subclasses decide whether that place is a field or
 * a dictionary key.
 */
package com.midavel.android.app_config;

/**
 * Where a resolved parameter value is written.
 */
abstract class Binding {

    final Param description;
    final String id;
    /**
     * The type the adapter reads into, which may differ from the target's declared type.
     */
    final Class valueClass;
    final ParameterGroup group;

    Binding(Param description, String id, Class valueClass, ParameterGroup group) {
        this.description = description;
        this.id = id;
        this.valueClass = valueClass;
        this.group = group;
    }

    Param description() {
        return description;
    }

    abstract void write(Object value);

    @Override
    public String toString() {
        return String.format("%s: %s (group %s)", id, valueClass.getSimpleName(), group.name);
    }
}
