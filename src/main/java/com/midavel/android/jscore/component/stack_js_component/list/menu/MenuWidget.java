package com.midavel.android.jscore.component.stack_js_component.list.menu;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.ListWidget;
import com.midavel.android.jscore.component.stack_js_component.list.JSListAdapter;

import java.util.Map;

/**
 * A menu (registered as "menu"): a list whose rows and buttons {@link JsMenuListAdapter} shows, with
 * section headers and counters.
 */
public class MenuWidget extends ListWidget {

    public MenuWidget(AppActivity activity, String navigatorLevel, Map settings) throws JanativeException {
        super(activity, navigatorLevel, settings);
    }

    /**
     * The only way a menu differs from a plain ListWidget is this adapter.
     */
    @Override
    protected JSListAdapter createAdapter() {
        return new JsMenuListAdapter(activity);
    }
}
