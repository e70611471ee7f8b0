package com.midavel.android.posting_form;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Device photos and videos, up to maxSelectable of them selectable by tap. Every selection change
 * is reported as an item range change.
 */
abstract class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final List<GalleryItem> items = new ArrayList<>();
    /**
     * LinkedHashSet keeps the order of selection, and getSelectedItems returns that order.
     * GalleryItem has no equals, so items are compared by identity.
     */
    private final Set<GalleryItem> selected = new LinkedHashSet<>();
    private final int maxSelectable;

    GalleryAdapter(int maxSelectable) {
        this.maxSelectable = maxSelectable;
    }

    void setItems(List<GalleryItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // Drops selections that are no longer in the list. If the new list holds new GalleryItem
        // objects, every selection is dropped, even for the same paths.
        selected.retainAll(items);
        notifyDataSetChanged();
    }

    void resetSelection() {
        if (selected.isEmpty())
            return;
        selected.clear();
        // Every row is refreshed so their marks disappear.
        notifyItemRangeChanged(0, items.size());
    }

    int getSelectedCount() {
        return selected.size();
    }

    Iterable<GalleryItem> getSelectedItems() {
        // Returns a copy, so callers can keep it while the selection changes.
        return new ArrayList<>(selected);
    }

    boolean isSelected(GalleryItem item) {
        return selected.contains(item);
    }

    /** Selects or unselects the item at the position; a selection past the maximum is ignored. */
    void toggle(int position) {
        // Ignores NO_POSITION (-1) from a holder whose item is gone.
        if (position < 0 || position >= items.size())
            return;
        GalleryItem item = items.get(position);
        if (!selected.remove(item)) {
            // At the maximum, a new selection is ignored without any notification. With
            // maxSelectable 0, nothing can be selected.
            if (selected.size() >= maxSelectable)
                return;
            selected.add(item);
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
