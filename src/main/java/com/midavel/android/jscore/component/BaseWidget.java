package com.midavel.android.jscore.component;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * A native widget whose settings come from the JS component; the settings map is read into the
 * widget's settings model.
 */
public abstract class BaseWidget<S extends IJsWidget.Settings> implements IJsWidget {

    protected AppActivity activity;
    protected S settings;

    /**
     * The settings are parsed here, so a subclass's getSettingsModel must not depend on the
     * subclass's own fields.
     */
    public BaseWidget(AppActivity activity, Map settings) throws JanativeException {
        this.activity = activity;
        this.settings = parseSettings(settings);
    }

    @SuppressWarnings("unchecked")
    private S parseSettings(Map settings) throws JanativeException {
        try {
            Gson gson = new Gson();
            // The map goes through a JSON tree so Gson fills the model's fields by name. A null
            // map becomes an empty one, which leaves every field at the model's default.
            S model = (S) gson.fromJson(gson.toJsonTree(settings != null ? settings : new HashMap()), getSettingsModel());
            // Code that reads the title can rely on it never being null.
            if (model.title == null) {
                model.title = "";
            }
            return model;
        } catch (JsonParseException | ClassCastException e) {
            throw new JanativeException("Invalid widget settings: " + e.getMessage(), e);
        }
    }

    /**
     * The object that stands for this widget in the given JS context.
     */
    public Object createJsProxy(JsBaseContext context) {
        // The proxy comes from the app-wide engine factory, so its type follows the engine in use.
        return App.jsEngineFactory.createWidgetProxy(context, this);
    }

    /**
     * The JS global name of the widget's object.
     */
    public String getObjectName() {
        return getDefaultObjectName();
    }

    @Override
    public void destroy() {
        // Subclasses release their JS functions; the base widget holds nothing of JS.
    }
}
