/*
 * Gives the list widget chat rows: the rows are read as JsChatListItem, and plain rows are drawn
 * by ChatItemViewHolder using the usual row layout. Parsing, search, sections, the sub-list and
 * the JS events all come unchanged from ListWidget.
 */
package com.midavel.android.jscore.component.stack_js_component.list.chat;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.ListWidget;
import com.midavel.android.jscore.component.stack_js_component.list.ItemViewHolder;
import com.midavel.android.jscore.component.stack_js_component.list.JSListAdapter;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;

import java.util.Map;

/**
 * A list of chats (registered as "chat"): its rows are {@link JsChatListItem}s, shown by
 * {@link ChatItemViewHolder} with their unread counter and last message time.
 */
public class ChatWidget extends ListWidget {

    public ChatWidget(AppActivity activity, String navigatorLevel, Map settings) throws JanativeException {
        super(activity, navigatorLevel, settings);
    }

    @Override
    protected JSListAdapter createAdapter() {
        // Only plain rows change holder; rows of type "button" still get the base button holder.
        return new JSListAdapter<JsChatListItem>(activity) {
            @Override
            protected ItemViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
                return new ChatItemViewHolder(inflater.inflate(R.layout.js_menu_list_item, parent, false));
            }
        };
    }

    @Override
    protected Class<? extends ListItem> itemClass() {
        // Applies to the list and the search results alike; the sub-list is still read as
        // ListItem.
        return JsChatListItem.class;
    }
}
