package com.midavel.android.jscore.component.stack_js_component.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.jscore.component.StackFragment;

/**
 * A stack fragment with a list and, over it, the list of search results.
 *
 * @param <T> - the rows
 * @param <A> - the adapter of both lists
 */
public class SearchableListFragment<T extends ListItem, A extends JSListAdapter<T>> extends StackFragment {

    protected RecyclerView listView;
    protected RecyclerView searchResultsView;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        searchResultsView = new RecyclerView(inflater.getContext());
        searchResultsView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        searchResultsView.setVisibility(View.GONE);
        content.addView(listView);
        content.addView(searchResultsView);
        return content;
    }

    /**
     * Shows the search results instead of the list, or the list again.
     */
    public void showSearchResults(boolean show) {
        if (searchResultsView == null) {
            return;
        }
        searchResultsView.post(() -> {
            searchResultsView.setVisibility(show ? View.VISIBLE : View.GONE);
            listView.setVisibility(show ? View.GONE : View.VISIBLE);
        });
    }
}
