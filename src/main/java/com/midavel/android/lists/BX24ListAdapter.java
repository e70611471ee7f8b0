/*
 * Adds a trailing menu button to each row of the base list adapter. A tap on the button publishes
 * the row's item to subscribers of onItemMenuClick().
 */
package com.midavel.android.lists;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Rows with a menu button; a tap on it emits the row on onItemMenuClick().
 */
class BX24ListAdapter extends BaseListAdapter {
    /**
     * A PublishSubject, so subscribers see only taps made after they subscribe.
     */
    private final Subject<ListItem, ListItem> onItemMenuClick = PublishSubject.create();

    BX24ListAdapter(Context context, ListSettings settings) {
        super(context, settings);
    }

    Subject<ListItem, ListItem> onItemMenuClick() {
        return onItemMenuClick;
    }

    @Override
    protected ListItemView createItemView() {
        ListItemView view = super.createItemView();
        TextView menu = new TextView(context);
        menu.setText("\u22EE");
        menu.setTextSize(22);
        menu.setPadding(24, 0, 8, 0);
        // Reads view.item at tap time, so a recycled row emits the item it is bound to now.
        menu.setOnClickListener(v -> onItemMenuClick.onNext(view.item));
        // Added after the base content, so the button sits at the end of the row.
        view.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
