/*
 * Finds by reflection the methods a modular plugin exposes to JS: the plugin class's own JsAPI
 * methods come first, then each module class from its UseModules annotation in listed order. Each
 * method found is paired with an origin, which tells whether it belongs to the plugin (null module
 * class) or to a module, and with its argument-deserialization mode.
 */
package com.midavel.android.plugin;

import com.googlecode.totallylazy.Pair;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Collects the {@link JsAPI} methods of a plugin class and of the modules it declares with {@link UseModules}. */
class ActionMethodLoader {

	/**
	 * A reflected action and how its arguments are passed, copied from its JsAPI annotation.
	 */
	static class ActionMethod {
		final Method method;
		final JsAPI.DeserializeArguments deserializeArguments;

		ActionMethod(Method method, JsAPI.DeserializeArguments deserializeArguments) {
			this.method = method;
			this.deserializeArguments = deserializeArguments;
		}
	}

	/**
	 * All methods collected from the same class share one origin instance.
	 */
	static class ActionMethodOrigin {
		/** Null for actions of the plugin itself. */
		private final Class<? extends PluginModule> moduleClass;

		ActionMethodOrigin(Class<? extends PluginModule> moduleClass) {
			this.moduleClass = moduleClass;
		}

		boolean isFromModule() {
			return moduleClass != null;
		}

		Class<? extends PluginModule> getModuleClass() {
			return moduleClass;
		}
	}

	private final Class<? extends ModularizedCordovaPlugin> pluginClass;

	ActionMethodLoader(Class<? extends ModularizedCordovaPlugin> pluginClass) {
		this.pluginClass = pluginClass;
	}

	/** The plugin's own actions, then those of each declared module. */
	List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods() {
		// collect returns an ArrayList, so the module results can be appended to it.
		List<Pair<ActionMethodOrigin, ActionMethod>> result = collect(pluginClass, new ActionMethodOrigin(null));
		// UseModules is @Inherited, so a plugin subclass also gets the modules declared on a
		// superclass.
		UseModules modules = pluginClass.getAnnotation(UseModules.class);
		if (modules != null) {
			for (Class<? extends PluginModule> moduleClass : modules.value()) {
				result.addAll(loadActionMethods(moduleClass));
			}
		}
		return result;
	}

	List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods(Class<? extends PluginModule> moduleClass) {
		return collect(moduleClass, new ActionMethodOrigin(moduleClass));
	}

	private static List<Pair<ActionMethodOrigin, ActionMethod>> collect(Class<?> clazz, ActionMethodOrigin origin) {
		List<Pair<ActionMethodOrigin, ActionMethod>> result = new ArrayList<>();
		// getMethods returns only public methods, inherited ones included, in no set order;
		// annotated methods that are not public are not found.
		for (Method method : clazz.getMethods()) {
			JsAPI jsAPI = method.getAnnotation(JsAPI.class);
			if (jsAPI != null) {
				// Modules may be package-private classes.
				method.setAccessible(true);
				result.add(Pair.pair(origin, new ActionMethod(method, jsAPI.deserializeArguments())));
			}
		}
		return result;
	}
}
