/*
 * Keeps the JS components started for one origin and user. includeComponent looks up the
 * component's class name in a raw resource, builds it by reflection through its (AppActivity,
 * ComponentModel, String) constructor and registers it. It then creates a new JS context,
 * subscribes to its first initialization to start the component, and only then initializes the
 * context. onCustomEvent sends an event to every component or to the one with a given code. The
 * list is synchronized, and every loop over it holds the list's lock.
 */
package com.midavel.android.jscore.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.tools.io.IoUtils;
import com.facebook.common.internal.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JSComponentManager {

    /**
     * A synchronized list still needs its lock held while iterating, which every loop here does.
     */
    private final List<JSComponent> jsComponents = Collections.synchronizedList(new ArrayList<>());

    private final String origin;
    private final int userId;

    public JSComponentManager(String origin, int userId) {
        this.origin = origin;
        this.userId = userId;
    }

    public void onCustomEvent(String eventName, @Nullable String paramsJson, @Nullable String targetComponentCode) {
        // A null target broadcasts to all components; an unknown code is silently ignored.
        if (targetComponentCode == null) {
            synchronized (jsComponents) {
                for (JSComponent c : jsComponents) {
                    c.fireEvent(eventName, paramsJson);
                }
            }
        } else {
            JSComponent c = findComponentByCode(targetComponentCode);
            if (c != null) {
                c.fireEvent(eventName, paramsJson);
            }
        }
    }

    /**
     * Creates the native component registered under the model's name and starts it
     * in a new JS context. Returns an empty string on success, otherwise an error message.
     **/
    public String includeComponent(AppActivity activity, ComponentModel componentModel, @Nullable String navigatorLevel) {
        String componentClass = IoUtils.findFullClassName(activity, componentModel.name, R.raw.js_components);
        // An empty name means the lookup found no class; the error text is returned instead of
        // throwing.
        if (componentClass.isEmpty()) {
            String message = "Failed to find component with name " + componentModel.name;
            Log.e(getClass().getSimpleName(), message);
            return message;
        }
        try {
            // The class needs a public constructor taking AppActivity, ComponentModel and String,
            // and must extend JSComponent, or a ClassCastException is caught below.
            JSComponent component = (JSComponent) Class
                    .forName(componentClass)
                    .getConstructor(AppActivity.class, ComponentModel.class, String.class)
                    .newInstance(activity, componentModel, navigatorLevel);
            synchronized (jsComponents) {
                // Registered before its context exists, so destroy or removeComponent can reach it
                // while it is starting.
                jsComponents.add(component);
            }
            JsBaseContext<?, ?> jsContext = App.jsEngineFactory.createBaseContext();
            // Subscribing before initialize matters: initialize emits synchronously and the
            // subject does not replay; take(1) ends the subscription after the first context.
            jsContext.onInitialized()
                    .take(1)
                    .filter(baseContext -> !component.destroyed) //may be already destroyed!
                    .subscribe(baseContext -> {
                        try {
                            component.start(baseContext);
                        } catch (JanativeException je) {
                            je.printStackTrace();
                            jsContext.printToConsole("Failed to initialize component: " +
                                    componentModel.name + ". " + je.getMessage(), ConsoleLevel.error);
                        }
                    });
            // The debugger name joins code and name, for example "news - feed"; the script set
            // holds the model's single script path.
            jsContext.initialize(
                    activity,
                    getOrigin(),
                    userId,
                    componentModel.componentCode + " - " + componentModel.name,
                    Sets.newHashSet(componentModel.scriptPath)
            );
            return "";
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
            return "Failed to create " + componentModel.name + ". " + e.getMessage();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // The constructor's own exception is wrapped, so its message is taken from the target
            // exception.
            return "Failed to create " + componentModel.name + ". " + e.getTargetException().getMessage();
        }
    }

    public void destroy() {
        synchronized (jsComponents) {
            for (JSComponent c : jsComponents) {
                c.destroy();
            }
            // Cleared while still holding the lock, so no component can be added between
            // destroying and clearing.
            jsComponents.clear();
        }
    }

    /**
     * Only a registered component is destroyed and removed; both the manager's and the list's
     * locks are held.
     */
    public synchronized void removeComponent(@NonNull JSComponent component) {
        synchronized (jsComponents) {
            if (jsComponents.contains(component)) {
                component.destroy();
                jsComponents.remove(component);
            }
        }
    }

    public String getOrigin() {
        return this.origin;
    }

    @Nullable
    private JSComponent findComponentByCode(@NonNull String componentCode) {
        synchronized (jsComponents) {
            for (JSComponent c : jsComponents) {
                if (componentCode.equals(c.componentCode)) {
                    return c;
                }
            }
        }
        return null;
    }
}
