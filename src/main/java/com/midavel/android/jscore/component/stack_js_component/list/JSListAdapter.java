/*
 * Shows a JS list from two lists aligned by index: the rows and, for each row, its section.
 * setItems replaces both lists and redraws everything. Each row gets a button holder or an item
 * holder by its type; after the holder binds, the protected bind hook wires the click that emits
 * the row to itemSelected. Subclasses change how rows look by overriding the holder factories.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.list.menu.ButtonViewHolder;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.PublishSubject;

/**
 * Adapter of a JS list: rows with the section each belongs to; rows of type "button" get a button
 * holder. A click on a row emits it to itemSelected.
 */
public class JSListAdapter<T extends ListItem> extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_BUTTON = 1;

    protected final Activity activity;
    /**
     * A PublishSubject only delivers clicks made after subscribing; ListWidget subscribes in its
     * constructor.
     */
    public final PublishSubject<T> itemSelected = PublishSubject.create();
    private final List<T> items = new ArrayList<>();
    private final List<ListSection> sections = new ArrayList<>();

    public JSListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the rows; {@code itemSections} holds the section of each row, by index.
     */
    public void setItems(List<T> newItems, List<ListSection> itemSections) {
        // The caller's lists are copied, so later changes to them do not reach the adapter; call
        // this on the UI thread.
        items.clear();
        items.addAll(newItems);
        sections.clear();
        sections.addAll(itemSections);
        // Redraws every row with no item animations.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type must match "button" exactly; any other value, including "", is a plain item.
        return ListItem.TYPE_BUTTON.equals(items.get(position).type) ? TYPE_BUTTON : TYPE_ITEM;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        return viewType == TYPE_BUTTON
                ? createButonViewHolder(parent, inflater)
                : createItemViewHolder(parent, inflater);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        T item = items.get(position);
        // When the sections list is shorter, for example empty, the row gets a blank ListSection
        // instead of failing.
        ListSection section = position < sections.size() ? sections.get(position) : new ListSection();
        holder.bind(item, section, position);
        // A subclass that overrides bind loses the click emission unless it calls super.
        bind(item, section, position, holder);
    }

    protected void bind(T data, ListSection section, int position, BaseViewHolder holder) {
        // The listener is set again on each bind, so a recycled holder emits its current row, not
        // an earlier one.
        holder.onItemClick(view -> itemSelected.onNext(data));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected ItemViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the view itself.
        return new ItemViewHolder<>(inflater.inflate(R.layout.js_menu_list_item, parent, false));
    }

    protected ButtonViewHolder createButonViewHolder(ViewGroup parent, LayoutInflater inflater) {
        return new ButtonViewHolder(inflater.inflate(R.layout.js_menu_list_button, parent, false));
    }
}
