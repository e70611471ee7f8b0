/*
 * Shows a list page and loads its rows from an Rx data source. Settings, data source and adapter
 * factory must be set before the view is created, because onCreateView builds the view and adapter
 * from them. onViewCreated wires search and pull-to-refresh, then calls load. Each load replaces
 * the previous subscription, so only the latest source run updates the adapter. Subjects report
 * view creation, loaded data, an automatically selected single category and refresh gestures.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.navigation.BXFragment;
import com.midavel.tools.view.AfterTextChangedWatcher;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;
import rx.subscriptions.Subscriptions;

/**
 * A list page's content: loads its rows from the data source when its view is made, and again on
 * pull-to-refresh or reloadData(). Typing in the search bar filters the rows.
 */
public class ListFragment extends BXFragment {
    public interface AdapterFactory {
        BaseListAdapter create(Context context, ListSettings settings);
    }

    /**
     * Defaults let the fragment show without setup; the empty source completes at once with no
     * rows.
     */
    private ListSettings listSettings = new ListSettings();
    private Observable<ListData> dataSource = Observable.empty();
    private AdapterFactory adapterFactory = BaseListAdapter::new;
    private BaseListAdapter adapter;
    private ListFragmentView view;
    private ListData data;
    private Subscription loading = Subscriptions.empty();
    /**
     * Replays the latest view, so subscribers that arrive after creation still get it.
     */
    private final Subject<ListFragmentView, ListFragmentView> viewCreated = ReplaySubject.createWithSize(1);
    /**
     * A PublishSubject, so only subscribers present at load time see each result.
     */
    private final Subject<ListData, ListData> onData = PublishSubject.create();
    private final Subject<ListItem.Category, ListItem.Category> onCategorySelect = PublishSubject.create();
    private final Subject<Void, Void> onReload = PublishSubject.create();

    public void setListSettings(ListSettings listSettings) {
        this.listSettings = listSettings;
    }

    public ListSettings getListSettings() {
        return listSettings;
    }

    public void setDataSource(Observable<ListData> dataSource) {
        this.dataSource = dataSource;
    }

    public void setAdapterFactory(AdapterFactory adapterFactory) {
        this.adapterFactory = adapterFactory;
    }

    public BaseListAdapter getListAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = new ListFragmentView(inflater.getContext());
        view.applySettings(listSettings);
        adapter = adapterFactory.create(inflater.getContext(), listSettings);
        view.listView().setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Local copies keep the watcher working on this view and adapter.
        final ListFragmentView created = view;
        final BaseListAdapter createdAdapter = adapter;
        created.searchTextView().addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                createdAdapter.filter(created.searchTextView().currentCompletionText());
            }
        });
        created.refreshView().setOnRefreshListener(() -> {
            // Subscribers hear about the refresh before loading starts.
            onReload.onNext(null);
            reloadData();
        });
        viewCreated.onNext(created);
        load();
    }

    private void load() {
        // Cancels the previous load so its results cannot arrive after the new ones.
        loading.unsubscribe();
        loading = dataSource.subscribe(
                loaded -> {
                    data = loaded;
                    if (adapter != null) {
                        adapter.setItems(loaded.items);
                        if (view != null)
                            adapter.filter(view.searchTextView().currentCompletionText());
                    }
                    onData.onNext(loaded);
                    // With exactly one category it is selected automatically.
                    if (loaded.categories.size() == 1)
                        onCategorySelect.onNext(loaded.categories.get(0));
                },
                error -> {
                    // An error also stops the refresh spinner, so it does not keep spinning.
                    error.printStackTrace();
                    if (view != null)
                        view.refreshView().setRefreshing(false);
                },
                () -> {
                    if (view != null)
                        view.refreshView().setRefreshing(false);
                });
    }

    /** Loads the rows again, showing the refresh spinner until they arrive. */
    public void reloadData() {
        // The spinner is only shown when a view exists; the load runs either way.
        if (view != null)
            view.refreshView().setRefreshing(true);
        load();
    }

    @Override
    public void onDestroyView() {
        loading.unsubscribe();
        // Clearing the view makes later callbacks skip view work; the adapter is kept.
        view = null;
        super.onDestroyView();
    }

    public Observable<ListFragmentView> onViewCreated() {
        return viewCreated;
    }

    public Observable<ListData> onData() {
        return onData;
    }

    public Observable<ListItem.Category> onCategorySelect() {
        return onCategorySelect;
    }

    public Observable<Void> onReload() {
        return onReload;
    }

    public Iterable<ListItem> getSelectedItems() {
        List<ListItem> selected = new ArrayList<>();
        // Collects from every loaded row, including rows the search filter hides.
        if (data != null)
            for (ListItem item : data.items)
                if (item.isSelected())
                    selected.add(item);
        return selected;
    }

    public String getStorageId() {
        // "" until the first load delivers data.
        return data != null ? data.storageId : "";
    }

    public String getFolderId() {
        return data != null ? data.folderId : "";
    }
}
