/*
 * Shows and hides a welcome screen on request from JavaScript and sends that screen's view events
 * back to a JS callback. show() takes the description object and keeps a twin of its "listener"
 * function, then subscribes to the Listener's event stream. Each event is queued on a single
 * worker thread, which calls the JS function inside the JS context. When the context is destroyed,
 * the twin is released inside that context, the subscription ends and the worker stops.
 */
package com.midavel.android.jscore.component.stack_js_component.j2v8;

import android.support.annotation.NonNull;

import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.list.welcome_screen.IJsWelcomeScreenProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Subscription;

public class V8WelcomeScreenProxy implements IJsWelcomeScreenProxy<Object> {

    private Listener listener;
    /**
     * A single thread runs queued events one at a time in arrival order, so JS calls never
     * overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "janative-WellcomeScreen"));
    private J2V8BaseContext jsBaseContext;
    /**
     * A twin owned by this proxy that stays valid after show()'s argument is released; it is
     * released only in destroy().
     */
    private V8Function jsListener;
    private Subscription subscription;

    public V8WelcomeScreenProxy(@NonNull JsBaseContext jsBaseContext) {
        this.jsBaseContext = (J2V8BaseContext) jsBaseContext;
        this.jsBaseContext
                .onDestroy()
                .take(1)
                .subscribe(jsContextWrapper -> destroy());
    }

    private void destroy() {
        // The release goes through the context's run, so the handle is freed inside the JS
        // context.
        jsBaseContext.getJsContext().run(__ -> {
            if (jsListener != null)
                jsListener.release();
        });

        if (subscription != null)
            subscription.unsubscribe();
        // Events still queued are dropped, and the worker thread ends.
        executor.shutdownNow();

        jsBaseContext = null;
        listener = null;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    @V8JavaAdapter.jsexport
    public void show(Object jsObject) {

        // Arguments that are not V8 objects are ignored without any console message.
        if (jsObject instanceof V8Object) {
            final V8Object v8Object = (V8Object) jsObject;
            final Object jsListener = v8Object.get("listener");
            if (jsListener instanceof V8Function) {
                // The listener field must already be set here, because subscribeOnViewEvents reads
                // it directly.
                this.jsListener = ((V8Function) jsListener).twin();
                subscribeOnViewEvents();
            }
            if (listener != null)
                listener.showWelcomeScreen(J2V8Utils.toJsonObject(v8Object, 5));
            v8Object.release();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void hide() {
        if (listener != null)
            listener.hideWelcomeScreen();
    }

    private void subscribeOnViewEvents() {
        // Dropping the earlier subscription keeps a second show() from delivering each event
        // twice.
        if (subscription != null)
            subscription.unsubscribe();

        subscription = listener
                .observableWelcomeScreen()
                .subscribe(webEvent -> executor.submit(() -> {
                    jsBaseContext.getJsContext().run(v8 -> {
                        // Each event is passed as the only argument, wrapped in a new V8Array that
                        // is released after the call.
                        V8Array jsArray = new V8Array(v8);
                        jsArray.push(J2V8Utils.toV8Object(v8, webEvent));
                        jsListener.call(v8, jsArray);
                        jsArray.release();
                    });
                }));
    }
}
