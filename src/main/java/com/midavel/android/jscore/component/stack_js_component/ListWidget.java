package com.midavel.android.jscore.component.stack_js_component;

import android.content.Context;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.list.SearchableListFragment;

import java.util.Map;

/**
 * The stack widget of a JS list (registered as "list"): a {@link ListPage} over a searchable list.
 */
public class ListWidget extends StackWidget<ListPage, SearchableListFragment, StackWidget.Settings> {

    public ListWidget(AppActivity activity, String projectPath, Map settings) throws JanativeException {
        super(activity, projectPath, settings);
    }

    @Override
    protected SearchableListFragment createRootFragment() {
        return new SearchableListFragment<>();
    }

    @Override
    protected ListPage createRootPage(Context context, SearchableListFragment fragment, String projectPath) {
        return new ListPage(context, fragment, projectPath);
    }
}
