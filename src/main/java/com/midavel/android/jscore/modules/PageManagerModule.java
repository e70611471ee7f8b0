/*
 * Gives scripts a "PageManager" property for opening web pages, native components, widgets, lists
 * and bundle-based web components. openPage, openList and openWebComponent find the navigator
 * holding the page set through setPage, falling back to the "LEVEL_CURRENT" navigator;
 * openComponent and openWidget pass that page's level name instead. When that page discards on
 * opening a new one, its layer is removed, and otherwise the new page is stacked on it.
 * openWebComponent starts from a blank page and fills it once downloadWebPageBundle reports the
 * bundle, keeping its reload subscriptions in the shared composite until the page leaves. After
 * most openings, closeSearchBar emits on the page's search bar subject.
 */
package com.midavel.android.jscore.modules;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.TabActivity;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.cache.WebBundleCache;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.android.web.BundleWebViewFragment;
import com.midavel.android.web.WebViewClient;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.jsoniter.JsonIterator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import static com.midavel.android.navigation.JsonPageSettings.apply;
import static com.googlecode.totallylazy.Some.none;
import static com.googlecode.totallylazy.Some.some;
import static com.googlecode.totallylazy.predicates.Not.not;

public class PageManagerModule implements IJsPageManagerProxy.Listener, IJsModule {

