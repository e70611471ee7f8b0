/*
 * Builds the whole view tree in the constructor and then only hands out its parts through getters;
 * callers change visibility, contents and listeners. A vertical column stacks the action bar
 * container, a divider, the page container and the tool bar. Inside the page container, the
 * content, progress, error and menu layers are stacked in that order, so each later one draws
 * above the earlier ones. The only behaviour of its own is the error view's reload button, which
 * feeds the observable returned by onReloadCacheClicked.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The view of a PageFragment (R.id.main_content in page_fragment): action bar container with its
 * divider, the page container holding the content fragment, progress and error views, a tool bar,
 * and the slide-down page menu with its touch interceptors. The parts are built here, so the
 * layout only names this view.
 */
public class PageFragmentView extends FrameLayout {
    private final FrameLayout actionbarContainer;
    private final View actionbarDivider;
    private final FrameLayout pageContainer;
    private final FrameLayout contentContainer;
    private final FrameLayout toolBar;
    private final ProgressBar progressView;
    private final LinearLayout errorView;
    private final View menuTouchInterceptor;
    private final FrameLayout menuContainer;
    private final View menu;
    private final View menuClosePanelTouchInterceptor;
    private final ListView menuList;

    /**
     * A PublishSubject gives subscribers only the clicks made after they subscribe; earlier taps
     * are not replayed.
     */
    private final PublishSubject<Void> reloadCacheClicked = PublishSubject.create();

    public PageFragmentView(Context context) {
        this(context, null);
    }

    /**
     * The order of the addView calls matters: it sets the top-to-bottom order in the column and
     * the drawing order inside the page container.
     */
    public PageFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        actionbarContainer = new FrameLayout(context);
        column.addView(actionbarContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // taps on the action bar while the menu is open land here; it takes the bar's height and adds none
        menuTouchInterceptor = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // With an EXACTLY height spec this takes that height. With AT_MOST or UNSPECIFIED
                // it reports 0, so it never makes the wrap-content action bar container taller.
                setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
            }
        };
        // Starts GONE, so it neither takes touches nor joins layout until someone shows it.
        menuTouchInterceptor.setVisibility(GONE);
        actionbarContainer.addView(menuTouchInterceptor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        actionbarDivider = new View(context);
        actionbarDivider.setBackgroundColor(Color.LTGRAY);
        // The cast in dp truncates, so at density 1.0 half a dp gives 0 pixels; the max keeps the
        // divider at least 1 pixel tall. At density 3.0 it gives 1.5, which becomes 1.
        column.addView(actionbarDivider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));

        pageContainer = new FrameLayout(context);
        // Height 0 with weight 1 gives the page container all the height left over by the action
        // bar, divider and tool bar.
        column.addView(pageContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        contentContainer = new FrameLayout(context);
        // A generated unique id lets this container be found by id, which fragment transactions
        // need in order to place a fragment into it.
        contentContainer.setId(View.generateViewId());
        pageContainer.addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        progressView.setVisibility(GONE);
        pageContainer.addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorView = new LinearLayout(context);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(Color.WHITE);
        // Being clickable, the error view takes taps itself so they do not reach the content
        // beneath it.
        errorView.setClickable(true);
        errorView.setVisibility(GONE);
        final TextView errorText = new TextView(context);
        errorText.setText("The page could not be loaded");
        errorText.setTextColor(Color.DKGRAY);
        errorView.addView(errorText);
        final Button reload = new Button(context);
        reload.setText("Reload");
        // The subject is typed Void, so each click is emitted as null.
        reload.setOnClickListener(v -> reloadCacheClicked.onNext(null));
        errorView.addView(reload);
        pageContainer.addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuContainer = new FrameLayout(context);
        menuContainer.setVisibility(GONE);
        // Added after the error view, so when visible the menu overlay draws above the content,
        // progress and error views.
        pageContainer.addView(menuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menu = new View(context);
        // An ARGB colour: black with alpha 0x66, that is 102 of 255, so the content shows dimmed
        // through it.
        menu.setBackgroundColor(0x66000000);
        menuContainer.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // taps below the menu list land here
        menuClosePanelTouchInterceptor = new View(context);
        menuClosePanelTouchInterceptor.setVisibility(GONE);
        // Added before the menu list, so the list draws above this interceptor and the interceptor
        // only sits over the area the list does not cover.
        menuContainer.addView(menuClosePanelTouchInterceptor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuList = new ListView(context);
        // The list wraps its content and hangs from the top, leaving the dimmed area below it
        // exposed.
        menuContainer.addView(menuList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        toolBar = new FrameLayout(context);
        // Added last to the column, so the tool bar sits at the bottom, below the weighted page
        // container.
        column.addView(toolBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(float value) {
        // Converts density-independent pixels to pixels (value times the display density) and
        // truncates the result toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public View contentContainer() {
        return contentContainer;
    }

    public ViewGroup getActionbarContainer() {
        return actionbarContainer;
    }

    public ViewGroup getPageContainer() {
        return pageContainer;
    }

    public View getActionbarDivider() {
        return actionbarDivider;
    }

    public View toolBar() {
        return toolBar;
    }

    public View progressView() {
        return progressView;
    }

    public View getErrorView() {
        return errorView;
    }

    public View menuTouchInterceptor() {
        return menuTouchInterceptor;
    }

    public View menuClosePanelTouchInterceptor() {
        return menuClosePanelTouchInterceptor;
    }

    public View getMenuContainer() {
        return menuContainer;
    }

    public View menu() {
        return menu;
    }

    public ListView menuList() {
        return menuList;
    }

    // the "reload" button of the error view
    public Observable<Void> onReloadCacheClicked() {
        // The reload clicks, one null per tap, go only to subscribers present when the tap
        // happens.
        return reloadCacheClicked;
    }
}
