package com.midavel.android.lists;

import android.widget.Filter;

import com.midavel.android.text.TextRange;
import com.midavel.tools.functional.Fn;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters list rows by their title; match() says where a title matches the typed text (both
 * lower-cased). An empty constraint keeps every row.
 */
abstract class ListItemFilter extends Filter {
    private final List<ListItem> items;
    private final Fn.VoidUnary<List<ListItem>> callback;

    ListItemFilter(List<ListItem> items, Fn.VoidUnary<List<ListItem>> callback) {
        this.items = items;
        this.callback = callback;
    }

    protected abstract Iterable<TextRange> match(String input, String constraint);

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        List<ListItem> matched = new ArrayList<>();
        for (ListItem item : items) {
            if (text.isEmpty() || match(item.title().toLowerCase(), text).iterator().hasNext())
                matched.add(item);
        }
        FilterResults results = new FilterResults();
        results.values = matched;
        results.count = matched.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        callback.apply((List<ListItem>) results.values);
    }
}
