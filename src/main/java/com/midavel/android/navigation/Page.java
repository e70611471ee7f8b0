/*
 * Represents one navigator page: it stores the page's action bar settings (buttons, title,
 * colours, background), its drop-down menu and its navigation layer, and pushes each change to the
 * view once that view exists. A PageFragment wraps the content fragment, and its single-emission
 * view observable feeds every derived observable here. The action bar is built from that view once
 * and then cached. Setters store the value first and then apply it through actionBar.take(1), so
 * calls made before the view is created wait until it appears. While the menu is open, the page
 * intercepts the back key and listens for tab changes so that either one closes the menu.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.context.SliderContext;
import com.midavel.android.jscore.component.stack_js_component.TitleModel;
import com.midavel.android.page_menu.PageMenu;
import com.midavel.tools.RxUtils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.misc.Colors;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Some;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

/**
 * Implements KeyInterceptor so the back key can close the menu, and TabSelection with empty
 * onOpenPage and onHidePage callbacks.
 */
public class Page implements AppActivity.KeyInterceptor, NavigatorStack.TabSelection {
    /**
     * Buttons for each side of the action bar, where none means no buttons; the ActionBar reads
     * them back through addLeftButtons(this) and addRightButtons(this), and tryUpdateButtonBadge
     * scans them.
     */
    private Option<List<View>> leftButton = Option.none();
    private Option<List<View>> rightButton = Option.none();
    private TitleGravity titleGravity = TitleGravity.LEFT;
    /**
     * While this is none and useNavigationBarColor is on, setActionbarBackground colours the menu
     * list with the configured navigation bar background instead.
     */
    private Option<Drawable> actionbarBackground = Option.none();
    /**
     * Read only inside setActionbarBackground, so it must be set before that call to affect the
     * menu list.
     */
    private boolean useNavigationBarColor;

    private Option<Integer> titleColor = Option.none();
    private Option<Integer> descriptionColor = Option.none();

    private String title = "";
    private String description = "";
    /**
     * Title icon parameters; setTitleProgress and dispose replace them with defaults.
     */
    private PageModel.PageTitleParams titleParams = new PageModel.PageTitleParams();
    private boolean usingBx24ModernStyle = false;
    private boolean isModal = false;
    private boolean isCloseModalButtonDefault = true;

    private Option<PageMenu> menu = Option.none();

    /**
     * Changed by package code through setLayer; setUsingBx24ModernStyle shows notifiers only when
     * this is a primary layer.
     */
    private Option<NavigationLayer> layer = Option.none();

    /**
     * Key passed to AppActivity.getNavigator to find the navigator that owns this page.
     */
    private String navigatorLevel;

    private PageFragment pageFragment;
    /**
     * Emits the PageFragmentView once, on the main thread, after the fragment's view is created;
     * dispose replaces it with an empty observable.
     */
    private Observable<PageFragmentView> view;

    /**
     * Public so other classes can subscribe. Each one is mapped from view, so it emits at most
     * once, and dispose swaps them all for empty observables.
     */
    public Observable<Pair<ViewGroup, ViewGroup>> actionbarAndContent;
    public Observable<ActionBar> actionBar;
    public Observable<View> menuTouchInterceptor;
    public Observable<View> menuClosePanelTouchInterceptor;
    public Observable<View> menuContainer;
    public Observable<View> menuBackground;
    public Observable<ListView> menuListView;

