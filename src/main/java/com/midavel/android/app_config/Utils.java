package com.midavel.android.app_config;

import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class Utils {

    private Utils() {
    }

    static String makeId(String root, String name) {
        // makeId("", "config") gives "config", and makeId("config", "slider") gives
        // "config.slider".
        return root.isEmpty() ? name : root + "." + name;
    }

    /**
     * Flattens a settings tree into raw parameters: every value that is not a JSON object becomes
     * one parameter whose id is the dotted path of keys, e.g. {"config":{"slider":{"enableLeft":true}}}
     * gives "config.slider.enableLeft" = "true". Arrays are kept as their JSON text.
     */
    static Sequence<RawParameter> readRawParametersFromJson(JSONObject json, Parameter.Priority priority) {
        final List<RawParameter> result = new ArrayList<>();
        // A null tree gives an empty sequence.
        if (json != null) {
            read(json, "", priority, result);
        }
        return Sequences.sequence(result);
    }

    private static void read(JSONObject json, String root, Parameter.Priority priority, List<RawParameter> result) {
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = json.opt(key);
            final String id = makeId(root, key);
            // An empty nested object adds nothing.
            if (value instanceof JSONObject) {
                read((JSONObject) value, id, priority, result);
            } else if (value != null && value != JSONObject.NULL) {
                // Numbers and booleans become their text, so true gives "true" and 5 gives "5".
                result.add(new RawParameter(id, value.toString(), priority));
            }
        }
    }
}
