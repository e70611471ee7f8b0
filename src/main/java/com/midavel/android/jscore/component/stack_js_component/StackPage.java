package com.midavel.android.jscore.component.stack_js_component;

import android.content.Context;

import com.midavel.android.jscore.component.StackFragment;
import com.midavel.android.navigation.Page;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Page of a stack widget. Tells its component when it is destroyed and when its tab is opened.
 */
public class StackPage<F extends StackFragment> extends Page {

    protected final CompositeSubscription subscriptions = new CompositeSubscription();
    private final PublishSubject<Object> onDestroyed = PublishSubject.create();
    private final PublishSubject<String> onSelectTab = PublishSubject.create();

    public StackPage(Context context, F fragment, String navigatorLevel) {
        super(context, fragment, navigatorLevel);
    }

    @SuppressWarnings("unchecked")
    @Override
    public F getFragment() {
        return (F) super.getFragment();
    }

    @Override
    public void onOpenPage() {
        super.onOpenPage();
        // JS is told "onTabSelected" each time the page is opened.
        onSelectTab.onNext("onTabSelected");
    }

    @Override
    public void dispose() {
        // Widget subscriptions stop before the destroy event, so none of them fire during
        // teardown.
        subscriptions.clear();
        // Emitted once, before the page lets go of its views.
        onDestroyed.onNext(null);
        // These are PublishSubjects, so anyone who subscribes after dispose sees only the
        // completion, and later tab events are dropped.
        onDestroyed.onCompleted();
        onSelectTab.onCompleted();
        super.dispose();
    }

    public Observable<?> onDestroyed() {
        return onDestroyed;
    }

    /**
     * Names of the JS events that tab selection fires.
     */
    public Observable<String> onSelectTab() {
        return onSelectTab;
    }
}
