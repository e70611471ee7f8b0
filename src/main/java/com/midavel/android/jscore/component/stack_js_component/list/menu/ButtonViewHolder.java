/*
 * Binds a list row as a button: the whole row takes the item's background colour, and the title
 * view, when the layout has one, shows the item's title without HTML in the item's text colour.
 */
package com.midavel.android.jscore.component.stack_js_component.list.menu;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.jscore.component.stack_js_component.list.BaseViewHolder;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;
import com.midavel.android.jscore.component.stack_js_component.list.ListSection;
import com.midavel.tools.misc.Colors;

/**
 * A list row shown as a button: its title in the row's colours.
 */
public class ButtonViewHolder extends BaseViewHolder<ListItem, ListSection> {

    private final TextView titleView;

    public ButtonViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title);
    }

    @Override
    public void bind(ListItem data, ListSection section, int position) {
        // White is the default handed to Colors.intColor for the background; black is the default
        // for the text below.
        itemView.setBackgroundColor(Colors.intColor(data.backgroundColor, Color.WHITE));
        // A layout without R.id.title leaves titleView null, and the row then gets only its
        // background.
        if (titleView != null) {
            titleView.setText(Utils.getHtmlFreeText(data.title));
            titleView.setTextColor(Colors.intColor(data.color, Color.BLACK));
        }
    }
}
