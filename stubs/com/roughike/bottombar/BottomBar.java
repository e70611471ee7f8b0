// Stand-in for the app's modified roughike BottomBar (no registry serves it): a bar of tabs with selection,
// reselection, a selection interceptor and badges, written from the app's callers.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    public interface OnTabSelectListener {
        void onTabSelected(int tabId);
    }

    public interface OnTabReselectListener {
        void onTabReSelected(int tabId);
    }

    /**
     * Sees a click before the selection changes; returning true consumes it.
     */
    public interface TabSelectionInterceptor {
        boolean shouldInterceptTabSelection(int oldTabId, int newTabId);
    }

    private final BottomBarTab.Config tabConfig = new BottomBarTab.Config();
    private final List<BottomBarTab> tabs = new ArrayList<BottomBarTab>();
    private int currentTabPosition;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;
    private TabSelectionInterceptor tabSelectionInterceptor;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * The look that tabs made for this bar share.
     */
    public BottomBarTab.Config getTabConfig() {
        return tabConfig;
    }

    /**
     * Replaces the tabs, in the list's order, and selects the first one without telling the listeners.
     */
    public void setItems(List<BottomBarTab> items) {
        removeAllViews();
        tabs.clear();
        for (final BottomBarTab tab : items) {
            tab.setIndexInContainer(tabs.size());
            tab.setConfig(tabConfig);
            tab.setOnClickListener(v -> handleClick(tab));
            tabs.add(tab);
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        currentTabPosition = 0;
        updateTabs();
    }

    public void setBadgesHideWhenActive(boolean hideWhenActive) {
        tabConfig.badgesHideWhenActive = hideWhenActive;
        updateTabs();
    }

    /**
     * The listener is called at once for the current tab, then on each change of tab.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && getCurrentTab() != null) {
            listener.onTabSelected(getCurrentTabId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    public void setTabSelectionInterceptor(TabSelectionInterceptor interceptor) {
        tabSelectionInterceptor = interceptor;
    }

    public BottomBarTab getTabWithId(int tabId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * -1 when no tab has that id.
     */
    public int findPositionForTabWithId(int tabId) {
        final BottomBarTab tab = getTabWithId(tabId);
        return tab == null ? -1 : tab.getIndexInContainer();
    }

    public BottomBarTab getCurrentTab() {
        return currentTabPosition < tabs.size() ? tabs.get(currentTabPosition) : null;
    }

    public int getCurrentTabId() {
        final BottomBarTab tab = getCurrentTab();
        return tab == null ? NO_ID : tab.getId();
    }

    public int getCurrentTabPosition() {
        return currentTabPosition;
    }

    public void selectTabWithId(int tabId) {
        selectTabAtPosition(findPositionForTabWithId(tabId), false);
    }

    /**
     * The reselect listener hears a selection of the current tab, the select listener any other one,
     * before the bar moves to it. A position outside the bar is ignored. Nothing is animated.
     */
    public void selectTabAtPosition(int position, boolean animate) {
        // Unlike roughike's BottomBar, which throws IndexOutOfBoundsException for such a position,
        // this stub returns quietly.
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        final int tabId = tabs.get(position).getId();
        if (position == currentTabPosition) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tabId);
            }
            return;
        }
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tabId);
        }
        currentTabPosition = position;
        updateTabs();
    }

    private void handleClick(BottomBarTab tab) {
        final BottomBarTab current = getCurrentTab();
        if (tabSelectionInterceptor != null && current != null
                && tabSelectionInterceptor.shouldInterceptTabSelection(current.getId(), tab.getId())) {
            return;
        }
        selectTabAtPosition(tab.getIndexInContainer(), true);
    }

    private void updateTabs() {
        for (BottomBarTab tab : tabs) {
            tab.setActive(tab.getIndexInContainer() == currentTabPosition);
        }
    }
}
