package com.midavel.android.lists;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Navigator;

/**
 * A built list page with its fragment; show() opens it in the page's navigator, first clearing
 * that navigator when the list is a root list ("isroot").
 */
public class JsonList {
    private final AppActivity activity;
    private final ListFragment fragment;
    private final ListPage page;
    /**
     * False unless set, so show() keeps the navigator's existing pages by default.
     */
    private boolean clearNavigationLayer;

    public JsonList(AppActivity activity, ListFragment fragment, ListPage page) {
        this.activity = activity;
        this.fragment = fragment;
        this.page = page;
    }

    public ListPage page() {
        return page;
    }

    public ListFragment fragment() {
        return fragment;
    }

    public void setClearNavigationLayer(boolean clearNavigationLayer) {
        this.clearNavigationLayer = clearNavigationLayer;
    }

    public void show() {
        // The navigator is chosen by the page's own level.
        Navigator navigator = activity.getNavigator(page.getNavigatorLevel());
        // Cleared before addPage so a root list becomes the only page at that level.
        if (clearNavigationLayer)
            navigator.clear();
        navigator.addPage(page);
    }
}
