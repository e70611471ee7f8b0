package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link ModularizedCordovaPlugin} or of one of its {@link PluginModule}s as a
 * JS action; the action name is the method name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsAPI {

	/** API version that introduced the action. */
	int version();

	/** NO: the method takes the raw JSONArray; YES: each element is deserialized into a parameter. */
	DeserializeArguments deserializeArguments() default DeserializeArguments.NO;

	/**
	 * ActionMethodLoader reads this at runtime, which is why the annotation has RUNTIME retention.
	 * The value is kept beside each method.
	 */
	enum DeserializeArguments {
		YES, NO
	}
}
