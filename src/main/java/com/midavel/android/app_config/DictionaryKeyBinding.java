/*
 * Writes a resolved value into a Dictionary under one key, as used for maps of entries such as the
 * offline file list.
 */
package com.midavel.android.app_config;

/**
 * Writes the value under one key of a {@link Dictionary}.
 */
class DictionaryKeyBinding extends Binding {

    private final Dictionary dictionary;
    private final String key;

    DictionaryKeyBinding(Param description, String id, Class valueClass, ParameterGroup group, Dictionary dictionary, String key) {
        super(description, id, valueClass, group);
        this.dictionary = dictionary;
        this.key = key;
    }

    @Override
    void write(Object value) {
        // Writing the same key again replaces the value but keeps the key's first position in the
        // insertion order.
        dictionary.put(key, value);
    }
}
