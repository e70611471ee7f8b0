package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Modules whose {@link JsAPI} actions a {@link ModularizedCordovaPlugin} also offers. */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UseModules {
	/**
	 * Modules are loaded in array order, after the plugin's own actions.
	 */
	Class<? extends PluginModule>[] value();
}
