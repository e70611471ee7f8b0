package com.midavel.android.action_sheet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.midavel.tools.functional.Fn;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of buttons shown from the bottom of a page by its ActionSheetManager. Each item's
 * view is made when the item is added and handed to the listener; its tag is the item's title
 * ("" for an untitled item).
 */
public class ActionSheet {
    public static class Item {
        final String title;
        final Drawable icon;
        final View.OnClickListener onClickListener;
        /** 0 for a system action (e.g. the gallery), -1 for any other. */
        final int type;

        public Item(String title, Drawable icon, View.OnClickListener onClickListener, int type) {
            this.title = title;
            this.icon = icon;
            this.onClickListener = onClickListener;
            this.type = type;
        }

        public Item(String title, Drawable icon, View.OnClickListener onClickListener) {
            this(title, icon, onClickListener, -1);
        }
    }

    private final Context context;
    private final String id;
    final String title;
    final List<BXActionSheetItemView> itemViews = new ArrayList<>();
    /**
     * Sees only items added after it is set; earlier ones are in itemViews.
     */
    private Fn.VoidUnary<BXActionSheetItemView> listener;

    /**
     * Package-private; sheets are made through ActionSheetManager.create.
     */
    ActionSheet(Context context, String id, String title) {
        this.context = context;
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    /** Called with the view of every item added after this call. */
    public void setListener(Fn.VoidUnary<BXActionSheetItemView> listener) {
        this.listener = listener;
    }

    public void addItem(Item item) {
        BXActionSheetItemView view = new BXActionSheetItemView(context, item.icon);
        view.setText(item.title);
        // The tag is never null, so it can be compared as a string.
        view.setTag(item.title != null ? item.title : "");
        view.setOnClickListener(item.onClickListener);
        // Locked because show reads this list on the UI thread while items may be added from
        // another thread.
        synchronized (itemViews) {
            itemViews.add(view);
        }
        // Called outside the lock, after the view is in the list.
        if (listener != null)
            listener.apply(view);
    }
}
