package com.midavel.android.jscore;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.component.BaseWidget;

import java.util.Map;

/**
 * Creates the contexts, proxies and widgets of one JS engine; the app holds one in App.jsEngineFactory.
 */
public interface JsEngineFactory {

    /**
     * Prepares a JS context ahead of time, so the next component starts faster.
     */
    void createReserveContext();

    /**
     * The prepared JS context, or a new one when none is prepared.
     */
    <A> A acquireReserveContext();

    /**
     * Creates a JS context without going through the reserve.
     */
    JsBaseContext createBaseContext();

    /**
     * Creates the widget class that R.raw.js_components names for {@code name}.
     */
    BaseWidget createWidget(AppActivity activity, String level, Map settings, String name) throws JanativeException;

    /**
     * Wraps a function value of the given context so native code can hold it as an IJsFunction.
     */
    IJsFunction createJsFunctionWrapper(JsBaseContext context, Object jsFunction);

    /**
     * The app object that JS sees in the given context.
     */
    IJsAppProxy createAppProxy(JsBaseContext context);

    /**
     * The page manager object that JS sees in the given context.
     */
    IJsPageManagerProxy createPageManagerProxy(JsBaseContext context);

    /**
     * The object that JS sees for the widget.
     */
    Object createWidgetProxy(JsBaseContext context, BaseWidget widget);
}
