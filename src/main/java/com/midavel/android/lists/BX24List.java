package com.midavel.android.lists;

import android.os.Bundle;
import android.view.View;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Republishes the adapter's item-menu clicks through a subject owned by the fragment, so
 * subscribers need not reach the adapter.
 */
public class BX24List extends ListFragment {
    private final Subject<ListItem, ListItem> onItemMenuClick = PublishSubject.create();
    private String listId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the list adapter to be a BX24ListAdapter and already set when the view is
        // created; otherwise the cast or call fails.
        ((BX24ListAdapter) getListAdapter()).onItemMenuClick().subscribe(listItem -> {
                    this.onItemMenuClick.onNext(listItem);
                }
        );
    }

    public Subject<ListItem, ListItem> onItemMenuClick() {
        return onItemMenuClick;
    }

    @Override
    public void onDestroyView() {
        ((BX24ListAdapter) getListAdapter()).onItemMenuClick().onCompleted();
        // Completes the adapter's stream before the view is torn down, ending the forwarding
        // subscription; a new view gets a new adapter. Outside subscribers are told at onDestroy.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        onItemMenuClick.onCompleted();
        super.onDestroy();
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getListId() {
        return listId;
    }
}
