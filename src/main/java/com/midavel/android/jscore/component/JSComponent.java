/*
 * Native side of one JS component, holding the model's code, name and parameters. start receives
 * an initialized JS context, makes this object its owner, forwards network changes and activity
 * pause/resume as JS custom events, exports the parameters, adds a page manager module and loads
 * the scripts. Every event goes through fireEvent onto a single-thread executor, so they are
 * evaluated one at a time in submission order. destroy drops the subscriptions, destroys the JS
 * context and unregisters from the activity.
 */
package com.midavel.android.jscore.component;

import android.support.annotation.CallSuper;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsContextOwner;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.modules.PageManagerModule;
import com.midavel.tools.lang.Runnable1;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * JSComponent
 * <p>
 * Base JavaScript component
 */
public class JSComponent implements IJsContextOwner, AppActivity.StateChangeListener {

    /**
     * One named thread runs every event script, keeping events in order and off the caller's
     * thread.
     */
    private final ExecutorService eventExec = Executors.newFixedThreadPool(1, r -> new Thread(r, "janative-fireEvent"));

    protected final String componentCode;

    /**
     * Set first in destroy; the manager checks it so a component destroyed before its context is
     * ready is never started.
     */
    public boolean destroyed;

    protected final String TAG = this.getClass().getSimpleName();

    protected final String name;
    protected final Map params;
    protected PageManagerModule jsPageManager;
    protected JsBaseContext baseContext;
    protected AppActivity activity;
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    public JSComponent(AppActivity activity, ComponentModel parameters, String navigatorLevel) {
        this.activity = activity;
        this.componentCode = parameters.componentCode;
        this.name = parameters.name;
        this.params = parameters.params;
    }

    @CallSuper
    protected void start(JsBaseContext baseContext) throws JanativeException {
        this.baseContext = baseContext;
        baseContext.setOwner(this);
        // Network changes are handled on a new thread and sent as "online" or "offline" with null
        // parameters.
        this.subscriptions.add(
                this.activity.onNetworkStateChanged()
                        .observeOn(Schedulers.newThread())
                        .subscribe(online -> fireEvent(online ? "online" : "offline", null))
        );
        this.activity.registerStateListener(this);
        // Parameters are exported before the scripts load, so scripts can read them at startup.
        exportProperties();
        this.jsPageManager = new PageManagerModule(baseContext);
        baseContext.initModule(this.jsPageManager);
        baseContext.loadAllScripts();
    }

    @CallSuper
    protected void exportProperties() throws JanativeException {
        final String VAR_NAME_COMPONENT_PARAMS = "__componentParameters";
        // An empty map exports nothing, leaving __componentParameters undefined in JS.
        if (params.isEmpty()) {
            return;
        }
        this.baseContext.addProperty(VAR_NAME_COMPONENT_PARAMS, null, params);
    }

    /**
     * Does nothing before start or after destroy, since baseContext is null then; for example
     * fireEvent("online", null) evaluates BX.onCustomEvent('online', [null]) inside a try/catch
     * that logs JS errors.
     */
    public void fireEvent(String eventName, String eventParams) {
        if (baseContext != null) {
            final String eventJsFull = String.format("try{BX.onCustomEvent('%s', [%s]);}catch(e){console.log(\"error:\", e)}", eventName, eventParams);
            eventExec.submit(() -> baseContext.evaluateScript(eventJsFull));
        }
    }

    @CallSuper
    public void destroy() {
        // Set before anything else so a pending start from the manager is filtered out.
        destroyed = true;
        this.subscriptions.clear();
        this.jsPageManager = null;
        if (this.baseContext != null) {
            this.baseContext.destroy();
            this.baseContext = null;
        }
        if (this.activity != null) {
            this.activity.unregisterStateListener(this);
            this.activity = null;
        }
    }

    @Override
    public void onPause() {
        fireEvent("onAppPaused", null);
    }

    @Override
    public void onResume() {
        // Both events go to the same single-thread executor, so onAppActiveBefore always runs
        // before onAppActive.
        fireEvent("onAppActiveBefore", null);
        fireEvent("onAppActive", null);
    }

    @Override
    public void addWidget(String widgetCode, Map params, String navigatorLevel, Runnable1<JanativeException> callback) throws JanativeException {
        // No widget is opened; only an error is printed to the JS console.
        baseContext.printToConsole("Only Stack Components can open subsequent widgets!", ConsoleLevel.error);
    }
}