    /**
     * The content fragment is handed to a new PageFragment before its view observable is read.
     * Only actionBar is cached, so a single ActionBar is built on the first subscription and
     * shared by every later setter; the other mappings just re-read the cached view.
     */
    public Page(Context context, BXFragment fragment, String navigatorLevel) {
        this.navigatorLevel = navigatorLevel;
        pageFragment = new PageFragment();
        pageFragment.setContent(fragment);
        view = pageFragment.view();
        actionbarAndContent = view.map(v -> new Pair<>(v.getActionbarContainer(), v.getPageContainer()));
        actionBar = view.map(v -> new ActionBar((AppActivity) context, this, v)).cache();
        menuTouchInterceptor = view.map(PageFragmentView::menuTouchInterceptor);
        menuClosePanelTouchInterceptor = view.map(PageFragmentView::menuClosePanelTouchInterceptor);
        menuContainer = view.map(PageFragmentView::getMenuContainer);
        menuBackground = view.map(PageFragmentView::menu);
        menuListView = view.map(PageFragmentView::menuList);
    }

    @Override
    public boolean interceptKey(int keyCode, KeyEvent event) {
        AppActivity activity = pageFragment != null ? (AppActivity) pageFragment.getActivity() : null;
        if (activity != null) {
            Navigator navigator = activity.getNavigator(navigatorLevel);
            if (navigator != null &&
                    event.getAction() == KeyEvent.ACTION_UP &&
                    keyCode == KeyEvent.KEYCODE_BACK &&
                    navigator.getCurrentPage() == this) {
                hideMenu();
                return true;
            }
        }
        return false;
    }

    // TODO: придумать способ использовать автоматически определяемую отписку
    private Subscription onTabSelect = Subscriptions.empty();

    @Override
    public void onOpenPage() {}

    @Override
    public void onHidePage() {}

    /**
     * Tears the page down: releases the tab listener, destroys the menu, clears the layer, drops
     * the PageFragment and replaces every view observable with an empty one. After this, setters
     * still store their values but apply nothing. The ActionBar is destroyed inside the
     * subscription, that is, when the cached ActionBar is delivered on the main thread, which can
     * be after dispose returns.
     */
    public void dispose() {
        unsubscribeTabSelectListener();
        actionBar.take(1).subscribe(ab -> {
            actionBar = Observable.empty();
            ab.destroy();
        });
        // Goes through setMenu rather than a plain assignment, so the current menu's destroy() is
        // called.
        setMenu(Option.none());
        setLayer(Option.none());
        pageFragment = null;
        view = Observable.empty();
        actionbarAndContent = Observable.empty();
        menuTouchInterceptor = Observable.empty();
        menuClosePanelTouchInterceptor = Observable.empty();
        menuContainer = Observable.empty();
        menuBackground = Observable.empty();
        menuListView = Observable.empty();

        leftButton = Option.none();
        rightButton = Option.none();
        actionbarBackground = Option.none();

        titleColor = Option.none();
        descriptionColor = Option.none();
        titleParams = new PageModel.PageTitleParams();

        menu = Option.none();

        layer = Option.none();
    }

    /**
     * Acts only on a live subscription; the empty replacement lets showMenu and hideMenu call this
     * repeatedly.
     */
    private void unsubscribeTabSelectListener() {
        if (!onTabSelect.isUnsubscribed()) {
            onTabSelect.unsubscribe();
            onTabSelect = Subscriptions.empty();
        }
    }

    /**
     * Class.cast throws ClassCastException when this page is not an instance of pageClass.
     */
    public <T extends Page> T as(Class<T> pageClass) {
        return pageClass.cast(this);
    }

    public String getNavigatorLevel() {
        return navigatorLevel;
    }

    /**
     * Dereferences pageFragment, so this throws NullPointerException after dispose; it returns
     * null once PageFragment.detachContent has removed the content.
     */
    public Fragment getFragment() {
        return pageFragment.getContentFragment();
    }

    public Option<List<View>> getLeftButton() {
        return leftButton;
    }

