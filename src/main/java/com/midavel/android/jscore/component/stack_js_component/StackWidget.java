/*
 * Base for widgets that own one navigation page. The constructor asks the subclass for its
 * fragment, wraps it in a page, applies the modal and title settings, and adds the page to the
 * activity navigator at the given level. The first view load marks the widget as loaded and emits
 * onReady. Left, right and floating buttons supplied from JS are built into views, and their JS
 * callbacks are kept so they can be destroyed when replaced or when the widget is destroyed.
 */
package com.midavel.android.jscore.component.stack_js_component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.CallSuper;
import android.support.design.widget.CoordinatorLayout;
import android.util.Pair;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.BaseWidget;
import com.midavel.android.jscore.component.StackFragment;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.view.RippleFloatingActionButton;
import com.googlecode.totallylazy.Some;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public abstract class StackWidget<PAGE extends StackPage, FRAGMENT extends StackFragment,
        S extends StackWidget.Settings>
        extends BaseWidget<S>
        implements IJsStackProxy.Listener {
    protected PAGE page;
    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    protected volatile boolean viewLoaded;
    /**
     * JS callbacks of the current buttons, held so they can be destroyed when the buttons are
     * replaced or the widget is destroyed.
     */
    private List<IJsFunction> leftButtonsFunctions = new ArrayList<>();
    private List<IJsFunction> rightButtonsFunctions = new ArrayList<>();
    private IJsFunction floatingButtonFunction;
    protected IJsFunction listener;
    /**
     * A PublishSubject does not replay, so only subscribers present at the first view load receive
     * the ready signal.
     */
    private final PublishSubject<?> onReady = PublishSubject.create();

    public StackWidget(AppActivity activity,
                       String navigatorLevel,
                       Map settings) throws JanativeException {
        super(activity, settings);
        // createRootFragment runs from this constructor, before subclass field initializers, so an
        // override must not depend on its own instance fields.
        page = createRootPage(activity, createRootFragment(), navigatorLevel);
        page.setIsModal(this.settings.modal);
        if(!this.settings.title.isEmpty()) {
            setTitle(this.settings.title);
        }
        // take(1) limits this to the first view load, so onReady emits once.
        getFragment().onViewLoaded().take(1).subscribe(v -> {
            this.onViewLoaded(v);
            onReady.onNext(null);
        });
        activity.getNavigator(navigatorLevel).addPage(page);
    }

    @CallSuper
    protected void onViewLoaded(View v) {
        viewLoaded = true;
    }

    @CallSuper
    @Override
    public void destroy() {
        viewLoaded = false;
        // Completing onReady ends take(1) subscriptions that never saw a ready signal.
        onReady.onCompleted();
        if(listener!=null) {
            listener.destroy();
        }
        releaseLeftButtonsFunctions();
        releaseRightButtonsFunctions();
        releaseFloatingButtonFunction();
        super.destroy();
    }

    public void setTitle(String text) {
        page.setTitle(text);
        page.showTitle();
    }

    @Override
    public boolean isViewLoaded() {
        return viewLoaded;
    }
    
    @Override
    public void setRightButtons(List<Pair<JSONObject, IJsFunction>> buttons) {
        if (page == null) {
            return;
        }
        // Previous callbacks are destroyed and the old buttons cleared before new ones are built;
        // an empty list leaves no right buttons.
        releaseRightButtonsFunctions();
        page.setRightButton(Some.none());
        List<View> list = createButtons(buttons, rightButtonsFunctions);
        if(!list.isEmpty()) {
            page.setRightButton(Some.some(list));
        } else {
            page.setRightButton(Some.none());
        }
    }

    @Override
    public void setLeftButtons(List<Pair<JSONObject, IJsFunction>> buttons) {
        if (page == null) {
            return;
        }
        // Same replace-then-rebuild order as setRightButtons, applied to the left side.
        releaseLeftButtonsFunctions();
        page.setLeftButton(Some.none());
        List<View> list = createButtons(buttons, leftButtonsFunctions);
        if(!list.isEmpty()) {
            page.setLeftButton(Some.some(list));
        } else {
            page.setLeftButton(Some.none());
        }
    }

    private List<View> createButtons(List<Pair<JSONObject, IJsFunction>> buttons, List<IJsFunction> functions) {
        List<View> list = new ArrayList<>();
        CustomButtonFactory factory = new CustomButtonFactory(activity);
        for (int i = 0; i < buttons.size(); i++) {
            final Pair<JSONObject, IJsFunction> pair = buttons.get(i);
            final ButtonSetting setting = new ButtonSetting(pair.first);
            setting.position = ButtonSetting.Position.RIGHT;
            ActionBarButton button = factory.getButtonFromSettings(setting);
            // A button without a callback is still shown but gets no click handling.
            if(pair.second != null) {
                functions.add(pair.second);
                // Taps within 1000 ms after an accepted tap are dropped; the JS callback and the
                // click event then run on an io thread.
                button.onButtonClicked()
                        .throttleFirst(1000, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .subscribe(v -> {
                            pair.second.call();
                            JavascriptEventModule.postButtonClickEvent(activity, setting.eventName);
                        });
            }
            list.add(button);
        }
        return list;
    }
    
    @Override
    public void clearButtons() {
        if (page != null) {
            page.setLeftButton(Some.none());
            page.setRightButton(Some.none());
        }
    }

    @Override
    public void setFloatingButton(Pair<JSONObject, IJsFunction> button) {
        if (page == null) {
            return;
        }
        // Nothing happens when the fragment has no floating button.
        final RippleFloatingActionButton floatingButton = page.getFragment().getFloatingButton();
        if (floatingButton != null) {
            releaseFloatingButtonFunction();
            floatingButtonFunction = button.second;
            final FABSettings settings = new FABSettings(activity, button.first);
            // Styling is posted to the UI thread, as Android views may only be changed there.
            activity.runOnUiThread(() -> {
                floatingButton.setImageBitmap(settings.getIcon());
                floatingButton.setBackgroundTintList(ColorStateList.valueOf(settings.getColor()));
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingButton.getLayoutParams();
                params.setBehavior(settings.getAnimation());
                floatingButton.setLayoutParams(params);
                floatingButton.requestLayout();
            });
            // The listener reads floatingButtonFunction at click time, so the latest callback is
            // the one invoked.
            floatingButton.setOnClickListener(v -> {
                if (floatingButtonFunction != null) {
                    floatingButtonFunction.call();
                }
            });
            // The icon decides visibility: with no icon, the button is hidden.
            if (settings.getIcon() != null) {
                page.getFragment().showFloatingButton();
            } else {
                page.getFragment().hideFloatingButton();
            }
        }
    }

    @Override
    public void setListener(final IJsFunction listener) {
        this.listener = listener;
    }

    private void releaseLeftButtonsFunctions() {
        for (final IJsFunction function : leftButtonsFunctions) {
            if (function != null) {
                function.destroy();
            }
        }
        leftButtonsFunctions.clear();
    }

    private void releaseRightButtonsFunctions() {
        for (final IJsFunction function : rightButtonsFunctions) {
            if (function != null) {
                function.destroy();
            }
        }
        rightButtonsFunctions.clear();
    }

    private void releaseFloatingButtonFunction() {
        if (floatingButtonFunction != null) {
            floatingButtonFunction.destroy();
        }
    }

    protected PAGE createRootPage(Context context, FRAGMENT fragment, String navigatorLevel) {
        // Default page type; since this cast is unchecked, a subclass with its own PAGE type
        // overrides this method.
        return (PAGE) new StackPage<FRAGMENT>(context, fragment, navigatorLevel);
    }

    public PAGE getPage() {
        return page;
    }

    public FRAGMENT getFragment() {
        return (FRAGMENT) page.getFragment();
    }

    @Override
    public Class getSettingsModel() {
        // Reports the settings class for this widget, which adds the modal flag.
        return StackWidget.Settings.class;
    }
    
    @Override
    public Observable<?> onReady() {
        return onReady;
    }

    protected abstract FRAGMENT createRootFragment();

    public static class Settings extends IJsWidget.Settings {
        public boolean modal;
    }

    @Override
    public String getDefaultObjectName() {
        // Default JS object name for this widget.
        return "pageStack";
    }
}
