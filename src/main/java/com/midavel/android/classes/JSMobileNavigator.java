/*
 * Gives a page's JavaScript navigation info and navigation commands for the layer that holds the
 * calling fragment's page. Each call finds that page afresh in the activity's navigator stack,
 * keyed by the fragment's Cordova web view. Queries build JSON strings from WebViewPage fragments
 * via createJSPage. Commands that change the layer are posted with runOnUiThread, since bridge
 * methods are invoked on the WebView's background thread. goBack, goFirst and the id/code jumps
 * switch the layer to a target page and then trim the pages after it.
 */
package com.midavel.android.classes;

import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.predicates.Not;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSMobileNavigator {
    private final AppActivity activity;
    /**
     * The fragment whose web view owns this bridge; every lookup and the fallback results are
     * based on it.
     */
    private final WebViewFragment callerWebViewFragment;

    public JSMobileNavigator(AppActivity activity, WebViewFragment callerWebViewFragment) {
        this.activity = activity;
        this.callerWebViewFragment = callerWebViewFragment;
    }

    @JavascriptInterface
    public void setWhiteList(String array)
    {
        // The URL check runs on the UI thread because WebView.getUrl must be read there. The list
        // changes only when the caller's current URL is recognised as a mobile app URL, and it is
        // split on ';', so "a.com;b.com" yields two entries.
        activity.runOnUiThread(() -> {
            WebView webView = callerWebViewFragment.webView();

            if (webView != null)
                if (UrlRecognizer.get(webView.getUrl()).isValidMobileAppUrl())
                    UrlRecognizer.setWhiteList(array.split(";"));
        });
    }

    @JavascriptInterface
    public String getAllPages() {
        // If the caller's page is found, its layer's pages are taken in order and any page that is
        // not a WebViewPage is dropped. If the page has no layer, the result is "[]". If the page
        // is not found at all, the result holds just the caller fragment. Each fragment becomes a
        // JSON object, folded into one JSONArray.
        return getWebViewPageOption()
                .map(page -> page.layer()
                        .map(NavigationLayer::pages)
                        .getOrElse((Sequence<Page>) Sequences.<Page>empty())
                        .map(Fn.tryCast(WebViewPage.class))
                        .filter(Option::isDefined)
                        .map(Option::get)
                        .map(WebViewPage::getFragment))
                .getOrElse(Sequences.one(callerWebViewFragment))
                .map(this::createJSPage)
                .fold(new JSONArray(), (array, object) -> {
                    array.put(object);
                    return array;
                })
                .toString();
    }

    @JavascriptInterface
    public String getCurrent() {
        return createJSPage(callerWebViewFragment).toString();
    }

    @JavascriptInterface
    public String getPrevious() {
        // The previous page is the one at index - 1 in the caller's layer. Index 0, a missing page
        // or layer, or a previous page that is not a WebViewPage all produce "{}".
        return getWebViewPageOption()
                .flatMap(page -> page.layer().flatMap(layer -> {
                    int index = layer.indexOf(page);
                    return index > 0 ? Option.some(layer.getPage(index - 1)) : Option.<Page>none();
                }))
                .flatMap(Fn.tryCast(WebViewPage.class))
                .map(WebViewPage::getFragment)
                .map(this::createJSPage)
                .getOrElse((Callable<JSONObject>) JSONObject::new)
                .toString();
    }

    /**
     * Does nothing unless the caller is the layer's current page and is not its first. A page
     * missing from the stack makes isFirst return true, so the method also returns early then.
     */
    @JavascriptInterface
    public void goBack() {
        //noinspection ConstantConditions
        if (!isVisible() || isFirst())
            return;

        // Pages flagged discardOnOpeningNewPage are filtered out, so they never trigger
        // navigation. The pair holds the layer and the caller's index in it.
        Option<Pair<NavigationLayer, Integer>> pair = getWebViewPageOption()
                .filter(Not.not(Page::discardOnOpeningNewPage))
                .flatMap(page -> page.layer().map(layer -> Pair.pair(layer, layer.indexOf(page))));

        Fn.ifSome(pair, p -> activity.runOnUiThread(() -> {
            // The layer switches first and then trims. The index passed to removeAfter is one
            // below the caller's, e.g. caller at 3 gives removeAfter(2).
            p.first().switchToPreviousPage();
            p.first().removeAfter(p.second() - 1);
        }));
    }

    @JavascriptInterface
    public void goFirst() {
        //noinspection ConstantConditions
        if (!isVisible())
            return;

        // Switching to index 0 and then calling removeAfter(0) leaves the first page shown. A page
        // missing from the stack passes the visibility check but yields no layer, so nothing
        // happens.
        Fn.ifSome(getWebViewPageOption()
                .filter(Not.not(Page::discardOnOpeningNewPage))
                .flatMap(Page::layer),
            layer -> activity.runOnUiThread(() -> {
                layer.switchToPage(0);
                layer.removeAfter(0);
            }));
    }

    @JavascriptInterface
    public void goToPageWithId(String id) {
        //noinspection ConstantConditions
        if (!isVisible())
            return;

        // An empty page id never matches, even when id itself is empty.
        filterAndSwitch(webViewPage ->
            !webViewPage.getFragment().getPageId().isEmpty() &&
            webViewPage.getFragment().getPageId().equals(id)
        );
    }

    @JavascriptInterface
    public void goToPageWithUniqueCode(String code) {
        //noinspection ConstantConditions
        if (!isVisible())
            return;

        // The unique code is the fragment's hashCode as a decimal string, the same value
        // createJSPage reports as uniqueCode.
        filterAndSwitch(p -> String.valueOf(p.getFragment().hashCode()).equals(code));
    }

    @JavascriptInterface
    public boolean isFirst() {
        // The comparison is by reference. A page missing from the stack counts as first, and
        // isLast and isVisible follow the same rule.
        return getWebViewPageOption()
                .map(p -> p.layer().is(l -> l.getFirstPage() == p))
                .getOrElse(true);
    }

    @JavascriptInterface
    public boolean isLast() {
        return getWebViewPageOption()
                .map(p -> p.layer().is(l -> l.getLastPage() == p))
                .getOrElse(true);
    }

    @JavascriptInterface
    public boolean isVisible() {
        return getWebViewPageOption()
                .map(p -> p.layer().is(l -> l.getCurrentPage() == p))
                .getOrElse(true);
    }

    private Option<WebViewPage> getWebViewPageOption() {
        return activity.getNavigatorStack().findWebPage(callerWebViewFragment.cordovaWebView());
    }

    private void filterAndSwitch(Predicate<WebViewPage> compareCondition) {
        // The search covers only the caller's layer and takes the first match. The target's own
        // layer and its index form the pair used for switching.
        Option<Pair<NavigationLayer, Integer>> forSwitch = getWebViewPageOption()
                .flatMap(webViewPage -> webViewPage
                        .layer()
                        .map(NavigationLayer::pages)
                        .getOrElse((Sequence<Page>) Sequences.<Page>empty())
                        .map(Fn.tryCast(WebViewPage.class))
                        .filter(Option::isDefined)
                        .map(Option::get)
                        .find(compareCondition)
                        .flatMap(targetPage -> targetPage
                                .layer()
                                .map(targetLayer -> Pair.pair(targetLayer, targetLayer.indexOf(targetPage)))));

        Fn.ifSome(forSwitch, layerAndIndex -> activity.runOnUiThread(() -> {
            // After switching, the pages after the target's index are removed, so the target ends
            // up last in the layer.
            layerAndIndex.first().switchToPage(layerAndIndex.second());
            layerAndIndex.first().removeAfter(layerAndIndex.second());
        }));
    }

    private JSONObject createJSPage(WebViewFragment fragment) {
        // uniqueCode comes from the fragment's hashCode, which goToPageWithUniqueCode matches
        // against, and type is always "Web".
        return new JSNavigationPage.Builder()
                .data(fragment.getData())
                .listeners(fragment.getJsEventsArray())
                .pageId(fragment.getPageId())
                .uniqueCode(String.valueOf(fragment.hashCode()))
                .url(fragment.getInitialUrl())
                .type("Web")
                .build()
                .toJson();
    }
}
