/*
 * Reads values out of org.json objects and arrays as totallylazy Option or Either values, so a
 * missing key or a wrong type gives an empty or failed result. Curried forms bind the key or the
 * object first, ready for use in Sequence maps. Bulk readers walk every key or index and pass each
 * entry through the per-key Either helpers. A second group treats dotted strings such as "a.b.c"
 * as paths into nested objects, to filter lists of objects, read one value, or write changes into
 * an object in place. A flexjson deserializer factory reads "yes" and "true" text as booleans.
 */
package com.midavel.tools.json;

import android.support.annotation.Nullable;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callable2;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.numbers.Integers;

import flexjson.JSONDeserializer;
import flexjson.ObjectBinder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and share no state, so calls can come in any order.
 */
public class JsonUtils {

    /**
     * JSONObject
     */

    public static Option<Boolean> optBoolean(final JSONObject json, final String key) {
        // has() checks only that the key is present, so a value that can't be read as a boolean
        // still gives some(false), org.json's fallback. The int, long and double readers below
        // work the same way, with 0 or NaN as the fallback.
        return json.has(key) ? Option.some(json.optBoolean(key)) : Option.none();
    }

    public static Callable1<JSONObject, Option<Boolean>> optBoolean(final String key) {
        // Curried form: binds the key now and reads from whichever object the returned function is
        // later applied to.
        return json -> optBoolean(json, key);
    }

    public static Option<Integer> optInt(final JSONObject json, final String key) {
        return json.has(key) ? Option.some(json.optInt(key)) : Option.none();
    }

    public static Callable1<JSONObject, Option<Integer>> optInt(final String key) {
        return json -> optInt(json, key);
    }

    public static Option<Long> optLong(final JSONObject json, final String key) {
        return json.has(key) ? Option.some(json.optLong(key)) : Option.none();
    }

    public static Callable1<JSONObject, Option<Long>> optLong(final String key) {
        return json -> optLong(json, key);
    }

    public static Option<Double> optDouble(final JSONObject json, final String key) {
        return json.has(key) ? Option.some(json.optDouble(key)) : Option.none();
    }

    public static Callable1<JSONObject, Option<Double>> optDouble(final String key) {
        return json -> optDouble(json, key);
    }

    public static Option<String> optString(final JSONObject json, final String key) {
        // No has() check is needed here: the null fallback turns a missing key into none. A
        // present value of another type comes back as its string form, e.g. 5 becomes "5".
        return Option.option(json.optString(key, null));
    }

    public static Callable1<JSONObject, Option<String>> optString(final String key) {
        return json -> Option.option(json.optString(key, null));
    }

    public static Option<String> optString(final JSONArray json, final int i) {
        // Same rule by index: an index past the end gives none.
        return Option.option(json.optString(i, null));
    }

    public static Callable1<JSONArray, Option<String>> optString(final int i) {
        return json -> Option.option(json.optString(i, null));
    }

    public static Option<JSONObject> optJson(final JSONObject json, final String key) {
        // optJSONObject gives null both when the key is missing and when the value is not an
        // object, so both cases become none. optJsonArray below works the same way for arrays.
        return Option.option(json.optJSONObject(key));
    }

    public static Callable1<JSONObject, Option<JSONObject>> optJson(final String key) {
        return json -> optJson(json, key);
    }

    public static Option<JSONArray> optJsonArray(final JSONObject json, final String key) {
        return Option.option(json.optJSONArray(key));
    }

    public static Callable1<JSONObject, Option<JSONArray>> optJsonArray(final String key) {
        return json -> optJsonArray(json, key);
    }

