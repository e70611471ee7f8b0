/*
 * Writes a resolved value into one field of a given config object by reflection.
 */
package com.midavel.android.app_config;

import java.lang.reflect.Field;

/**
 * Writes the value into a field of a config object.
 */
class ObjectFieldBinding extends Binding {

    private final Object object;
    private final Field field;

    ObjectFieldBinding(Param description, String id, Class valueClass, ParameterGroup group, Object object, Field field) {
        super(description, id, valueClass, group);
        this.object = object;
        this.field = field;
        // Makes private or otherwise inaccessible fields writable, so set below does not fail on
        // access.
        field.setAccessible(true);
    }

    @Override
    void write(Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause; a
            // value of the wrong type still fails in set.
            throw new RuntimeException(e);
        }
    }
}
