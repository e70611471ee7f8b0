/*
 * Sets up process-wide state when the app starts: a J2V8-backed JavaScript engine factory in a
 * static field, the scripts manager, and LeakCanary leak watching when not in LeakCanary's
 * analyzer process. Holds at most one JSComponentManager at a time and destroys the previous one
 * whenever a new one is created.
 */
package com.midavel.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import com.midavel.android.jscore.JsEngineFactory;
import com.midavel.android.jscore.component.JSComponentManager;
import com.midavel.android.jscore.component.scripts_cache.ScriptsManager;
import com.midavel.android.jscore.j2v8.J2V8EngineFactory;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class App extends MultiDexApplication {

	public static JsEngineFactory jsEngineFactory;

	@Nullable
	private ScriptsManager scriptsManager;
	@Nullable
	private JSComponentManager jsComponentManager;

	@Nullable
	private RefWatcher refWatcher;

	/**
	 * Returns null when running in LeakCanary's analyzer process, because onCreate returns before
	 * the watcher is installed.
	 */
	public static RefWatcher getRefWatcher(@NonNull Context context) {
		return ((App) context.getApplicationContext()).refWatcher;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		jsEngineFactory = new J2V8EngineFactory();

		scriptsManager = ScriptsManager.getInstance(this);

		if (LeakCanary.isInAnalyzerProcess(this)) return;

		refWatcher = LeakCanary.install(this);
	}

	@NonNull
	public ScriptsManager getScriptsManager() {
		return scriptsManager;
	}

	@NonNull
	public JSComponentManager createJSComponentManager(@NonNull String origin, int userId) {
		// The old manager is destroyed before it is replaced, so only one instance is ever live.
		if (jsComponentManager != null) {
			jsComponentManager.destroy();
		}
		jsComponentManager = new JSComponentManager(origin, userId);
		return jsComponentManager;
	}

	@Nullable
	public JSComponentManager getJsComponentManager() {
		return jsComponentManager;
	}

}