    public static String[] stringify(JSONArray jsonArray) throws JSONException {
        // The result has the JSON array's length and keeps its order. Any JSONException from
        // getString stops the copy and propagates to the caller.
        final String[] result = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            result[i] = jsonArray.getString(i);
        }
        return result;
    }

    public static Sequence<String> iterateJson(final JSONObject json) {
        // The lambda calls keys() each time the Iterable is iterated, so the returned Sequence can
        // be traversed more than once, and each pass starts from a fresh key iterator.
        final Iterable<String> it = json::keys;
        return Sequences.sequence(it);
    }

    public static Pair<Sequence<Pair<String, Boolean>>, Sequence<Exception>> jsonBooleans(final JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherBoolean);
    }

    public static Pair<Sequence<Pair<String, Integer>>, Sequence<Exception>> jsonInts(final JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherInt);
    }

    public static Pair<Sequence<Pair<String, Long>>, Sequence<Exception>> jsonLongs(final JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherLong);
    }

    public static Pair<Sequence<Pair<String, Double>>, Sequence<Exception>> jsonDoubles(final JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherDouble);
    }

    public static Pair<Sequence<Pair<String, String>>, Sequence<Exception>> jsonStrings(final JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherString);
    }

    public static Pair<Sequence<Pair<String, JSONArray>>, Sequence<Exception>> jsonArrays(final JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherArray);
    }

    public static Pair<Sequence<Pair<String, JSONObject>>, Sequence<Exception>> jsonObjects(final JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherJson);
    }

    private static <JsonEntity> Pair<Sequence<Pair<String, JsonEntity>>, Sequence<Exception>> jsonEntities(final JSONObject json, final Callable2<JSONObject, String, Either<Exception, JsonEntity>> fn) {
        // Pairs every key with the Either from fn, then moves the key inside each right so that a
        // success becomes a (key, value) pair. A left keeps only its exception, so a failed entry
        // can't be traced back to its key. The return type holds successes first and exceptions
        // second. Example: {"a":1,"b":"x"} read with eitherInt gives ("a",1) and one exception for
        // "b".
        return Fn.partitionEithers(iterateJson(json)
                .map(k -> Pair.pair(k, Functions.call(fn, json, k)))
                .map(entityPair -> entityPair.second().map(value -> Pair.pair(entityPair.first(), value))));
    }

    public static Sequence<Either<Exception, Boolean>> jsonBooleans(final JSONArray json) {
        // Unlike the JSONObject overloads, results are not split: there is one Either per index,
        // in index order, so a failed element keeps its position.
        return iterateJson(json).map(Exceptions.either(json::getBoolean));
    }

    public static Sequence<Either<Exception, Integer>> jsonInts(final JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getInt));
    }

    public static Sequence<Either<Exception, Long>> jsonLongs(final JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getLong));
    }

    public static Sequence<Either<Exception, Double>> jsonDoubles(final JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getDouble));
    }

    public static Sequence<Either<Exception, String>> jsonStrings(final JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getString));
    }

    public static Sequence<Either<Exception, JSONArray>> jsonArrays(final JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getJSONArray));
    }

    public static Sequence<Either<Exception, JSONObject>> jsonObjects(final JSONArray json) {
        return iterateJson(json).map(Exceptions.either(json::getJSONObject));
    }

    public static Sequence<Integer> iterateJson(final JSONArray json) {
        // Takes indices from an unbounded range starting at 0, cut to the array's length: a length
        // of 3 gives 0, 1, 2, and an empty array gives an empty sequence.
        return Integers.range(0).take(json.length());
    }

    /**
     * JSONObject::getX helpers
     */

    public static Either<Exception, Boolean> eitherBoolean(final JSONObject json, final String key) {
        // These per-key readers are what the bulk JSONObject methods pass to jsonEntities. Each
        // one runs a throwing org.json getter and reports the outcome as an Either whose left side
        // is an Exception, such as a missing key.
        return Either.either(() -> json.getBoolean(key));
    }

    public static Either<Exception, Integer> eitherInt(final JSONObject json, final String key) {
        return Either.either(() -> json.getInt(key));
    }

    public static Either<Exception, Long> eitherLong(final JSONObject json, final String key) {
        return Either.either(() -> json.getLong(key));
    }

    public static Either<Exception, Double> eitherDouble(final JSONObject json, final String key) {
        return Either.either(() -> json.getDouble(key));
    }

    public static Either<Exception, String> eitherString(final JSONObject json, final String key) {
        return Either.either(() -> json.getString(key));
    }

    public static Either<Exception, JSONArray> eitherArray(final JSONObject json, final String key) {
        return Either.either(() -> json.getJSONArray(key));
    }

    public static Either<Exception, JSONObject> eitherJson(final JSONObject json, final String key) {
        return Either.either(() -> json.getJSONObject(key));
    }

    /**
     * JSONObject::getX applier
     */

    public static Callable1<String, Either<Exception, Boolean>> eitherBoolean(final JSONObject json) {
        // Applier form: fixes the object and takes the key later, the reverse of the curried opt
        // readers, so a sequence of keys can be mapped straight to Eithers.
        return Exceptions.either(json::getBoolean);
    }

    public static Callable1<String, Either<Exception, Integer>> eitherInt(final JSONObject json) {
        return Exceptions.either(json::getInt);
    }

    public static Callable1<String, Either<Exception, Long>> eitherLong(final JSONObject json) {
        return Exceptions.either(json::getLong);
    }

    public static Callable1<String, Either<Exception, Double>> eitherDouble(final JSONObject json) {
        return Exceptions.either(json::getDouble);
    }

    public static Callable1<String, Either<Exception, String>> eitherString(final JSONObject json) {
        return Exceptions.either(json::getString);
    }

    public static Callable1<String, Either<Exception, JSONArray>> eitherArray(final JSONObject json) {
        return Exceptions.either(json::getJSONArray);
    }

    public static Callable1<JSONObject, Either<Exception, JSONObject>> eitherJson(final String key) {
        // The key is fixed here, and a new wrapped getter is built for each object the function is
        // applied to.
        return arg -> Exceptions.either(arg::getJSONObject).apply(key);
    }

    public static Callable1<String, Either<Exception, JSONObject>> eitherJson(final JSONObject json) {
        return Exceptions.either(json::getJSONObject);
    }

    public static JSONDeserializer createYesNoAwareJsonDeserializer() {
        // Registers booleanFromString for Boolean targets, so those values go through it instead
        // of flexjson's default conversion.
        final JSONDeserializer deserializer = new JSONDeserializer();
        deserializer.use(Boolean.class, JsonUtils::booleanFromString);
        return deserializer;
    }

    private static Object booleanFromString(final ObjectBinder context, final Object value, final Type targetType, final Class targetClass) {
        // Only the text matters: "yes" or "true" in any case gives true, and everything else gives
        // false. For example, "YES" gives true, while "no", "1" and "" give false. A real boolean
        // true also works, because its toString is "true".
        final String str = value.toString();
        return str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("true");
    }

    public static List<JSONObject> findObjectsByFilter(final List<JSONObject> arr, final JSONObject filter) throws JSONException {
        // With no filter keys the loop never runs, and this empty list is returned rather than the
        // input list.
        List<JSONObject> items = new ArrayList<JSONObject>();
        Iterator<String> iter = filter.keys();
        boolean firstKey = true;
        while (iter.hasNext()) {
            if (firstKey) {
                firstKey = false;
                // The first key starts from the whole input, and each later key narrows the
                // previous result, so an object must match every key.
                items = arr;
            }
            String fltKey = iter.next();
            // Each filter value is read as text, with "" as the fallback, so matching is by string
            // form: {"age":"30"} matches an item whose age is the number 30.
            items = findObjectsByOneFilter(items, new android.util.Pair<String, String>(fltKey, filter.optString(fltKey, "")));
            // Stops early once nothing is left. Later keys could only keep the list empty, so the
            // result is the same either way.
            if (items.isEmpty() && iter.hasNext()) {
                break;
            }
        }
        return items;
    }

    public static List<JSONObject> findObjectsByOneFilter(final List<JSONObject> arr, final android.util.Pair<String, String> filter) throws JSONException {
        final List<JSONObject> items = new ArrayList<JSONObject>();
        // Splits the key on dots into a path, e.g. "user.address.city" becomes three segments that
        // are walked from each object.
        final String[] filterKeys = filter.first.split("\\.");
        for (JSONObject obj : arr) {
            JSONObject testObj = obj;
            for (int k = 0; k < filterKeys.length; k++) {
                // A missing segment, or an intermediate value that is not an object, ends the walk
                // for this object without adding it.
                if (testObj.has(filterKeys[k])) {
                    if (k == filterKeys.length - 1) {
                        final String filterVal = testObj.optString(filterKeys[k], null);
                        // Only the final segment is compared, as a string. The outer object from
                        // the list is added, not the nested object that holds the value.
                        if (filterVal != null && filter.second.equals(filterVal)) {
                            items.add(obj);
                        }
                    } else {
                        Object oValue = testObj.get(filterKeys[k]);
                        if (oValue instanceof JSONObject) {
                            testObj = (JSONObject) oValue;
                        } else
                            break;
                    }
                } else
                    break;
            }
        }
        return items;
    }

    public static @Nullable
    Object findKeyPathValue(JSONObject curNode, final String filter) throws JSONException {
        // Walks curNode down the dotted path the same way findObjectsByOneFilter does. Reassigning
        // the parameter does not change the caller's reference.
        final String[] filterKeys = filter.split("\\.");
        for (int k = 0; k < filterKeys.length; k++) {
            if (curNode.has(filterKeys[k])) {
                if (k == filterKeys.length - 1) {
                    final String filterVal = curNode.optString(filterKeys[k], null);
                    if (filterVal != null) {
                        // Returns the string form of the value, not the raw JSON value, even
                        // though the return type is Object; a nested object comes back as its JSON
                        // text.
                        return filterVal;
                    }
                } else {
                    Object oValue = curNode.get(filterKeys[k]);
                    if (oValue instanceof JSONObject) {
                        curNode = (JSONObject) oValue;
                    } else
                        return null;
                }
            } else
                return null;
        }
        return null;
    }

    public static boolean checkObjectByFilters(final JSONObject obj, final JSONObject filters) {
        final Iterator<String> iter = filters.keys();
        while (iter.hasNext()) {
            final String key = iter.next();
            // Uses the same dotted-path rule as the list filter, but walks with opt, so a missing
            // segment simply gives null.
            final String[] keys = key.split("\\.");
            Object value = obj.opt(keys[0]);
            for (int i = 1; i < keys.length; i++) {
                if (value == null || !(value instanceof JSONObject)) {
                    return false;
                }
                value = ((JSONObject) value).opt(keys[i]);
            }
            // Compares raw values with equals, not their string forms. So a number 30 in obj does
            // not match "30" in filters, unlike in findObjectsByFilter. Every filter key must
            // match, and an empty filters object returns true.
            if (value == null || !value.equals(filters.opt(key))) {
                return false;
            }
        }
        return true;
    }

    public static void updateItem(final JSONObject obj, final JSONObject modifications) throws JSONException {
        // Changes obj in place, applying one modification key at a time in the iteration order of
        // modifications.
        final Iterator<String> iter = modifications.keys();
        while (iter.hasNext()) {
            final String key = iter.next();
            final String[] keys = key.split("\\.");
            updateItem(obj, keys, modifications.opt(key));
        }
    }

    public static void updateItem(final JSONObject obj, final String[] fields, final Object newValue) throws JSONException {
        // fields holds the remaining path segments, and each recursion drops the first one, e.g.
        // ["a","b","c"] becomes ["b","c"] one level down.
        if (obj.has(fields[0])) {
            if (fields.length > 1) {
                final Object value = obj.opt(fields[0]);
                // An existing value that is not an object can't take the rest of the path, so this
                // change is skipped and no error is raised.
                if (value instanceof JSONObject) {
                    updateItem((JSONObject) value, Arrays.copyOfRange(fields, 1, fields.length), newValue);
                }
            } else {
                // This is the last segment, so put replaces any existing value under it.
                obj.put(fields[0], newValue);
            }
        } else {
            obj.put(fields[0], newValue);
        }
    }
}
