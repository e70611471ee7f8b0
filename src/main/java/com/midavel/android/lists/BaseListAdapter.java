/*
 * Builds a flat row list from the given items and hands it to a ListView. Rows are ListItem
 * entries, with String section headers inserted between them. The filter calls showRows with the
 * items to show, which rebuilds the rows and notifies the view. Item views are created once per
 * recycled view, get their click handler at creation and are rebound on each getView. Clicks go
 * through the settings' handler, then the selection mode.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midavel.tools.functional.Fn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows list rows, with section headers by category (USER_DEFINED) or first letter (ALPHABETIC).
 * A row tap first goes to settings.onItemClickListener (links, sub-lists); otherwise multiple
 * selection toggles the row and single selection submits it.
 */
public class BaseListAdapter extends BaseAdapter {
    /**
     * Called only in multiple selection, with the item's new checked state.
     */
    public interface ItemClickListener {
        void onItemClick(ListItem item, boolean checked);
    }

    protected final Context context;
    protected final ListSettings settings;
    /**
     * Starts over an empty list, so filter() before setItems() is harmless.
     */
    private ListItemFilter filter = new DamerauLevenshteinItemFilter(new ArrayList<>(), this::showRows);
    /**
     * Mixes String headers and ListItem rows; the two view types are derived from this.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Holds every item view ever created, for getListItemView; it grows with created views, not
     * with rows.
     */
    private final List<ListItemView> itemViews = new ArrayList<>();
    private ItemClickListener itemClickListener;

    public BaseListAdapter(Context context, ListSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    void setItems(List<ListItem> items) {
        // A new filter per item set, so later filtering works on the latest items.
        filter = new DamerauLevenshteinItemFilter(items, this::showRows);
        showRows(items);
    }

    /** Keeps the rows whose title is within one edit of the typed text. */
    void filter(CharSequence text) {
        filter.filter(text);
    }

    private void showRows(List<ListItem> shown) {
        rows.clear();
        List<ListItem> sorted = new ArrayList<>(shown);
        // Only alphabetic mode sorts. Other modes keep the given order, so user-defined headers
        // repeat unless a category's items are adjacent.
        if (settings.sectionMode == ListSettings.SectionMode.ALPHABETIC)
            Collections.sort(sorted, (a, b) -> a.title().compareToIgnoreCase(b.title()));
        String section = null;
        for (ListItem item : sorted) {
            // Example in ALPHABETIC mode: titles "bob", "Alice", "ann" sort to Alice, ann, bob,
            // giving rows "A", Alice, ann, "B", bob. An empty title gets no section.
            String itemSection = settings.sectionMode == ListSettings.SectionMode.USER_DEFINED ? item.category().title()
                    : settings.sectionMode == ListSettings.SectionMode.ALPHABETIC && !item.title().isEmpty()
                    ? item.title().substring(0, 1).toUpperCase() : null;
            // A header is added only when the section changes. A null or empty section still
            // resets `section`, so the next item starts a fresh header even if its letter repeats.
            if (itemSection != null && !itemSection.isEmpty() && !itemSection.equals(section))
                rows.add(itemSection);
            section = itemSection;
            rows.add(item);
        }
        // Tells the ListView to redraw the rebuilt rows.
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** The shown view of the item, or null when it is scrolled out. */
    public ListItemView getListItemView(ListItem item) {
        // Matches by identity, and a view without a parent is no longer on screen.
        for (ListItemView view : itemViews)
            if (view.item == item && view.getParent() != null)
                return view;
        return null;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change whenever the rows are rebuilt.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types (0 items, 1 headers) let the ListView recycle each kind only into the
        // same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof ListItem ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(position) == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (!(row instanceof ListItem)) {
            TextView header = convertView instanceof TextView ? (TextView) convertView : createHeaderView();
            header.setText((String) row);
            return header;
        }
        ListItemView view;
        if (convertView instanceof ListItemView) {
            view = (ListItemView) convertView;
        } else {
            // The click listener is set once here; the clicked view's current item is read at
            // click time.
            view = createItemView();
            itemViews.add(view);
            view.setOnClickListener(v -> onItemViewClick((ListItemView) v));
        }
        bindItemView(view, (ListItem) row);
        return view;
    }

    private TextView createHeaderView() {
        TextView header = new TextView(context);
        // 8dp converted to pixels; the header gets 16dp left, 4dp top and bottom, and 8dp right.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        header.setPadding(pad * 2, pad / 2, pad, pad / 2);
        header.setBackgroundColor(0xFFF0F0F0);
        header.setTextColor(0xFF808080);
        return header;
    }

    protected ListItemView createItemView() {
        return new ListItemView(context, 40);
    }

    protected void bindItemView(ListItemView view, ListItem item) {
        view.item = item;
        view.title.setText(item.title());
        // Sets a placeholder only when the settings give a default icon resource.
        Fn.ifSome(settings.defaultItemIconResourceId, resId -> view.icon.getHierarchy().setPlaceholderImage(resId));
        // An item without an icon URI sets a null image, clearing any image left by a recycled
        // view.
        view.icon.setImageURI(item.iconUri().map(Uri::parse).getOrNull());
        // The checkbox shows only in multiple selection, though its checked state is always bound.
        view.checkBox.setVisibility(settings.selectionMode == ListSettings.SelectionMode.MULTIPLE ? View.VISIBLE : View.GONE);
        view.checkBox.setChecked(item.isSelected());
    }

    private void onItemViewClick(ListItemView view) {
        ListItem item = view.item;
        // A true result means the settings handler took the tap (a link or sub-list), so selection
        // is skipped.
        if (settings.onItemClickListener.onItemClick(item))
            return;
        if (settings.selectionMode == ListSettings.SelectionMode.MULTIPLE) {
            // Toggles the item and the view together, so a rebind shows the same state.
            boolean checked = !item.isSelected();
            item.setSelected(checked);
            view.checkBox.setChecked(checked);
            if (itemClickListener != null)
                itemClickListener.onItemClick(item, checked);
        } else if (settings.selectionMode == ListSettings.SelectionMode.SINGLE) {
            // Single selection submits at once as a one-item list; other modes do nothing on tap.
            settings.onSubmit.apply(Collections.singletonList(item));
        }
    }
}
