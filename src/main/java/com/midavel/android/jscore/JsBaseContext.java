/*
 * Abstract base that binds one JS engine context to an activity, a site origin and a user, and
 * feeds it native modules and scripts. initialize stores its inputs, prepares script folders for
 * the stored account's host, login and language, optionally starts a Stetho inspector whose REPL
 * is this object, then takes a reserve engine context and runs initializeInternal.
 * initializeInternal exports the base properties, adds and initializes modules and emits
 * onInitialized. Scripts come through downloadScript, from bundled assets for file URLs or from
 * the app's ScriptsManager otherwise, and subclasses evaluate them. destroy emits onDestroy before
 * tearing down modules, the script list, the debugger and references.
 */
package com.midavel.android.jscore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.scripts_cache.ScriptsManager;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.console.RuntimeReplFactory;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.BufferedSource;
import okio.Okio;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Базовый контекст JS с общими методами.
 *
 * @param <A> - специфический контекст, JsContext
 * @param <C> - специфический объект, JsObject
 */
public abstract class JsBaseContext<A, C> implements RuntimeReplFactory {

    /**
     * Simple name of the runtime subclass, so log tags name the concrete context.
     */
    protected final String TAG = this.getClass().getSimpleName();
    private static final String SCRIPTS_VERSION_PREFIX = "ScriptsVersion_";

    protected String origin;
    protected int userId;
    protected AppActivity context;
    /**
     * initialize replaces this set with the caller's set, and that set's iteration order then
     * decides the order scripts are fetched and evaluated.
     */
    protected Set<String> scriptsURL = new LinkedHashSet<>();
    /**
     * A linked set: a module is held once, and modules are initialized in the order they were
     * added.
     */
    protected Set<IJsModule> modules = new LinkedHashSet<>();
    public String debuggerName;
    /**
     * Engine-specific context; stays null until initializeInternal runs.
     */
    protected A jsContext;
    private IJsContextOwner owner;
    private Stetho.Initializer debugger;
    /**
     * Becomes true only at the end of initializeInternal; destroy does not reset it.
     */
    private boolean initialized;

    private ScriptsManager scriptsManager;
    /**
     * A PublishSubject does not replay, so a subscriber must attach before initialize to see the
     * emission; destroy completes it.
     */
    private final PublishSubject<JsBaseContext> onInitialized = PublishSubject.create();
    protected final PublishSubject<JsBaseContext> onDestroy = PublishSubject.create();

    /**
     * Subclasses fill modules here; it runs after the base properties are exported and before
     * initModules.
     */
    protected abstract void addBaseModules();

    public abstract void addProperty(String name, @Nullable Object parent,
                                     Object value);

    public abstract void addProperty(String name, @Nullable String parent,
                                     Object value);

    public abstract void loadScript(Object... source);

    public abstract C createJsObject(Object object);

    public abstract Object evaluateExpression(Object jsExpr, int timeOut);

    public abstract void evaluateScript(String javaScript);

    public abstract void printToConsole(String message, ConsoleLevel level);

    public abstract Object getProperty(String propertyName);

    @CallSuper
    public void initialize(@NonNull AppActivity context,
                           String origin,
                           int userId,
                           String debuggerName,
                           Set<String> scripts) {

        this.context = context;
        this.origin = origin;
        this.userId = userId;
        this.debuggerName = debuggerName;
        this.scriptsURL = scripts;
        // The cast requires the application object to be App; the manager is needed by
        // downloadScript.
        this.scriptsManager = ((App) context.getApplicationContext()).getScriptsManager();
        UserAccount account = AccountStorage.fromPreferences(context);

        // With no stored account no folders are prepared, and initialization goes on.
        if (account != null) {
            scriptsManager.makeDomainUserLangFolders(
                    account.serverUrl.getHost(),
                    account.login,
                    Locale.getDefault().getLanguage()
            );
        }

        // The inspector is only built when debugging is allowed; its REPL factory is this object
        // and debuggerName labels it.
        if (Utils.isAllowDebugJsContext(context)) {
            debugger = Stetho.newInitializerBuilder(context)
                    .enableWebKitInspector(() ->
                            new Stetho.DefaultInspectorModulesBuilder(context)
                                    .runtimeRepl(this).finish()
                    )
                    .setDebuggerName(debuggerName)
                    .build();

            Stetho.initialize(debugger);
        }

        // Must come last: initializeInternal exports origin and userId, so those fields have to be
        // set first.
        initializeInternal(App.jsEngineFactory.acquireReserveContext());
    }

    @CallSuper
    protected void initializeInternal(A jsContext) {
        // Properties are exported before modules so modules can read currentDomain and userId; the
        // flag and event come last, once everything is in place.
        this.jsContext = jsContext;
        addBaseProperties();
        addBaseModules();
        initModules();
        initialized = true;
        onInitialized.onNext(this);
    }

