/*
 * Invokes one reflected plugin action method on a fixed receiver with arguments taken from a JSON
 * array. The method's DeserializeArguments setting picks the mode: either each array element is
 * deserialized into the matching parameter type, or the whole array is passed as the only
 * argument. Reflection and JSON failures are rethrown unchecked.
 */
package com.midavel.android.plugin;

import com.midavel.tools.json.JsonUtils;

import flexjson.JSONDeserializer;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;

class ActionExecutor {

	private final Object receiver;
	private final ActionMethodLoader.ActionMethod actionMethod;
	private final Class<?>[] methodArgumentTypes;

	public ActionExecutor(Object receiver, ActionMethodLoader.ActionMethod actionMethod) {
		this.receiver = receiver;
		this.actionMethod = actionMethod;
		// Parameter types are read once here and reused on every execute call.
		this.methodArgumentTypes = actionMethod.method.getParameterTypes();
	}

	public void execute(JSONArray jsonArguments) {
		// In the non-deserializing mode the method must accept exactly one parameter that a
		// JSONArray can be passed to.
		Object[] args = actionMethod.deserializeArguments == JsAPI.DeserializeArguments.YES ?
				deserializeArguments(jsonArguments) :
				new Object[] { jsonArguments };
		executeActionMethodWith(args);
	}

	private Object[] deserializeArguments(JSONArray jsonArguments) {
		// Counts must match exactly; a two-parameter method called with three elements throws
		// before anything is deserialized.
		if (jsonArguments.length() != methodArgumentTypes.length) {
			throw new IllegalArgumentException(String.format(
					"expected %s arguments, got %s", methodArgumentTypes.length, jsonArguments.length()));
		}

		Object[] methodArguments = new Object[jsonArguments.length()];
		JSONDeserializer<Object> deserializer = JsonUtils.createYesNoAwareJsonDeserializer();
		try {
			for (int i = 0; i < methodArguments.length; i++) {
				// Each element is read as its JSON text and deserialized by position, so element i
				// must fit parameter i's type.
				methodArguments[i] = deserializer.deserialize(jsonArguments.getString(i), methodArgumentTypes[i]);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return methodArguments;
	}

	private void executeActionMethodWith(Object[] args) {
		try {
			actionMethod.method.invoke(receiver, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