    /**
     * Stays none until setPage; while none, openComponent and openWidget use "LEVEL_CURRENT" and
     * the other openers pass null to findNavigator.
     */
    private Option<Page> stackComponentPage = none();
    /**
     * Shared by openWebComponent and closeSearchBar, and emptied in destroyModule.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private JsBaseContext jsBaseContext;

    public PageManagerModule(JsBaseContext jsBaseContext) {
        this.jsBaseContext = jsBaseContext;
    }

    public void setPage(Page page) {
        this.stackComponentPage = some(page);
    }

    @Override
    public void initModule(JsBaseContext jsBaseContext) {
        IJsPageManagerProxy jsPageManagerProxy = App.jsEngineFactory.createPageManagerProxy(jsBaseContext);
        jsPageManagerProxy.setListener(this);
        jsBaseContext.addProperty("PageManager", null, jsPageManagerProxy);
    }

    @Override
    public void destroyModule() {
        stackComponentPage = none();
        // clear unsubscribes every member but leaves the composite usable, unlike unsubscribe.
        if (!subscriptions.isUnsubscribed()) subscriptions.clear();
        jsBaseContext = null;
    }

    @Override
    public void openPage(JSONObject jsonSource) {
        AppActivity activity = jsBaseContext.getContext();
        PageModel pageModel = new PageModel(jsonSource);
        UrlRecognizer urlRecognizer = UrlRecognizer.get(pageModel.url);
        // An invalid URL opens nothing, though the search bar is still closed below.
        if (urlRecognizer.isValid()) {
            // A URL that is neither a mobile-app URL nor whitelisted goes to an external viewer,
            // using the raw page URL rather than the final one.
            if (!urlRecognizer.isValidMobileAppUrl() && !UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl())) {
                Uri uri = Uri.parse(pageModel.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } else if (urlRecognizer.isValidMobileAppUrl() || (UrlRecognizer.isUrlWhiteListed(urlRecognizer.getFinalUrl()))) {
                Option<Navigator> targetNavigator = activity.getNavigatorStack().findNavigator(stackComponentPage.getOrNull());
                Navigator navigator = targetNavigator.getOrElse(activity.getNavigator("LEVEL_CURRENT"));
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setInitialUrl(urlRecognizer.getFinalUrl());
                webViewFragment.setPageId(pageModel.page_id);
                WebViewPage webViewPage = new WebViewPage(activity, webViewFragment, navigator.getLevel());
                apply(webViewPage, pageModel);
                // closeModal removes the top layer only when it is not primary, clearing that
                // navigator's key interceptors first.
                if (pageModel.closeModal && !navigator.topLayer().isPrimary()) {
                    navigator.getKeyEventInterceptors().clear();
                    navigator.removeCurrentLayer();
                }

                // The discarding page's layer is removed through a UI-thread post, which may run
                // after addPage below.
                Fn.ifSome(stackComponentPage
                                .filter(Page::discardOnOpeningNewPage)
                                .flatMap(Page::layer),
                        layer -> activity.runOnUiThread(() -> navigator.removeLayer(layer)));

                // The stacking page's layer is passed as parent only if it is kept; for a
                // discarding page none is passed, since its layer is being removed.
                navigator.addPage(webViewPage, stackComponentPage
                                .filter(not(Page::discardOnOpeningNewPage))
                                .flatMap(Page::layer),
                        true);
            }
        }
        closeSearchBar();
    }

    @Override
    public void openComponent(String componentName, @Nullable final JSONObject jsonSource) {
        AppActivity activity = jsBaseContext.getContext();
        ComponentModel componentModel;

        if (jsonSource != null) {
            // The options are deserialized into ComponentModel, null options give a default model,
            // and in both cases the name comes from componentName.
            componentModel = JsonIterator.deserialize(jsonSource.toString(), ComponentModel.class);
        } else {
            componentModel = new ComponentModel();
        }
        componentModel.name = componentName;
        String layer = stackComponentPage.map(Page::getNavigatorLevel).getOrElse("LEVEL_CURRENT");
        // includeComponent returns an error text, empty meaning success; on error the text goes to
        // the JS console and the search bar is left as is.
        String error = ((App) activity.getApplicationContext()).getJsComponentManager().includeComponent(activity, componentModel, layer);

        if (!error.isEmpty()) {
            jsBaseContext.printToConsole(error, ConsoleLevel.error);
        } else {
            closeSearchBar();
        }
    }

    @Override
    public void openWidget(String widgetName, @Nullable Map options, @Nullable IJsFunction succ, @Nullable IJsFunction fail) {
        String layer = stackComponentPage.map(Page::getNavigatorLevel).getOrElse("LEVEL_CURRENT");
        try {
            // On a result, succ is called once and both callbacks are destroyed, so the unused
            // fail callback is released too.
            jsBaseContext.getOwner().addWidget(widgetName, options, layer, result -> {
                if (succ != null) {
                    succ.call(result);
                    succ.destroy();
                }
                if (fail != null) fail.destroy();
            });
        } catch (JanativeException exception) {
            exception.printStackTrace();
            jsBaseContext.printToConsole("Failed to open widget " + widgetName + ". " + exception.getMessage(), ConsoleLevel.error);
            if (fail != null) {
                // On failure fail gets a fixed message and both callbacks are destroyed, mirroring
                // the success path.
                fail.call("Error creating widget!");
                fail.destroy();
            }
            if (succ != null) {
                succ.destroy();
            }
        }
    }

    @Override
    public void openList(JSONObject jsonSource) {
        AppActivity activity = jsBaseContext.getContext();
        // The list is built on the UI thread and its failures are printed to the JS console, not
        // thrown to the caller.
        activity.runOnUiThread(() -> {
            try {
                Option<Navigator> targetNavigator = activity.getNavigatorStack().findNavigator(stackComponentPage.getOrNull());
                Navigator navigator = targetNavigator.getOrElse(activity.getNavigator("LEVEL_CURRENT"));

                JsonListBuilder jsonListBuilder = new JsonListBuilder(jsonSource, activity, none(), navigator.getLevel());
                jsonListBuilder.createList().show();
            } catch (Exception e) {
                e.printStackTrace();
                jsBaseContext.printToConsole(e.getMessage(), ConsoleLevel.error);
            }
        });
        // Runs at once, without waiting for the posted list to show.
        closeSearchBar();
    }

    @Override
    public void openWebComponent(JSONObject jsonSource) {
        PageModel pageModel = new PageModel(jsonSource);
        // An empty URL returns without opening anything or closing the search bar.
        if (pageModel.url.isEmpty()) {
            return;
        }

        AppActivity activity = jsBaseContext.getContext();
        Option<Navigator> targetNavigator = activity.getNavigatorStack().findNavigator(stackComponentPage.getOrNull());
        Navigator navigator = targetNavigator.getOrElse(activity.getNavigator("LEVEL_CURRENT"));

        WebViewFragment webFragment;
        CachableDownloader downloader = ((TabActivity) activity).getCachableDownloader();
        URL bundleUrl = UrlRecognizer.get(pageModel.url).getObjUrl();

        // A bundle already stored under this URL path gets a BundleWebViewFragment; either
        // fragment shows about:blank until a download succeeds.
        if (downloader.bundleAlreadyExists(bundleUrl.getPath())) {
            webFragment = new BundleWebViewFragment();
        } else {
            webFragment = new WebViewFragment();
        }
        webFragment.setInitialUrl("about:blank");
        webFragment.setPageId(pageModel.page_id);
        WebViewPage webViewPage = new WebViewPage(activity, webFragment, navigator.getLevel());
        // Tracks this page's subscriptions so they can later be taken out of the shared composite.
        List<Subscription> componentSubscription = new ArrayList<>();
        // A reload reported by the page's web client downloads the bundle again with reload set to
        // true.
        componentSubscription.add(webFragment.onWebClientCreated()
                .flatMap(WebViewClient::onPageReload)
                .subscribe(webViewClient -> downloadWebPageBundle(pageModel.url, webViewPage, true))
        );
        Fn.ifSome(stackComponentPage
                        .filter(Page::discardOnOpeningNewPage)
                        .flatMap(Page::layer),
                layer -> activity.runOnUiThread(() -> navigator.removeLayer(layer)));

        // A click on reloading the cache hides the error, shows progress and downloads again with
        // reload false.
        componentSubscription.add(webViewPage.pageFragment().view()
                .flatMap(PageFragmentView::onReloadCacheClicked)
                .subscribe(click -> {
                    webViewPage.hideError();
                    webViewPage.getFragment().showProgress();
                    downloadWebPageBundle(pageModel.url, webViewPage, false);
                })
        );

        // When this page is removed, each tracked subscription, this one included, is removed from
        // the composite, which also unsubscribes it.
        componentSubscription.add(Navigator.onPageRemove
                .filter(webViewPage::equals)
                .subscribe(found -> {
                    for (Subscription subscription : componentSubscription) {
                        subscriptions.remove(subscription);
                    }
                    componentSubscription.clear();
                })
        );
        // Adding them to the shared composite lets destroyModule end them even if the page is
        // never removed.
        for (Subscription subscription : componentSubscription) {
            subscriptions.add(subscription);
        }
        apply(webViewPage, pageModel);
        navigator.addPage(webViewPage, stackComponentPage
                        .filter(not(Page::discardOnOpeningNewPage))
                        .flatMap(Page::layer),
                true);
        closeSearchBar();
        // The first download uses reload false; the page shows about:blank until onSuccess gives
        // it a URL.
        downloadWebPageBundle(pageModel.url, webViewPage, false);
    }

    @Override
    public Page getPage() {
        // Returns null when no page has been set.
        return this.stackComponentPage.getOrNull();
    }

    private void downloadWebPageBundle(String url, WebViewPage webViewPage, boolean reload) {
        TabActivity activity = (TabActivity) jsBaseContext.getContext();
        URL bundleUrl = UrlRecognizer.get(url).getObjUrl();
        CachableDownloader downloader = activity.getCachableDownloader();
        // The archive goes in the app files directory, named after the URL's last path segment, so
        // a URL ending in "/main" gives "main.tar.gz".
        File tempFile = new File(activity.getFilesDir(), Uri.parse(url).getLastPathSegment() + ".tar.gz");
        downloader.download(bundleUrl, tempFile, new CachableDownloader.CacheResult() {
            @Override
            public void onSuccess(WebBundleCache.BundleDescriptor bundle) {
                final WebViewFragment fragment = webViewPage.getFragment();
                // The fragment may be gone by the time the download finishes; then the result is
                // ignored.
                if (fragment != null) {
                    fragment.setBundleDir(bundle.getSourceDir());
                    // The fragment serves files from the bundle directory and loads the final URL
                    // built from the bundle's URL path.
                    fragment.updateUrl(UrlRecognizer.getFinalURL(bundle.getUrlPath()));
                }
            }

            @Override
            public void onError() {
                // Shows the error and hides progress, undoing what the reload click set.
                webViewPage.showError();
                WebViewFragment fragment = webViewPage.getFragment();
                if (fragment != null) {
                    fragment.hideProgress();
                }
            }
        }, reload);
    }

    private void closeSearchBar() {
        // Does nothing without a page; each call adds a new subscription that maps the action bar,
        // on the io scheduler, to its search bar click subject and pushes 0 into it.
        Fn.ifSome(this.stackComponentPage, page -> subscriptions.add(
                page.actionBar
                        .subscribeOn(Schedulers.io())
                        .map(actionBar -> actionBar.getSearchBar().onSearchBarClicked())
                        .subscribe(subject -> subject.onNext(0))
        ));
    }
}
