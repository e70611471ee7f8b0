/*
 * Lays a full-size TextView over the list fragment's root view when the welcome screen is shown,
 * and hides it again on request. The view is created once, on the first show after the fragment's
 * view has loaded; later shows only change its text and visibility. Taps become {type: "click"}
 * JSON objects on a PublishSubject that observableWelcomeScreen hands out, so only subscribers
 * present at the time of a tap receive it.
 */
package com.midavel.android.jscore.component.stack_js_component.list.welcome_screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.ListWidget;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * A list with a welcome screen over it (registered as "welcome"); its JS object, "welcomeScreen",
 * shows the screen with a title and hides it. A tap on the screen is sent to the JS listener as
 * {type: "click"}.
 */
public class WelcomeScreenWidget extends ListWidget implements IJsWelcomeScreenProxy.Listener {

    private final PublishSubject<JSONObject> events = PublishSubject.create();
    private TextView screen;

    public WelcomeScreenWidget(AppActivity activity, String navigatorLevel, Map settings) throws JanativeException {
        super(activity, navigatorLevel, settings);
    }

    @Override
    public void showWelcomeScreen(JSONObject settings) {
        // Waits for the view-loaded signal so the root view exists before anything is added to it;
        // take(1) acts on one signal only. The view work is then posted to the UI thread.
        getFragment().onViewLoaded().take(1).subscribe(root -> activity.runOnUiThread(() -> {
            // The root must be a ViewGroup or the cast below fails.
            if (screen == null) {
                screen = new TextView(activity);
                screen.setOnClickListener(v -> {
                    try {
                        events.onNext(new JSONObject().put("type", "click"));
                    } catch (JSONException ignored) {
                    }
                });
                ((ViewGroup) root).addView(screen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            screen.setText(settings.optString("title"));
            screen.setVisibility(View.VISIBLE);
        }));
    }

    @Override
    public void hideWelcomeScreen() {
        activity.runOnUiThread(() -> {
            // A hide before any show finds no view and does nothing.
            if (screen != null) {
                screen.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public Observable<?> observableWelcomeScreen() {
        return events;
    }

    @Override
    public String getDefaultObjectName() {
        return "welcomeScreen";
    }
}
