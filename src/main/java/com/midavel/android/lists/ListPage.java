package com.midavel.android.lists;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Page;

/**
 * A page whose content is a ListFragment.
 */
public class ListPage extends Page {
    private final ListFragment fragment;

    public ListPage(AppActivity activity, ListFragment fragment, String navigatorLevel) {
        super(activity, fragment, navigatorLevel);
        this.fragment = fragment;
    }

    @Override
    public ListFragment getFragment() {
        return fragment;
    }
}
