package com.midavel.android.jscore.component.stack_js_component.list.welcome_screen;

import org.json.JSONObject;

import rx.Observable;

/**
 * The JS object that shows and hides a list's welcome screen.
 *
 * @param <T> - the engine's type of JS values
 */
public interface IJsWelcomeScreenProxy<T> {

    /**
     * The widget that carries out show and hide.
     */
    void setListener(Listener listener);

    void show(T jsObject);

    void hide();

    /**
     * J2V8EngineFactory gives a widget that implements this a welcome screen proxy, ahead of list
     * and stack proxies.
     */
    interface Listener {

        void showWelcomeScreen(JSONObject settings);

        void hideWelcomeScreen();

        /**
         * Events of the welcome screen's view, for the JS listener.
         */
        Observable<?> observableWelcomeScreen();
    }
}
