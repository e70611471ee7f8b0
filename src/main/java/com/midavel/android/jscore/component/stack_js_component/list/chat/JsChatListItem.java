package com.midavel.android.jscore.component.stack_js_component.list.chat;

import com.midavel.android.jscore.component.stack_js_component.list.ListItem;
import com.jsoniter.any.Any;

import java.util.HashMap;
import java.util.Map;

/**
 * A chat row: its last message time (seconds since 1970, or params.date) and the unread count.
 */
public class JsChatListItem extends ListItem {
    /**
     * Starts as an empty string, not null.
     */
    public String date = "";
    /**
     * Starts empty and mutable; values are jsoniter Any.
     */
    public Map<String, Any> params = new HashMap<>();
}