    @CallSuper
    public void destroy() {
        // Emitted before anything is cleared, so synchronous subscribers still see live modules
        // and context.
        onDestroy.onNext(this);
        // After completion, a late subscriber to onInitialized gets only the completion, never a
        // context.
        onInitialized.onCompleted();

        for (IJsModule module : modules) {
            module.destroyModule();
        }

        modules.clear();
        scriptsURL.clear();

        if(debugger != null) {
            debugger.stop();
            debugger = null;
        }

        owner = null;
        context = null;
    }

    @CallSuper
    protected void addBaseProperties() {
        // Exported with a null parent; userId is boxed as an Integer.
        addProperty("currentDomain", null, origin);
        addProperty("userId", null, userId);
    }

    /**
     * Runs initModule on every held module; reloadAllScripts calls it again, so a module can be
     * initialized more than once.
     */
    private void initModules() {
        for (IJsModule module : this.modules) {
            module.initModule(this);
        }
    }

    /**
     * A module already in the set is not added twice but is still initialized again.
     */
    public void initModule(IJsModule module) {
        modules.add(module);
        module.initModule(this);
    }

    /**
     * A fresh single-thread executor fetches and evaluates the scripts one after another in set
     * order, off the caller's thread, using the cache and no forced reload.
     */
    public void loadAllScripts() {
        ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.submit(() -> {
            for (String scriptUrl : scriptsURL) {
                downloadScript(scriptUrl, false, JsBaseContext.this::evaluateScript, true);
            }
        });
        // The thread ends once the scripts are loaded.
        loader.shutdown();
    }

    /**
     * Runs on the caller's thread and passes each URL to the subclass's loadScript with true and
     * null.
     */
    public void reloadAllScripts() {
        initModules();
        for (String scriptUrl : scriptsURL) {
            loadScript(scriptUrl, true, null);
        }
    }

    public void downloadScript(String scriptURL, boolean forceReload,
                               ScriptDownloaded downloaded, boolean cached) {

        // UrlRecognizer turns the stored script text into a URL object.
        URL url = UrlRecognizer.get(scriptURL).getObjUrl();

        // Check for android_asset
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            String scriptSource = "";
            // The asset path is the URL text with the android_asset prefix removed, opened from
            // the app's assets and read as UTF-8.
            try (BufferedSource source = Okio.buffer(Okio.source(context.getAssets().open(
                        url.toString().replace("file:///android_asset/", ""))))) {
                scriptSource = source.readUtf8();
            } catch (IOException e) {
                // A read failure is only logged, and the callback below still gets an empty
                // script.
                e.printStackTrace();
            }
            downloaded.onScriptDownloaded(scriptSource);
        } else {
            if (forceReload) {
                // Deleting the stored copy first makes resolveScriptSource fetch the script anew.
                scriptsManager.deleteScript(url);
            }
            scriptsManager.resolveScriptSource(
                    url,
                    debuggerName,
                    source -> downloaded.onScriptDownloaded(source),
                    cached
            );
        }
    }

    private void saveScriptVersion(String scriptVersion, String app) {
        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = context.getSharedPreferences(getScriptsFilename(), Context.MODE_PRIVATE).edit();
        editor.putString(scriptVersion, app)
                .apply();
    }

    private String getScriptVersion(String scriptVersion) {
        SharedPreferences prefs = context.getSharedPreferences(getScriptsFilename(), Context.MODE_PRIVATE);

        return prefs.getString(scriptVersion, "");
    }

    private String getScriptsFilename() {
        UserAccount account = AccountStorage.fromPreferences(context);

        return SCRIPTS_VERSION_PREFIX + account.serverUrl.getHost() + '_' + account.login;
    }

    /**
     * Matches when either the raw stored string or its resolved URL equals the given URL's text,
     * ignoring case; an empty set gives false.
     */
    public boolean containsInScripts(URL url) {
        for (String scriptURL : scriptsURL) {
            URL resolved = UrlRecognizer.get(scriptURL).getObjUrl();
            if (scriptURL.equalsIgnoreCase(url.toString())
                    || (resolved != null && resolved.toString().equalsIgnoreCase(url.toString()))) {
                return true;
            }
        }
        return false;
    }

    public void setOwner(IJsContextOwner owner) {
        this.owner = owner;
    }

    public AppActivity getContext() {
        return context;
    }

    public A getJsContext() {
        return jsContext;
    }

    public String getOrigin() {
        return origin;
    }

    public int getUserId() {
        return userId;
    }

    public IJsContextOwner getOwner() {
        return owner;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Observable<JsBaseContext> onInitialized() {
        return onInitialized;
    }

    public Observable<JsBaseContext> onDestroy() {
        // Each call wraps the subject in a buffer of five; when a slow subscriber falls behind,
        // the oldest pending events are dropped.
        return onDestroy.onBackpressureBuffer(5, () -> {}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
    }

    public interface ScriptDownloaded {
        void onScriptDownloaded(String scriptSource);
    }
}
