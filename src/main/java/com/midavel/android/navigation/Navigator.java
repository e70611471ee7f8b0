package com.midavel.android.navigation;

import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class Navigator {
    // slider activity context
    private final SliderContext activity;

    // common event bus
    public final Herald events = new Herald();

    // views and layers
    private ViewGroup container;
    private final ArrayList<NavigationLayer> navigationLayers = new ArrayList<>();
    private String level;
    @IdRes
    private int tabId;
    private String tabCode;

    public static PublishSubject<Page> onPageRemove = PublishSubject.create();
    // one worker thread for the pages added on the UI thread, so no add leaves an idle thread behind
    private static final Executor PAGE_ADDER = Executors.newSingleThreadExecutor();
    private final ArrayList<AppActivity.KeyInterceptor> keyEventInterceptors = new ArrayList<>();

    /**
     * One Runnable instance is kept so removeCallbacks can cancel a pending delayed removal before
     * a new one is posted.
     */
    private final Runnable removePageDelayed = this::removeTopPage;

    // subject that holds data for bottom bar badges
    private BehaviorSubject<Integer> tabBadges = BehaviorSubject.create();

    // subscription container
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public Navigator(SliderContext activity, String level, @IdRes int tabId, @Nullable String tabCode) {
        this.activity = activity;
        this.level = level;
        this.tabId = tabId;
        // A null tab code becomes "" so equalsIgnoreCase can be called without a null check.
        // setTabCode does not apply this default.
        this.tabCode = tabCode == null ? "" : tabCode;

        container = new FrameLayout(activity);
        // The container is attached through runOnUiThread, so from a background thread it may not
        // be in the hierarchy when the constructor returns.
        activity.runOnUiThread(() -> activity.pageLayers().addView(this.container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)));

        JavascriptEventModule.events.subscribe(this, BadgeButtonUpdated.class, data -> {
            Sequences.sequence(navigationLayers).flatMap(NavigationLayer::pages)
                    .forEach(page -> page.onBadgeButtonUpdated(data.badgeCode, data.badgeValue));
            // Counts are capped at 99 for display, so 150 shows as 99. The code match ignores
            // case.
            if (this.tabCode.equalsIgnoreCase(data.badgeCode))
                tabBadges.onNext(data.badgeValue < 100 ? data.badgeValue : 99);
        });

        // Badge values wait until the tab bar reports it is initialized. BehaviorSubject replays
        // the latest count to late subscribers, and onBackpressureLatest keeps only the newest
        // count. The tab lookup runs off the main thread, and setBadgeCount runs on it.
        subscriptions.add(activity.getNavigatorStack().onTabInitialized().observeOn(Schedulers.io())
                .flatMap(aVoid -> tabBadges).onBackpressureLatest().observeOn(Schedulers.io())
                .map(count -> (count < 100) ? count : 99)
                .filter(value -> activity.getNavigatorStack().getBottomBar() != null)
                .map(value -> new Pair<>(activity.getNavigatorStack().getBottomBar().getTabWithId(tabId), value))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(pair -> pair.first != null)
                .subscribe(FabricUtils.fabricSubscriber(pair -> pair.first.setBadgeCount(pair.second))));

        // Every navigator starts with one primary layer at index 0. destroy and getFirstPage
        // depend on it.
        addLayer(NavigationLayer.Type.PRIMARY);
    }

    public void destroy() {
        JavascriptEventModule.events.unsubscribe(this);
        // Only the first layer is removed here, so any layers above it stay in the list.
        removeLayer(navigationLayers.get(0));
        tabBadges.onCompleted();
        // clear() drops the subscriptions but keeps the container usable, unlike unsubscribe().
        if (!subscriptions.isUnsubscribed()) subscriptions.clear();
    }


    @IdRes
    public int getTabId() {
        return tabId;
    }

    public void setTabCode(String tabCode) {
        this.tabCode = tabCode;
    }

    public ArrayList<AppActivity.KeyInterceptor> getKeyEventInterceptors() {
        return this.keyEventInterceptors;
    }

    /**
     * returns the level of this navigator
     * @return level as string
     */
    public String getLevel() {
        return level;
    }

    // returns view hierarchy holder container
    public ViewGroup getContainer() {
        return container;
    }

    // checks if all layers are empty
    public boolean isEmpty() {
        return Sequences.sequence(navigationLayers).forAll(NavigationLayer::isEmpty);
    }

    // checks if provided page is in current pages stack
    public boolean hasPage(final Page page) {
        return Sequences.sequence(navigationLayers)
                .flatMap(NavigationLayer::pages)
                .exists(p -> p == page);
    }

    // adds a page
    public void addPage(final Page page) {
        addPage(page, Option.none(), true);
    }

    // adds a page without switching
    public void addPageWithoutSwitching(final Page page) {
        addPage(page, Option.none(), false);
    }

    // adds a page
    public void addPage(final Page page, final Option<NavigationLayer> forceLayer, final boolean switchToPage) {
        // For a modal page, addLayer is posted to the UI thread before the page is added. Both go
        // through runOnUiThread, so on the UI thread they run in post order and the page lands on
        // the new modal layer.
        final Runnable base = () -> {
            activity.drawerController.closeDrawers();
            if (page.isModal()) {
                addLayer(NavigationLayer.Type.ORDINARY);
                if (page.isCloseModalButtonDefault() && !page.getLeftButton().isDefined()) {
                    page.actionBar.take(1).subscribe(bar -> bar.createCloseModalDefaultButton(page));
                }
            }
            // The forced layer is dropped for modal pages, so a modal page always goes onto the
            // layer just created for it.
            activity.runOnUiThread(() -> forceLayer
                // forced layer is ignored for modal pages
                .filter(x -> !page.isModal())
                // otherwise use top layer
                .getOrElse(this::topLayer)
                .addPage(page, switchToPage));
        };

        // Off the UI thread the body runs inline, and on the UI thread it is moved to the
        // navigators' one worker thread. Either way the final addPage is posted back through
        // runOnUiThread.
        if (Looper.myLooper() != Looper.getMainLooper())
            // not on UI thread: run synchronously on the current thread
            base.run();
        else
            // execute runnable in another thread in non-blocking way
            PAGE_ADDER.execute(base);
    }

    public Page getFirstPage () {
        try {
            return navigationLayers.get(0).getFirstPage();
        } catch (IndexOutOfBoundsException e) {
            Log.e ("Error!", " Navigation Layer is Empty!", e);
            return null;
        }
    }

    // returns currently visible page
    public Page getCurrentPage() {
        return topLayer().isEmpty() ? null : topLayer().getCurrentPage();
    }

    // returns currently visible page if it is a web view
    public Option<WebViewPage> getCurrentWebPage() {
        return Fn.tryCast(getCurrentPage(), WebViewPage.class);
    }

    // removes current page and all pages after it
    public void removeCurrentAndSubsequentPages() {
        final NavigationLayer layer = topLayer();
        final Page current = layer.getCurrentPage();

        // remove all pages after current page
        while (!layer.isEmpty() && layer.getLastPage() != current)
            layer.removeLastPage();

        // The check fails when the loop emptied the layer, so nothing is closed in that case.
        if (layer.getLastPage() == current) {
            // remove current page after a 100ms delay
            layer.onBeforePageClose();
            // A removal already pending is cancelled first, so repeated calls within 100 ms remove
            // only one page.
            Utils.UI_HANDLER.removeCallbacks(removePageDelayed);
            Utils.UI_HANDLER.postDelayed(removePageDelayed, 100);
        }

    }

    // removes top page, removing its layer if it was the last page of a non-primary layer
    public void removeTopPage() {
        // This check runs on the calling thread, while the removal itself is posted to the UI
        // thread and reads topLayer again at that point.
        if (topLayer().isEmpty())
            throw new IllegalStateException("removeTopPage() called on empty page layer");

        activity.runOnUiThread(() -> {
            if (topLayer().getPageCount() > 1) {
                topLayer().removeLastPage();
            } else if (topLayer().isPrimary()) {
                // when we have only single page on primary layer - clear it
                topLayer().removeLastPage();
            } else {
                // A non-primary layer left with one page is removed whole, and the layer below is
                // told it is visible again.
                removeLayer(topLayer());
                topLayer().onSwitchedTo();
            }
        });
    }

    // removes all layers except the primary one and clears primary
    public void clear() {
        keyEventInterceptors.clear();
        activity.runOnUiThread(() -> {
            // first remove all layers except primary
            while (!navigationLayers.isEmpty() && !topLayer().isPrimary())
                removeLayer(topLayer());

            // then clear it
            if (!isEmpty())
                topLayer().clear();
        });
    }

    // removes pages keeping only first
    public void removeAllAfterFirst() {
        activity.runOnUiThread(() -> {
            while (!navigationLayers.isEmpty() && !topLayer().isPrimary())
                removeLayer(topLayer());

            // pop all pages after first
            if (!isEmpty()) {
                // The first page is made current before the later pages are removed, so the page
                // being shown is never one that gets removed.
                topLayer().switchToPage(0);
                topLayer().removeAfter(0);
            }
        });
    }

    // pops current layer clearing it or delete if it is not primary
    public void removeCurrentLayer() {
        if (topLayer().isPrimary()) {
            topLayer().clear();
        } else {
            activity.runOnUiThread(() -> {
                removeLayer(topLayer());
                topLayer().onSwitchedTo();
            });
        }
    }

    // removes all layers stacked on the [fromLayer] layer
    public void removeSubsequentLayersAfterCurrent(NavigationLayer fromLayer) {
        activity.runOnUiThread(() -> {
            // If the given layer is the top non-primary layer, the layer itself is removed.
            // Otherwise only the layers above it are removed. The loop bound is re-read each pass,
            // and it stops at the given layer's index.
            if (fromLayer.isPrimary() || fromLayer != topLayer()) {
                // remove layers stacked after [fromLayer]
                for (int i = navigationLayers.size() - 1; i > navigationLayers.indexOf(fromLayer); i--)
                    // pop layer
                    removeLayer(navigationLayers.get(i));
            } else {
                // if target layer is actually top layer - just call removeCurrentLayer
                removeCurrentLayer();
            }
        });
    }


    // remove specified layer
    public void removeLayer(NavigationLayer layer) {
        navigationLayers.remove(layer);
        layer.dispose();
        // Drawers unlock and the modal-off event is posted only once the primary layer is on top
        // again.
        if (!navigationLayers.isEmpty() && topLayer().isPrimary()) {
            activity.drawerController.unlockDrawers();
            activity.getNavigatorStack().events().post(new OnModalLayerEvent(false));
        }
    }

    // switches to previous page on current layer
    public void switchToPreviousPage() {
        activity.runOnUiThread(() -> {
            // When the current page is the first one, the layer is cleared. It is also removed
            // unless it is the last layer left.
            if (topLayer().getCurrentPage() == topLayer().getFirstPage()) {
                topLayer().clear();

                if (navigationLayers.size() > 1) {
                    removeLayer(topLayer());
                    topLayer().onSwitchedTo();
                }
            } else {
                topLayer().switchToPreviousPage();
            }
        });
    }

    // returns current pages stack size
    public int getPageCount() {
        int result = 0;
        for (NavigationLayer layer : navigationLayers)
            result += layer.getPageCount();
        return result;
    }

    // finds hosting layer for provided page
    public Option<NavigationLayer> findPageLayer(Page page) {
        // The search starts at the top layer, so the topmost layer holding the page wins.
        return Sequences.sequence(navigationLayers).reverse().find(layer -> layer.contains(page));
    }

    // finds web page with specified web view instance
    public Option<WebViewPage> findWebPage(final CordovaWebView webView) {
        return Sequences.sequence(navigationLayers)
                .flatMap(NavigationLayer::pages)
                .filter(p -> WebViewPage.class.isInstance(p))
                .map(p -> WebViewPage.class.cast(p))
                .find(p -> p.getFragment().cordovaWebView() == webView);
    }

    // finds page with specified fragment instance
    public Option<? extends Page> findPage(final Class<? extends Page> pageClazz, final Fragment fragment) {
        return Sequences.sequence(navigationLayers)
                .flatMap(NavigationLayer::pages)
                .filter(p -> pageClazz.isInstance(p))
                .map(p -> pageClazz.cast(p))
                .find(p -> p.getFragment() == fragment);
    }

    // returns i'th layer
    public Option<NavigationLayer> getLayer(int index) {
        try {
            return Option.some(navigationLayers.get(index));
        } catch (IndexOutOfBoundsException e) {
            FabricUtils.logException(e);
            return Option.none();
        }
    }

    // returns current top layer
    public NavigationLayer topLayer() {
        // Throws IndexOutOfBoundsException when there are no layers.
        return navigationLayers.get(navigationLayers.size() - 1);
    }

    // adds layer to stack
    private void addLayer(NavigationLayer.Type type) {
        activity.runOnUiThread(() -> {
            final NavigationLayer layer = new NavigationLayer(container, type, activity);
            layer.events.setProxy(events);
            navigationLayers.add(layer);
            // Any non-primary layer locks the drawers and posts the modal-on event. removeLayer
            // reverses this once the primary layer is back on top.
            if (type != NavigationLayer.Type.PRIMARY) {
                activity.drawerController.lockDrawers();
                activity.getNavigatorStack().events().post(new OnModalLayerEvent(true));
            }
        });
    }

    public int getLayersCount() {
        return navigationLayers.size();
    }
}
