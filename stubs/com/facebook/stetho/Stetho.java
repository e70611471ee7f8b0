// Stand-in for Stetho (a debug bridge to Chrome's devtools, not rebuilt; the app calls a modified version with
// setDebuggerName and Initializer.stop): it builds the inspector's modules and logs, and serves no devtools.
package com.facebook.stetho;

import android.content.Context;
import android.util.Log;

import com.facebook.stetho.inspector.console.RuntimeReplFactory;

import java.util.ArrayList;
import java.util.List;

public class Stetho {

    public interface InspectorModulesProvider {
        Iterable<?> get();
    }

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder();
    }

    /**
     * Only logs here, unlike Stetho, whose initialize starts its devtools server.
     */
    public static void initialize(Initializer initializer) {
        final Iterable<?> modules = initializer.inspectorModules == null ? null : initializer.inspectorModules.get();
        Log.d("Stetho", "inspector " + initializer.debuggerName + " started with " + modules);
    }

    public static class InitializerBuilder {
        private InspectorModulesProvider inspectorModules;
        private String debuggerName;

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider modules) {
            inspectorModules = modules;
            return this;
        }

        /**
         * The name this inspector is listed under.
         */
        public InitializerBuilder setDebuggerName(String name) {
            debuggerName = name;
            return this;
        }

        public Initializer build() {
            return new Initializer(debuggerName, inspectorModules);
        }
    }

    public static class Initializer {
        final String debuggerName;
        final InspectorModulesProvider inspectorModules;

        Initializer(String debuggerName, InspectorModulesProvider inspectorModules) {
            this.debuggerName = debuggerName;
            this.inspectorModules = inspectorModules;
        }

        public void stop() {
            Log.d("Stetho", "inspector " + debuggerName + " stopped");
        }
    }

    public static class DefaultInspectorModulesBuilder {
        private final List<RuntimeReplFactory> modules = new ArrayList<RuntimeReplFactory>();

        public DefaultInspectorModulesBuilder(Context context) {
        }

        /**
         * The console's evaluator of expressions.
         */
        public DefaultInspectorModulesBuilder runtimeRepl(RuntimeReplFactory factory) {
            modules.add(factory);
            return this;
        }

        /**
         * Returns the evaluator factories themselves, unlike Stetho, which builds devtools domains
         * from its settings.
         */
        public Iterable<RuntimeReplFactory> finish() {
            return modules;
        }
    }
}
