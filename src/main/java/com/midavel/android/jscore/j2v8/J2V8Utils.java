/*
 * Converts between V8 handles and plain Java values, JSON and maps for the bridge classes on the
 * JS thread. toMap and toList walk a JS object within a depth budget, releasing each nested handle
 * they read, and use the private SKIP marker to drop undefined values and objects beyond the
 * budget. toJson turns those results into org.json values and releases function handles. toJsValue
 * goes the other way, building V8 objects and arrays recursively and handing other objects to
 * V8JavaAdapter, while add and push store its results by type.
 */
package com.midavel.android.jscore.j2v8;

import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts values between JS and Java. JS to Java reads objects and arrays down to a given depth
 * (deeper ones and undefined values are left out) and keeps functions as V8Function handles. Java to
 * JS turns maps, lists and JSON into JS objects and arrays, and any other object into its exported
 * JS object (see V8JavaAdapter). Call these on the JS thread.
 */
public final class J2V8Utils {

    /**
     * Marker for an entry to leave out, distinct from null, which stands for a JS null and is
     * kept.
     */
    private static final Object SKIP = new Object();

    private J2V8Utils() {
    }

    /**
     * depth counts levels including this one: depth 1 keeps only this object's primitive and
     * function values and drops nested objects, while depth 2 keeps one nested level. The object
     * passed in is not released here.
     */
    public static Map<String, Object> toMap(V8Object object, int depth) {
        if (object == null || object.isUndefined() || object.isReleased()) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : object.getKeys()) {
            Object value = toJava(object.get(key), depth - 1);
            if (value != SKIP) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static List<Object> toList(V8Array array, int depth) {
        if (array == null || array.isReleased()) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        // Skipped entries close up the list, so indices can shift: [1, undefined, 3] becomes [1,
        // 3].
        for (int i = 0; i < array.length(); i++) {
            Object value = toJava(array.get(i), depth - 1);
            if (value != SKIP) {
                list.add(value);
            }
        }
        return list;
    }

    private static Object toJava(Object value, int depth) {
        // Functions come back as live handles and are not released; whoever receives them must
        // release them, as toJson does.
        if (value instanceof V8Function) {
            return value;
        }
        if (value instanceof V8Object) {
            V8Object object = (V8Object) value;
            Object result = SKIP;
            if (!object.isUndefined() && depth > 0) {
                result = object instanceof V8Array ? toList((V8Array) object, depth) : toMap(object, depth);
            }
            // Every other object handle is released here once it is copied, whether it was
            // converted or skipped.
            object.release();
            return result;
        }
        return value;
    }

    /**
     * The object as JSON; functions are left out.
     */
    public static JSONObject toJsonObject(V8Object object, int depth) {
        Object json = toJson(toMap(object, depth));
        // A null map, from an undefined or released object, gives an empty JSONObject.
        return json instanceof JSONObject ? (JSONObject) json : new JSONObject();
    }

    /**
     * The array as JSON; functions are left out.
     */
    public static JSONArray toJsonArray(V8Array array, int depth) {
        Object json = toJson(toList(array, depth));
        return json instanceof JSONArray ? (JSONArray) json : new JSONArray();
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object item = toJson(entry.getValue());
                if (item != SKIP) {
                    try {
                        json.put(String.valueOf(entry.getKey()), item);
                    } catch (JSONException e) {
                        // not a finite number: left out
                    }
                }
            }
            return json;
        }
        if (value instanceof List) {
            JSONArray json = new JSONArray();
            for (Object item : (List<?>) value) {
                Object converted = toJson(item);
                if (converted != SKIP) {
                    json.put(converted);
                }
            }
            return json;
        }
        if (value instanceof V8Function) {
            ((V8Function) value).release();
            return SKIP;
        }
        // A Java null, from a JS null, becomes JSONObject.NULL so the key stays present.
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * A JS object for a Map, a JSONObject or an exported Java object.
     */
    public static V8Object toV8Object(V8 v8, Object value) {
        Object js = toJsValue(v8, value);
        // Values that don't convert to an object, such as a string or null, yield a new empty JS
        // object.
        return js instanceof V8Object ? (V8Object) js : new V8Object(v8);
    }

    public static V8Array toV8Array(V8 v8, JSONArray values) {
        V8Array array = new V8Array(v8);
        for (int i = 0; i < values.length(); i++) {
            // opt returns JSONObject.NULL for JSON nulls, which toJsValue maps to a JS null.
            push(array, toJsValue(v8, values.opt(i)));
        }
        return array;
    }

    public static V8Array toV8Array(V8 v8, Object... values) {
        V8Array array = new V8Array(v8);
        if (values != null) {
            for (Object value : values) {
                push(array, toJsValue(v8, value));
            }
        }
        return array;
    }

    /**
     * A Java value as JS takes it: null, String, Number, Boolean or a handle.
     */
    public static Object toJsValue(V8 v8, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Primitives and existing handles pass through unchanged; a handle passed in is not
        // twinned, so that same handle ends up stored.
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof V8Value) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        // Map keys go through String.valueOf, so a key 1 becomes "1"; values convert recursively.
        if (value instanceof Map) {
            V8Object object = new V8Object(v8);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                add(object, String.valueOf(entry.getKey()), toJsValue(v8, entry.getValue()));
            }
            return object;
        }
        if (value instanceof JSONObject) {
            V8Object object = new V8Object(v8);
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                add(object, key, toJsValue(v8, ((JSONObject) value).opt(key)));
            }
            return object;
        }
        if (value instanceof JSONArray) {
            return toV8Array(v8, (JSONArray) value);
        }
        if (value instanceof Collection) {
            return toV8Array(v8, ((Collection<?>) value).toArray());
        }
        if (value instanceof Object[]) {
            return toV8Array(v8, (Object[]) value);
        }
        // Anything else becomes an exported JS object whose only members are its jsexport ones.
        return V8JavaAdapter.injectObject(value, v8);
    }

    /**
     * Sets {@code object[key]} to a value that toJsValue gave.
     */
    public static void add(V8Object object, String key, Object value) {
        // Integers stay JS integers; Long, Float and other numbers go in as doubles, so a Long
        // beyond 2^53 loses precision.
        if (value == null) {
            object.addNull(key);
        } else if (value instanceof String) {
            object.add(key, (String) value);
        } else if (value instanceof Boolean) {
            object.add(key, (Boolean) value);
        } else if (value instanceof Integer) {
            object.add(key, (Integer) value);
        } else if (value instanceof Number) {
            object.add(key, ((Number) value).doubleValue());
        } else if (value instanceof V8Value) {
            object.add(key, (V8Value) value);
        } else {
            // Other types, such as a Map passed in directly, are converted with toJsValue first
            // and then stored by a second pass.
            add(object, key, toJsValue(object.getRuntime(), value));
        }
    }

    private static void push(V8Array array, Object value) {
        if (value == null) {
            array.pushNull();
        } else if (value instanceof String) {
            array.push((String) value);
        } else if (value instanceof Boolean) {
            array.push((Boolean) value);
        } else if (value instanceof Integer) {
            array.push((Integer) value);
        } else if (value instanceof Number) {
            array.push(((Number) value).doubleValue());
        } else {
            // Anything left must be a V8Value, as toJsValue gives; any other type throws
            // ClassCastException.
            array.push((V8Value) value);
        }
    }
}