    @SuppressWarnings("unchecked")
    public void setLeftButton(Option<? extends List<? extends View>> leftButton) {
        this.leftButton = (Option<List<View>>) leftButton;
        actionBar.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FabricUtils.fabricSubscriber(ab -> ab.addLeftButtons(this)));
    }

    public Option<List<View>> getRightButton() {
        return rightButton;
    }

    @SuppressWarnings("unchecked")
    public void setRightButton(Option<? extends List<? extends View>> rightButton) {
        this.rightButton = (Option<List<View>>) rightButton;
        actionBar.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FabricUtils.fabricSubscriber(ab -> ab.addRightButtons(this)));
    }

    public TitleGravity getTitleGravity() {
        return titleGravity;
    }

    /**
     * take(1) gets the one cached ActionBar; if the page view does not exist yet, the call is
     * deferred until it does.
     */
    public void setTitleGravity(TitleGravity titleGravity) {
        this.titleGravity = titleGravity;
        actionBar.take(1).subscribe(ab -> ab.setTitleBarGravity(titleGravity));
    }

    public Option<Drawable> actionbarBackground() {
        return actionbarBackground;
    }

    /**
     * Sets the action bar background and, when useNavigationBarColor is on, also colours the menu
     * list to match.
     */
    public void setActionbarBackground(Option<Drawable> actionbarBackground) {
        this.actionbarBackground = actionbarBackground;
        actionBar.take(1).subscribe(ab -> ab.setBackground(actionbarBackground));
        if (useNavigationBarColor) {
            // устанавливаем фон списка настроек аналогично background navigation bar color
            menuListView.map(menuListView -> this.actionbarBackground.getOrElse(() -> {
                AppActivity activity = (AppActivity) getFragment().getActivity();
                int color = activity
                        .getAppConfig()
                        .controllerSettings
                        .navigationBarBackground
                        .color;
                String image = activity
                        .getAppConfig()
                        .controllerSettings
                        .navigationBarBackground
                        .image;
                String imageLarge = activity
                        .getAppConfig()
                        .controllerSettings
                        .navigationBarBackground
                        .imageLarge;
                return AppConfig.createBackgroundConsideringLargeScreens(activity, color, image, imageLarge);
            })).filter(ColorDrawable.class::isInstance)
                    .map(background -> background.getConstantState().newDrawable())
                    .take(1)
                    .subscribe(background -> menuListView.take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(menuListView -> {
                        // Reached only for a ColorDrawable background, since image backgrounds are
                        // filtered out. The drawable is copied through its constant state into a
                        // new instance, so the list does not share the action bar's drawable, and
                        // the list divider is hidden.
                        menuListView.setDividerHeight(0);
                        menuListView.setBackground(background);
                    }));
        }
    }

    public void setActionBarVisibility(boolean flag) {
        // Uses GONE rather than INVISIBLE, so a hidden action bar container takes no layout space.
        view.take(1).subscribe(v -> v.getActionbarContainer().setVisibility(flag ? View.VISIBLE : View.GONE));
    }

    public Option<Integer> getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Option<Integer> titleColor) {
        this.titleColor = titleColor;
        actionBar.take(1).subscribe(ab -> ab.setTitleColor(titleColor));
    }

    public Option<Integer> getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(Option<Integer> descriptionColor) {
        this.descriptionColor = descriptionColor;
        actionBar.take(1).subscribe(ab -> ab.setDescriptionColor(descriptionColor));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        actionBar.take(1).subscribe(ab -> ab.setTitle(title));
    }

    /**
     * Unlike setTitle, this also makes the title bar visible.
     */
    public void showTitle(String title) {
        this.title = title;
        actionBar.take(1).subscribe(ab -> {
            ab.setTitle(title);
            ab.showTitleBar();
        });
    }

    /**
     * Shows the title bar with whatever title the ActionBar already holds; the title field is left
     * untouched.
     */
    public void showTitle() {
        actionBar.take(1).subscribe(ActionBar::showTitleBar);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        actionBar.take(1).subscribe(ab -> ab.setDescription(description));
    }

    public void setIcon(PageModel.PageTitleParams params) {
        this.titleParams = params;
        actionBar.take(1).subscribe(ab -> ab.setTitleIcon(params));
    }

    /**
     * Mirrors a component TitleModel into this page's fields. titleParams is reset to defaults,
     * title comes from the model text and description is cleared. titleColor comes from
     * Colors.intColor, called with the model's textColor and the current title colour (black when
     * none). The ActionBar receives the whole model, not the individual fields.
     */
    public void setTitleProgress(TitleModel titleModel) {
        titleParams = new PageModel.PageTitleParams();

        title = titleModel.text;
        titleColor = Some.some(Colors.intColor(
                titleModel.textColor,
                titleColor.getOrElse(Color.BLACK)
        ));
        description = "";

        actionBar.take(1).subscribe(ab -> ab.setComponentTitleModel(titleModel));
    }

    /**
     * The listener is not stored on the page, so the getters never return it and dispose does not
     * clear it.
     */
    public void setTitleOnClickListener(Option<TitleOnClickListener> onClickListener) {
        actionBar.take(1).subscribe(ab -> ab.setTitleOnClickListener(onClickListener));
    }

    public boolean isUsingBx24ModernStyle() {
        return usingBx24ModernStyle;
    }

    /**
     * Besides storing the flag, this refreshes notifier visibility and placement on the ActionBar.
     * It reads showNotifiers and layer when the subscription runs, so those two settings reach the
     * action bar only through this call.
     */
    public void setUsingBx24ModernStyle(boolean usingBx24ModernStyle) {
        this.usingBx24ModernStyle = usingBx24ModernStyle;
        actionBar.take(1).subscribe(ab -> {
            if (showNotifiers && layer.is(NavigationLayer::isPrimary)) {
                ab.showNotifiers();
            } else {
                ab.hideNotifiers();
            }

            AppActivity activity = ab.getActivity();
            // The gravity changes only when the app resource flag is on: it becomes RIGHT when
            // both the stored preference and this page's flag are set, otherwise CENTER. With the
            // resource flag off, the gravity is left as it is.
            if (activity.getResources().getBoolean(R.bool.usingModernStyleFlag)) {
                if (activity.mPref.getModernStyleFlag() && isUsingBx24ModernStyle()) {
                    ab.setNotificationsGravity(ActionBar.NotifierGravity.RIGHT);
                } else {
                    ab.setNotificationsGravity(ActionBar.NotifierGravity.CENTER);
                }
            }
        });
    }

    /**
     * Defaults to true; setShowNotifiers only stores it, and the next setUsingBx24ModernStyle
     * applies it.
     */
    private boolean showNotifiers = true;

    public void setShowNotifiers(boolean showNotifiersFlag) {
        showNotifiers = showNotifiersFlag;
    }

    public boolean isModal() {
        return isModal;
    }

    /**
     * Stored only; nothing in this class acts on it.
     */
    public void setIsModal(boolean isModal) {
        this.isModal = isModal;
    }

    public boolean isCloseModalButtonDefault() {
        return isCloseModalButtonDefault;
    }

    public void setCloseModalButtonDefault(boolean isCloseModalButtonDefault) {
        this.isCloseModalButtonDefault = isCloseModalButtonDefault;
    }

    public Option<PageMenu> getMenu() {
        return menu;
    }

    /**
     * Destroys the menu being replaced before storing the new one, even when both are the same
     * instance; an old value of none destroys nothing.
     */
    public void setMenu(Option<PageMenu> newMenu) {
        Fn.ifSome(menu, PageMenu::destroy);
        menu = newMenu;
    }

    /**
     * Runs f once, on the main thread, with the first view emitted by v. Each call is its own
     * subscription, so the nested calls below are scheduled separately rather than run in strict
     * sequence.
     */
    private <T extends View> void withView(Observable<T> v, Action1<T> f) {
        v.take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(RxUtils.onNextSubscriber(f));
    }

    /**
     * Opens the page menu. It shows the touch interceptors and the container, fades in the
     * background, slides the list down, tints the divider for the light theme and rotates the menu
     * icon. It also registers this page as the key interceptor, so back closes the menu.
     */
    public void showMenu() {
        AppActivity activity = pageFragment != null ? (AppActivity) pageFragment.getActivity() : null;
        if (activity != null) {
            // This tab subscription is stored even when the menu turns out to be visible already;
            // hideMenu releases it, and a second showMenu releases the one before.
            unsubscribeTabSelectListener();
            onTabSelect = activity.getNavigatorStack()
                    .onTabSelectListener()
                    .subscribe(requestCode -> hideMenu());
        }
        withView(menuContainer, v -> {
            // Returns early when the container is already visible, so a repeated showMenu neither
            // restarts the animations nor registers the interceptor twice.
            if (v == null || v.getVisibility() == View.VISIBLE) return;
            withView(menuTouchInterceptor, it -> it.setVisibility(View.VISIBLE));
            withView(menuClosePanelTouchInterceptor, it -> it.setVisibility(View.VISIBLE));
            withView(menuContainer, it -> it.setVisibility(View.VISIBLE));
            withView(menuBackground, it -> Glider.glide(Skill.CubicEaseOut, 200f, ObjectAnimator.ofFloat(it, "alpha", 0f, 1f)).start());
            withView(menuListView, it -> {
                // The list height is read after the next layout, because the list has not been
                // measured before the container becomes visible. The listener removes itself, so
                // the slide from -height (fully above) to 0 runs only once.
                it.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        it.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Glider.glide(Skill.CubicEaseOut, 200f, ObjectAnimator.ofFloat(it, "translationY", -it.getHeight(), 0f)).start();
                    }
                });
            });
            withView(view, ppv -> {
                SliderContext sliderActivity = (SliderContext) pageFragment.getActivity();
                // With the light theme, the action bar divider takes the navigation bar colour while
                // the menu is open. hideMenu restores divider_line.
                if (sliderActivity != null && sliderActivity.getAppTheme() == SliderContext.THEME_LIGHT) {
                    int color = sliderActivity.getAppConfig().controllerSettings.navigationBarBackground.color;
                    ppv.getActionbarDivider().setBackgroundColor(color);
                }
            });
            // Rotates the icon with the same 200 value as the fades; hideMenu rotates it back by
            // passing false.
            actionBar.take(1).subscribe(ab -> ab.rotateContextMenuIcon(200, true));

            // activity was captured before the visibility check; without an activity the menu
            // still opens, but the back key will not close it.
            if (activity != null) {
                activity.registerKeyEventInterceptor(this);
            }
        });
    }

    /**
     * Closes the menu in the reverse order of showMenu. The tab listener is released first, even
     * when the menu is already hidden. Nothing else happens unless the container is visible and
     * the activity still exists.
     */
    public void hideMenu() {
        unsubscribeTabSelectListener();
        withView(menuContainer, v -> {
            if (v == null || v.getVisibility() != View.VISIBLE) return;
            AppActivity activity = pageFragment != null
                    ? (AppActivity) pageFragment.getActivity()
                    : null;

            if (activity != null) {
                activity.unregisterKeyEventInterceptor(this);
                actionBar.take(1).subscribe(ab -> ab.rotateContextMenuIcon(200, false));
                withView(menuBackground, it -> Glider.glide(Skill.CubicEaseIn, 200f, ObjectAnimator.ofFloat(it, "alpha", 1f, 0f)).start());
                withView(menuListView, it -> {
                    // Slides the list up by its own height. The container and interceptors are
                    // hidden only when this animation ends, so the slide stays visible.
                    Animator slideOut = Glider.glide(Skill.CubicEaseIn, 200f, ObjectAnimator.ofFloat(it, "translationY", 0f, -it.getHeight()));
                    slideOut.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            withView(menuTouchInterceptor, it -> it.setVisibility(View.GONE));
                            withView(menuClosePanelTouchInterceptor, it -> it.setVisibility(View.GONE));
                            withView(menuContainer, it -> it.setVisibility(View.GONE));
                            withView(view, p -> {
                                SliderContext sliderActivity = (SliderContext) pageFragment.getActivity();
                                if (sliderActivity != null && sliderActivity.getAppTheme() == SliderContext.THEME_LIGHT) {
                                    int color = sliderActivity.getResources().getColor(R.color.divider_line);
                                    p.getActionbarDivider().setBackgroundColor(color);
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    slideOut.start();
                });
            }
        });
    }

    public Option<NavigationLayer> layer() {
        return layer;
    }

    /**
     * Package-private, so only navigation code changes the layer; dispose clears it.
     */
    void setLayer(Option<NavigationLayer> l) {
        layer = l;
    }

    /**
     * Each call maps the shared view again, so the result emits the toolbar once, after the view
     * exists.
     */
    public Observable<View> toolbar() {
        return view.map(PageFragmentView::toolBar);
    }

    public Observable<View> progress() {
        return view.map(PageFragmentView::progressView);
    }

    /**
     * A stored flag only, false by default; its field is declared further down.
     */
    public boolean discardOnOpeningNewPage() {
        return discardOnOpeningNewPage;
    }

    public void setDiscardOnOpeningNewPage(boolean discardOnOpeningNewPage) {
        this.discardOnOpeningNewPage = discardOnOpeningNewPage;
    }

    /**
     * Forwards a badge count to every matching button on both sides.
     */
    public void onBadgeButtonUpdated(String badgeCode, int badgeCounter) {
        tryUpdateButtonBadge(leftButton, badgeCode, badgeCounter);
        tryUpdateButtonBadge(rightButton, badgeCode, badgeCounter);
    }

    /**
     * Skips views that are not ActionBarButton and buttons without a badge code. Each matching
     * button is updated through Utils.UI_HANDLER, so the caller does not need to be on the UI
     * thread.
     */
    private void tryUpdateButtonBadge(Option<List<View>> buttons, String badgeCode, int badgeCounter) {
        Fn.ifSome(buttons, list -> {
            for (View button : list) {
                if (!(button instanceof ActionBarButton)) {
                    continue;
                }
                ActionBarButton actionBarButton = (ActionBarButton) button;
                String buttonBadgeCode = actionBarButton.settings.badgeCode;
                if (buttonBadgeCode != null && buttonBadgeCode.equals(badgeCode)) {
                    Utils.UI_HANDLER.post(() -> actionBarButton.setBadgeCounter(badgeCounter));
                }
            }
        });
    }

    public PageFragment pageFragment() {
        return pageFragment;
    }

    private boolean discardOnOpeningNewPage = false;

    public boolean isUseNavigationBarColor() {
        return useNavigationBarColor;
    }

    public void setUseNavigationBarColor(boolean useNavigationBarColor) {
        this.useNavigationBarColor = useNavigationBarColor;
    }

    /**
     * view emits at most once, so even without take(1) each call changes the error view only once.
     */
    public void showError() {
        view.map(PageFragmentView::getErrorView)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(it -> it.setVisibility(View.VISIBLE));
    }

    public void hideError() {
        view.map(PageFragmentView::getErrorView)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(it -> it.setVisibility(View.GONE));
    }

    /**
     * Click callback for the title, passed on through setTitleOnClickListener.
     */
    public interface TitleOnClickListener extends Fn.VoidProcedure {}

    public enum TitleGravity { LEFT, CENTER }

    private JSONObject nativeInputParams = new JSONObject();

    public JSONObject getNativeInputParams() {
        return nativeInputParams;
    }

    public void setNativeInputParams(@NonNull JSONObject nativeInputParams) {
        this.nativeInputParams = nativeInputParams;
    }
}
