/*
 * Provides JavaScript with a V8 object that inspects and changes the navigation state around one
 * Page. The constructor registers its Java methods under the same JavaScript names and arranges
 * self-release when the context is destroyed. Read methods build JSON descriptions of the page's
 * layer and convert them into V8 values. Switching and trimming methods change layers and
 * navigators, posting the layer changes through context.runOnUiThread. After destruction, context
 * is null, and the checks on page and context turn most methods into no-ops or false results.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.midavel.android.classes.JSNavigationPage;
import com.midavel.android.context.SliderContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.predicates.Not;

import org.json.JSONArray;
import org.json.JSONObject;

public class V8Navigator extends V8Object {

    private SliderContext context;
    private Page page;

    public V8Navigator(J2V8BaseContext baseContext, @Nullable Page page) {
        super(baseContext.getJsContext().getV8());

        this.context = baseContext.getContext();
        this.page = page;

        // Methods that take Object parameters check the JavaScript value's type themselves and
        // ignore anything but a String.
        registerJavaMethod(this, "getAll",                "getAll",                new Class<?>[0]);
        registerJavaMethod(this, "getVisible",            "getVisible",            new Class<?>[0]);
        registerJavaMethod(this, "toPageByCode",          "toPageByCode",          new Class<?>[] { Object.class });
        registerJavaMethod(this, "toPageByID",            "toPageByID",            new Class<?>[] { Object.class });
        registerJavaMethod(this, "cleanUpToCurrent",      "cleanUpToCurrent",      new Class<?>[0]);
        registerJavaMethod(this, "isActiveTab",           "isActiveTab",           new Class<?>[0]);
        registerJavaMethod(this, "makeTabActive",         "makeTabActive",         new Class<?>[0]);
        registerJavaMethod(this, "isVisible",             "isVisible",             new Class<?>[0]);

        baseContext.onDestroy()
            .filter(ctx -> ctx.getJsContext() == baseContext.getJsContext())
            .take(1)
            .subscribe(ctx -> {
                // destroy runs inside the context's run because release acts on the V8 runtime.
                baseContext.getJsContext().run(v8 -> destroy());
            });
    }

    private void destroy() {
        context = null;
        release();
    }

    /**
     * Each page of this page's layer becomes a createJSPage object, in layer order. A null page or
     * a missing layer gives an empty array.
     */
    public V8Array getAll() {
        JSONArray pages = new JSONArray();

        if (page != null) {
            pages = page.layer()
                    .map(NavigationLayer::pages)
                    .getOrElse(Sequences.<Page>empty())
                    .map(page -> V8Navigator.this.createJSPage(page.getFragment()))
                    .fold(new JSONArray(), (r, i) -> {
                        r.put(i);
                        return r;
                    });
        }

        return J2V8Utils.toV8Array(v8, pages);
    }

    /**
     * Describes the last page of the layer. A null page, a missing layer or an empty layer gives
     * an empty object.
     */
    public V8Object getVisible() {
        JSONObject jsPage = new JSONObject();

        if (page != null) {
            jsPage = page.layer()
                    .filter(Not.<NavigationLayer>not(NavigationLayer::isEmpty))
                    .map(NavigationLayer::getLastPage)
                    .map(Page::getFragment)
                    .map(this::createJSPage)
                    .getOrElse(new JSONObject());
        }

        return J2V8Utils.toV8Object(v8, jsPage);
    }

    public void toPageByCode(Object value) {
        if (page != null && value instanceof String) {
            // Matches the uniqueCode that createJSPage reports for web pages, which is the
            // fragment's hash code as a string.
            filterAndSwitch(page -> String.valueOf(page.getFragment().hashCode()).equals(value));
        }
    }

    public void toPageByID(Object value) {
        if (page != null && value instanceof String) {
            // Pages with an empty id never match, so an empty string finds nothing.
            filterAndSwitch(page -> !page.getFragment().getPageId().isEmpty() && page.getFragment().getPageId().equals(value));
        }
    }

    /**
     * First, the navigator at this page's level drops the layers after this page's layer. Then, if
     * this page is not the current page of its layer, the pages after its index are removed on the
     * UI thread.
     */
    public void cleanUpToCurrent() {
        if (page == null || context == null || page.layer().isEmpty()) {
            return;
        }

        context.getNavigator(page.getNavigatorLevel())
                .removeSubsequentLayersAfterCurrent(page.layer().get());

        // remove pages following this one in its layer
        final Option<Pair<NavigationLayer, Integer>> pairOption = page.layer()
                .filter(layer -> layer.getCurrentPage() != this.page)
                .map(layer -> Pair.pair(layer, layer.indexOf(this.page)))
                .filter(pair -> context != null);
        Fn.ifSome(pairOption, pair -> {
            context.runOnUiThread(() -> {
                final NavigationLayer layer = pair.first();
                layer.removeAfter(pair.second());
            });
        });
    }

    /**
     * True only when the navigator currently on top has the same level as this page's navigator.
     */
    public boolean isActiveTab() {
        return page != null
                && context != null
                && context.getNavigatorStack().getCurrentNavigator().getLevel().equals(page.getNavigatorLevel());
    }

    public void makeTabActive() {
        if (page != null && context != null) {
            context.showNavigatorStack(page.getNavigatorLevel());
        }
    }

    /**
     * True only when this page is the last page of its non-empty layer.
     */
    public boolean isVisible() {
        return page != null
                && page.layer()
                    .filter(Not.<NavigationLayer>not(NavigationLayer::isEmpty))
                    .map(NavigationLayer::getLastPage)
                    .is(page -> page == this.page);
    }

    // utils

    private void filterAndSwitch(Predicate<WebViewPage> predicate) {
        // Only WebViewPage entries are searched, and the first match wins. On the UI thread the
        // layer switches to that index, drops the later pages and shows this page's navigator
        // stack. context is checked again inside the runnable because destroy can null it before
        // the runnable runs.
        Fn.ifSome(
            page.layer()
                    .map(NavigationLayer::pages)
                    .getOrElse(Sequences.<Page>empty())
                    .map(Fn.tryCast(WebViewPage.class))
                    .filter(Option::isDefined)
                    .map(Option::get)
                    .find(predicate)
                    .flatMap(page -> page.layer().map(layer -> Pair.pair(layer, layer.indexOf(page))))
                    .filter(pair -> context != null),
            pair -> context.runOnUiThread(() -> {
                pair.first().switchToPage(pair.second());
                pair.first().removeAfter(pair.second());
                if (context != null) {
                    context.showNavigatorStack(page.getNavigatorLevel());
                }
            }));
    }

    // create pages for api

    private JSONObject createJSPage(Fragment fragment) {
        // Non-web fragments are described with only the "Stack" type. Web fragments get a full
        // description, including the uniqueCode used by toPageByCode.
        JSNavigationPage page = new JSNavigationPage.Builder()
                .type("Stack")
                .build();

        if (fragment instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment)fragment;
            page = new JSNavigationPage.Builder()
                    .data(webViewFragment.getData())
                    .listeners(webViewFragment.getJsEventsArray())
                    .pageId(webViewFragment.getPageId())
                    .uniqueCode(String.valueOf(webViewFragment.hashCode()))
                    .url(webViewFragment.getInitialUrl())
                    .type("Web")
                    .build();
        }

        return page.toJson();
    }

}
