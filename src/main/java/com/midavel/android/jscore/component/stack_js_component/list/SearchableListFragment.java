package com.midavel.android.jscore.component.stack_js_component.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midavel.android.jscore.component.StackFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack fragment with a list and, over it, the list of search results; above both, a horizontal
 * strip of the sub-list, shown while it has items.
 *
 * @param <T> - the rows
 * @param <A> - the adapter of the rows and of the search results
 */
public class SearchableListFragment<T extends ListItem, A extends JSListAdapter<T>> extends StackFragment {

    protected RecyclerView listView;
    protected RecyclerView searchResultsView;
    protected RecyclerView sublistView;
    protected A adapter;
    protected A searchAdapter;
    protected SublistAdapter sublistAdapter;

    /**
     * Set before the view is created: the list's adapter, one for the search results and the
     * sub-list's.
     */
    public void setAdapters(A adapter, A searchAdapter, SublistAdapter sublistAdapter) {
        this.adapter = adapter;
        this.searchAdapter = searchAdapter;
        this.sublistAdapter = sublistAdapter;
    }

    public A getAdapter() {
        return adapter;
    }

    public A getSearchAdapter() {
        return searchAdapter;
    }

    public SublistAdapter getSublistAdapter() {
        return sublistAdapter;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        sublistView = new RecyclerView(inflater.getContext());
        sublistView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        sublistView.setAdapter(sublistAdapter);
        // Items set before the view exists already decide whether the strip is visible when it is
        // created.
        sublistView.setVisibility(sublistAdapter != null && sublistAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        content.addView(sublistView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout lists = new FrameLayout(inflater.getContext());
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setAdapter(adapter);
        searchResultsView = new RecyclerView(inflater.getContext());
        searchResultsView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        searchResultsView.setAdapter(searchAdapter);
        searchResultsView.setVisibility(View.GONE);
        lists.addView(listView);
        // The results are added last, so they are drawn above the list; the two views are toggled
        // by visibility.
        lists.addView(searchResultsView);
        content.addView(lists, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return content;
    }

    /**
     * The strip's items (on the UI thread); the strip shows while there are some.
     */
    public void setSublist(List<ListItem> items) {
        // sublistAdapter must already be set. Only the view is checked for null, because this can
        // run before the view exists.
        sublistAdapter.setItems(items, new ArrayList<>());
        if (sublistView != null) {
            sublistView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the search results instead of the list, or the list again.
     */
    public void showSearchResults(boolean show) {
        // Before the view is created, nothing is shown or hidden.
        if (searchResultsView == null) {
            return;
        }
        // Posted so that both visibilities change together on the UI thread.
        searchResultsView.post(() -> {
            searchResultsView.setVisibility(show ? View.VISIBLE : View.GONE);
            listView.setVisibility(show ? View.GONE : View.VISIBLE);
        });
    }
}
