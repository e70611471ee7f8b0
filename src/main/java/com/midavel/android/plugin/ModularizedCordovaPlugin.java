/*
 * Lets a Cordova plugin dispatch action strings to annotated methods declared on the plugin itself
 * or on plugin module classes. The annotated methods for each plugin subclass are found once and
 * cached statically, together with those of globally registered external modules. Each instance
 * creates one object per module class. It then maps every method name to an executor bound to
 * either that module or the plugin.
 */
package com.midavel.android.plugin;

import android.support.annotation.CallSuper;

import com.midavel.android.plugin.ActionMethodLoader.ActionMethod;
import com.midavel.android.plugin.ActionMethodLoader.ActionMethodOrigin;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/** Using {@link ActionMethod}s declared in a plugin class or in its associated modules along {@link PluginModule}s. */
public class ModularizedCordovaPlugin extends CordovaPlugin {

	/**
	 * Keyed by concrete plugin class, so every instance after the first reuses the loaded methods.
	 */
	private final static Map<Class<? extends ModularizedCordovaPlugin>, Iterable<Pair<ActionMethodOrigin, ActionMethod>>> rawActionMethodCache = new HashMap<>();
	/**
	 * Because of the cache, modules added after a plugin class's first instance is created are
	 * never picked up by that class.
	 */
	private final static List<Class<? extends PluginModule>> externalModules = new ArrayList<>();

	private final Iterable<Pair<ActionMethodOrigin, ActionMethod>> originsAndActionMethods;
	private final Map<Class<? extends PluginModule>, PluginModule> pluginModules;
	private final Map<String, ActionExecutor> actionExecutors;

	public ModularizedCordovaPlugin() {
		Class<? extends ModularizedCordovaPlugin> thisClass = getClass();
		originsAndActionMethods = Maps.get(rawActionMethodCache, thisClass)
				.getOrElse(this::loadActionMethods);
		rawActionMethodCache.put(thisClass, originsAndActionMethods);
		// Modules must exist before the executors are built, since each executor looks up its
		// receiver in pluginModules.
		pluginModules = instantiateModules();
		actionExecutors = createActionExecutors();
	}

	@CallSuper @Override public void onDestroy() {
		for (Class<? extends PluginModule> key : pluginModules.keySet()) {
			PluginModule pluginModule = pluginModules.get(key);
			if(pluginModule != null){
				pluginModule.onDestroy();
			}
		}
	}

	public static void addExternalModule(Class<? extends PluginModule> moduleClass) {
		externalModules.add(moduleClass);
	}

	private List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods() {
		ActionMethodLoader actionMethodLoader = new ActionMethodLoader(getClass());
		List<Pair<ActionMethodOrigin, ActionMethod>> listOfMethods = actionMethodLoader.loadActionMethods();
		// External modules' methods are appended after the plugin's own methods.
		Fn.forEach(externalModules, moduleClass -> Fn.forEach(actionMethodLoader.loadActionMethods(moduleClass), listOfMethods::add));
		return listOfMethods;
	}

	private Map<Class<? extends PluginModule>, PluginModule> instantiateModules() {
		return Maps.map(Sequences.sequence(originsAndActionMethods)
				.map(Pair::first)
				.filter(ActionMethodOrigin::isFromModule)
				.map(ActionMethodOrigin::getModuleClass)
				.unique()
				.map(moduleClass -> Pair.pair(moduleClass, instantiateModule(moduleClass))));
	}

	private PluginModule instantiateModule(Class<? extends PluginModule> module) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		// Modules need a constructor taking a CordovaPlugin; getDeclaredConstructor also finds
		// non-public ones, such as MenuModule's protected constructor.
		return module.getDeclaredConstructor(CordovaPlugin.class).newInstance(this);
	}

	private Map<String, ActionExecutor> createActionExecutors() {
		return Maps.map(Sequences.sequence(originsAndActionMethods).map((pairOfOriginAndAction) -> {
			ActionMethodOrigin origin = pairOfOriginAndAction.first();
			ActionMethod actionMethod = pairOfOriginAndAction.second();
			// Methods from a module run on that module's instance; all others run on the plugin
			// itself.
			Object receiver = Option.some(origin)
					.filter(ActionMethodOrigin::isFromModule)
					.map(ActionMethodOrigin::getModuleClass)
					.map(pluginModules::get)
					.flatMap(Fn.tryCast(Object.class))
					.getOrElse(this);
			ActionExecutor actionExecutor = new ActionExecutor(receiver, actionMethod);
			// The Java method name is the action string JavaScript uses to call it.
			return Pair.<String, ActionExecutor>pair(actionMethod.method.getName(), actionExecutor);
		}));
	}

	@Override public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		try {
			ActionExecutor actionExecutor = actionExecutors.get(action);
			// An unknown action throws here; like any action failure, it is only printed.
			Fn.enforce(actionExecutor != null, IllegalArgumentException.class, () -> String.format("no executor found for action '%s', check your JsAPI annotation", action));
			actionExecutor.execute(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reports true even when the action was missing or failed.
		return true;
	}
}
