/*
 * Rows and sections arrive as JSON from the JS proxy; they are parsed on the calling thread, and
 * the results are handed to the UI thread in one step. The rows and their sections are kept as two
 * lists aligned by index, and search reads both lists. Each parsed object is mapped back to the
 * JSON it came from, so a tap emitted by an adapter can be reported to JS with the row's original
 * data; those tap events are moved to the io scheduler before the JS listener is called.
 */
package com.midavel.android.jscore.component.stack_js_component;

import android.content.Context;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.list.JSListAdapter;
import com.midavel.android.jscore.component.stack_js_component.list.ListItem;
import com.midavel.android.jscore.component.stack_js_component.list.ListSection;
import com.midavel.android.jscore.component.stack_js_component.list.SearchableListFragment;
import com.midavel.android.jscore.component.stack_js_component.list.SublistAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

/**
 * The stack widget of a JS list (registered as "list"): a {@link ListPage} over a searchable list.
 * Its JS object takes the rows with their sections (a row's sectionCode names a section's id) and
 * the sub-list; a tap on a row calls the JS listener with ("onItemSelected", row), one on the
 * sub-list with ("onSublistItemSelected", row). With the setting useSearch, the page's search
 * shows the rows whose title holds the typed text.
 */
public class ListWidget extends StackWidget<ListPage, SearchableListFragment, ListWidget.Settings>
        implements IJsListProxy.Listener {

    /**
     * The adapter lets row classes declare fields of jsoniter's Any type; such a JSON subtree is
     * reparsed by JsonIterator instead of mapped by Gson.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Any.class, (JsonDeserializer<Any>) (json, type, context) -> JsonIterator.deserialize(json.toString()))
            .create();
    /** The JSON each row came from, for the JS listener. */
    private final Map<Object, JSONObject> rowJson = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Replaced on the UI thread and read by search with no lock; volatile makes the newest list
     * visible to both.
     */
    private volatile List<ListItem> rows = new ArrayList<>();
    /**
     * Index i holds the section of rows index i; both lists are always replaced together.
     */
    private volatile List<ListSection> rowSections = new ArrayList<>();

    public ListWidget(AppActivity activity, String navigatorLevel, Map settings) throws JanativeException {
        super(activity, navigatorLevel, settings);
        // Taps on search results emit the same event as taps on the main list, so JS cannot tell
        // them apart; observeOn moves the JS call off the UI thread.
        getFragment().getAdapter().itemSelected.observeOn(Schedulers.io()).subscribe(item -> select("onItemSelected", item));
        getFragment().getSearchAdapter().itemSelected.observeOn(Schedulers.io()).subscribe(item -> select("onItemSelected", item));
        getFragment().getSublistAdapter().itemSelected.observeOn(Schedulers.io()).subscribe(item -> select("onSublistItemSelected", item));
    }

    @Override
    protected SearchableListFragment createRootFragment() {
        SearchableListFragment fragment = new SearchableListFragment<>();
        // createAdapter is called twice so the list and the search results each get their own
        // adapter of the subclass's kind.
        fragment.setAdapters(createAdapter(), createAdapter(), new SublistAdapter(activity));
        return fragment;
    }

    /**
     * The adapter of the rows (called from the constructor, before the subclass' fields are set).
     */
    protected JSListAdapter createAdapter() {
        return new JSListAdapter<>(activity);
    }

    /**
     * The class the rows are read into.
     */
    protected Class<? extends ListItem> itemClass() {
        return ListItem.class;
    }

    @Override
    protected ListPage createRootPage(Context context, SearchableListFragment fragment, String navigatorLevel) {
        return new ListPage(context, fragment, navigatorLevel);
    }

    @Override
    protected void onViewLoaded(View v) {
        super.onViewLoaded(v);
        // The search subscription joins page.subscriptions, which StackPage clears when the page
        // is disposed.
        if (settings.useSearch) {
            page.enableSearch(activity);
            page.subscriptions.add(page.actionBar.flatMap(bar -> bar.getSearchBar().onSearchTextChanged())
                    .subscribe(this::search));
        }
    }

    @Override
    public void setItems(JSONArray items, JSONArray sections) {
        // If two sections share an id, the later one wins.
        Map<String, ListSection> sectionsById = new HashMap<>();
        for (ListSection section : parse(sections, ListSection.class)) {
            sectionsById.put(section.id, section);
        }
        List<ListItem> newRows = new ArrayList<>(parse(items, itemClass()));
        List<ListSection> newSections = new ArrayList<>();
        // Sections are matched by the row's sectionCode; for codes "a", "a", "b" the heads come
        // out true, false, true, and the |= keeps a head that JS already set.
        for (int i = 0; i < newRows.size(); i++) {
            ListItem row = newRows.get(i);
            ListSection section = sectionsById.get(row.sectionCode);
            // A row whose code names no section gets an empty ListSection, so both lists keep the
            // same length.
            newSections.add(section != null ? section : new ListSection());
            // The first row of each section shows its header.
            row.sectionHead |= i == 0 || !row.sectionCode.equals(newRows.get(i - 1).sectionCode);
        }
        // Both fields and the adapter change in one UI runnable, so search never sees rows paired
        // with the sections of an older list.
        activity.runOnUiThread(() -> {
            rows = newRows;
            rowSections = newSections;
            getFragment().getAdapter().setItems(newRows, newSections);
        });
    }

    @Override
    public void setSublist(JSONArray items) {
        // Sub-list rows are always read as plain ListItem, whatever itemClass returns.
        List<ListItem> newItems = parse(items, ListItem.class);
        activity.runOnUiThread(() -> getFragment().setSublist(newItems));
    }

    /**
     * Matches case-insensitively in the default locale: "ann" matches "Joanna"; an empty text
     * matches every row.
     */
    private void search(String text) {
        List<ListItem> found = new ArrayList<>();
        List<ListSection> foundSections = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).title.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                found.add(rows.get(i));
                foundSections.add(rowSections.get(i));
            }
        }
        // Only the search adapter is filled here; the search results view is switched elsewhere.
        activity.runOnUiThread(() -> getFragment().getSearchAdapter().setItems(found, foundSections));
    }

    /**
     * Entries that are not objects are skipped, because optJSONObject returns null for them:
     * [{...}, 5, null] gives one item.
     */
    private <T> List<T> parse(JSONArray array, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                T item = GSON.fromJson(json.toString(), type);
                // The parsed object is the key, and a WeakHashMap drops the entry once nothing
                // else holds the row.
                rowJson.put(item, json);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Passes null as the row when the item is not in rowJson.
     */
    private void select(String event, Object item) {
        if (listener != null) {
            listener.call(event, rowJson.get(item));
        }
    }

    @Override
    public Class getSettingsModel() {
        return ListWidget.Settings.class;
    }

    public static class Settings extends StackWidget.Settings {
        /**
         * False when the component leaves it out.
         */
        public boolean useSearch;
    }
}
