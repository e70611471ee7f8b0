/*
 * Builds a JavaScript component around one stack widget. The constructor creates the root widget
 * and removes the component from the JsComponentManager once the root page is destroyed. start
 * wires page lifecycle, script-error, cache-reload and tab events to the JS side, and
 * exportProperties exposes the root widget's proxy. destroy tears down every widget created by the
 * constructor or by addWidget.
 */
package com.midavel.android.jscore.component.stack_js_component;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.BaseWidget;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.jscore.component.JSComponent;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.lang.Runnable1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.schedulers.Schedulers;

public class JSStackComponent<WIDGET extends StackWidget> extends JSComponent {

   /**
    * Holds the root widget at index 0 plus any widgets added by addWidget, so destroy can release
    * them all.
    */
   protected final List<BaseWidget> widgets = new ArrayList<>(1);

    protected WIDGET rootWidget;

    public JSStackComponent(AppActivity activity, ComponentModel model, String navigatorLevel) throws JanativeException {
        super(activity,  model, navigatorLevel);
        // The root widget's name and settings win when present; otherwise the component model's
        // values are used.
        String name = (!model.rootWidget.name.isEmpty()) ? model.rootWidget.name : model.name;
        Map settings = (model.rootWidget.settings != null) ? model.rootWidget.settings : model.settings;
        // Mutates the chosen settings map, so the widget gets the model title when none is given.
        if(!settings.containsKey("title")) {
            settings.put("title", model.title);
        }
        rootWidget = createWidget(activity, navigatorLevel, settings, name);
        widgets.add(rootWidget);
        rootWidget.page.onDestroyed().take(1).subscribe( v -> {
            ((App)activity.getApplicationContext()).getJsComponentManager().removeComponent(this);
        });
    }

    @Override
    protected void start(JsBaseContext context) throws JanativeException {
        super.start(context);
        StackPage<?> page = rootWidget.page;

        // Only the first view load fires onViewLoaded, and only while the JS context still exists.
        rootWidget.getFragment().onViewLoaded()
                .observeOn(Schedulers.io())
                .take(1)
                .filter(v -> context.getJsContext() != null)
                .subscribe(v -> {
                    context.addProperty("isViewLoaded", null, true);
                    fireEvent("onViewLoaded", null);
                });

        page.onDestroyed()
            .take(1)
            .subscribe(v -> {
                fireEvent("onViewRemoved", null);
            });

        // Because the script-error stream replays past URLs, errors from before the view loaded
        // still show the error page, but only for URLs that belong to this context's scripts.
        subscriptions.add(page.getFragment().onViewLoaded()
                .observeOn(Schedulers.io())
                .flatMap(v -> ((App) activity.getApplicationContext()).getScriptsManager().onReadLocalScriptError())
                .observeOn(Schedulers.io())
                .filter(error -> error != null)
                .filter(context::containsInScripts)
                .subscribe(FabricUtils.fabricSubscriber(error -> {
                    page.showError();
                }))
        );

        // A reload tap clears the error page and reloads every script of this context.
        subscriptions.add(page.pageFragment().view()
                .observeOn(Schedulers.io())
                .flatMap(PageFragmentView::onReloadCacheClicked)
                .observeOn(Schedulers.io())
                .subscribe(FabricUtils.fabricSubscriber(v -> {
                    page.hideError();
                    context.reloadAllScripts();
                }))
        );

        // Each tab selection emits an event name that is fired into JS unchanged.
        subscriptions.add(page.onSelectTab()
                .subscribeOn(Schedulers.io())
                .subscribe(event -> fireEvent(event, null)));
        jsPageManager.setPage(page);
    }

    @Override
    protected void exportProperties() throws JanativeException {
        super.exportProperties();
        final Object widget = rootWidget.createJsProxy(baseContext);
        baseContext.addProperty(rootWidget.getObjectName(), null, widget);
        // Initial value only; start sets it to true after the first view load.
        baseContext.addProperty("isViewLoaded", null, rootWidget.viewLoaded);
    }

    @Override
    public void destroy() {
        // The root widget is also in widgets, so it is destroyed here as well.
        for( IJsWidget w : widgets ) {
            w.destroy();
        }
        widgets.clear();
        rootWidget = null;
        super.destroy();
    }

    protected WIDGET createWidget(AppActivity activity, String navigatorLevel, Map settings, String name) throws JanativeException {
        return (WIDGET) App.jsEngineFactory.createWidget(activity, navigatorLevel, settings, name);
    }

    @Override
    public final void addWidget(String name, Map settings, String navigatorLevel, Runnable1 proxyChangedListener) throws JanativeException {
        // The JS proxy is handed to the listener only after the widget's first ready signal.
        BaseWidget widget = App.jsEngineFactory.createWidget(activity, navigatorLevel, settings, name);
        final Object jsWidget = widget.createJsProxy(baseContext);
        widget.onReady().take(1).subscribe(v->{
            proxyChangedListener.run(jsWidget);
        });
        widgets.add(widget);
    }

}
